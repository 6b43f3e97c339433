package com.privorio.mhd.abdo;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class NetworkUtil {

	/**
	 * True when a network interface other than loopback is up.
	 */
	public static boolean isOnline() {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
				if (networkInterface.isUp() && !networkInterface.isLoopback())
					return true;
		} catch (SocketException e) {
			// no interface can be read, so none is up
		}
		return false;
	}
}
