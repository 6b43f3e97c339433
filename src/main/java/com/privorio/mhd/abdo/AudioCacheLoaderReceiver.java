/*
 * Handles the cache loading service's result broadcasts for AudioCacheService and writes straight
 * into its package-private fields. A LOADED result swaps in the loaded map. Every outcome clears
 * the loading state and is sent again as an AudioCache event.
 */
package com.privorio.mhd.abdo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheLoaderReceiver extends BroadcastReceiver {

	final AudioCacheService service;
	
	public AudioCacheLoaderReceiver(AudioCacheService service) {
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.privorio.mhd.abdo.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			String fileName = intent.getStringExtra("com.privorio.mhd.abdo.extra.FILENAME");
			// Only a result for the file named in loadingFileName counts, so late broadcasts from
			// an earlier load are dropped.
			if (fileName != null && fileName.equals(service.loadingFileName)) {
				service.loadedFileName = fileName;
				// The whole store is replaced by the map in the extra, and that map then gets its
				// own listener below.
				service.cache = (AudioCacheMap) intent.getParcelableExtra("com.privorio.mhd.abdo.extra.AUDIO_CACHE");
				// Clearing a matching pending name stops the saver receiver from loading this same
				// file a second time.
				if (fileName.equals(service.pendingLoadFileName))
					service.pendingLoadFileName = "";
				service.cache.setListener(new CacheLoadListener(this));
				service.broadcastLoaded(fileName);
				
				service.loading = false;
				service.loadingFileName = "";
			} // else no effect
		} else if ("com.privorio.mhd.abdo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			String fileName = intent.getStringExtra("com.privorio.mhd.abdo.extra.FILENAME");
			if (fileName != null && fileName.equals(service.loadingFileName)) {
				service.broadcastCancelled(fileName);
				service.loading = false;
				service.loadingFileName = "";
			} // else no effect
		} else if ("com.privorio.mhd.abdo.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			String fileName = intent.getStringExtra("com.privorio.mhd.abdo.extra.FILENAME");
			if (fileName != null && fileName.equals(service.loadingFileName)) {
				service.broadcastError();
				service.loading = false;
				service.loadingFileName = "";
			} // else no effect
		}
	}
	
	
}
