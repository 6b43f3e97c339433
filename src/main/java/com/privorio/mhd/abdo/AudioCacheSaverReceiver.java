/*
 * Handles the cache saving service's result broadcasts for AudioCacheService. Saved, cancelled and
 * error results are each sent again as AudioCache events and clear the saving state. Each one then
 * starts any load that requestFile left in pendingLoadFileName, so switching cache files goes on
 * even when the save fails.
 */
package com.privorio.mhd.abdo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheSaverReceiver extends BroadcastReceiver {

	final AudioCacheService service;
	
	public AudioCacheSaverReceiver(AudioCacheService service) {
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.privorio.mhd.abdo.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			String fileName = intent.getStringExtra("com.privorio.mhd.abdo.extra.FILENAME");
			// Results are matched against savingFileName, and a broadcast for any other file
			// changes nothing.
			if (fileName != null && fileName.equals(service.savingFileName)) {
				service.broadcastSaved(fileName);
				service.saving = false;
				service.savingFileName = "";
				// Saving is cleared before the pending load starts; loadCache itself only refuses
				// an empty name or a file that is already loading.
				if (service.pendingLoadFileName != null && service.pendingLoadFileName.length() > 0) {
					service.loadCache(service.pendingLoadFileName);
					service.pendingLoadFileName = "";
				}
			} // else no effect
		} else if ("com.privorio.mhd.abdo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			String fileName = intent.getStringExtra("com.privorio.mhd.abdo.extra.FILENAME");
			if (fileName != null && fileName.equals(service.savingFileName)) {
				service.broadcastCancelled(fileName);
				service.saving = false;
				service.savingFileName = "";
				if (service.pendingLoadFileName != null && service.pendingLoadFileName.length() > 0) {
					service.loadCache(service.pendingLoadFileName);
					service.pendingLoadFileName = "";
				}
			} // else no effect
		} else if ("com.privorio.mhd.abdo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			String fileName = intent.getStringExtra("com.privorio.mhd.abdo.extra.FILENAME");
			if (fileName != null && fileName.equals(service.savingFileName)) {
				service.broadcastError();
				service.saving = false;
				service.savingFileName = "";
				if (service.pendingLoadFileName != null && service.pendingLoadFileName.length() > 0) {
					service.loadCache(service.pendingLoadFileName);
					service.pendingLoadFileName = "";
				}
			} // else no effect
		}
	}
	
	
}
