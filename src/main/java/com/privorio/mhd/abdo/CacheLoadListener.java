package com.privorio.mhd.abdo;

/**
 * The listener of a map that the loader receiver has put in the service.
 */
public class CacheLoadListener extends ServiceCacheListener {

	public CacheLoadListener(AudioCacheLoaderReceiver receiver) {
		super(receiver.service);
	}
}
