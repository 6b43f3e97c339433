/*
 * Turns the file downloader's progress and result broadcasts into updates of AudioCacheService's
 * store. DOWNLOADING, DOWNLOADED, CANCELLED and ERROR each set the matching status. All but a
 * cancellation are also sent again as AudioCache broadcasts.
 */
package com.privorio.mhd.abdo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileDownloaderReceiver extends BroadcastReceiver {

	final AudioCacheService service;
	
	public FileDownloaderReceiver(AudioCacheService service) {
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.privorio.mhd.abdo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			String url = intent.getStringExtra("com.privorio.mhd.abdo.extra.FROM_URI");
			// Each branch acts only for a non-empty URL that the store already has an entry for.
			// The store is used without a null check, and onDestroy unregisters this receiver
			// before setting it to null.
			if (url != null && url.length() > 0 && service.cache.hasEntry(url)) {
				String path = intent.getStringExtra("com.privorio.mhd.abdo.extra.TO_PATH");
				service.cache.setStatus(url, DownloadStatus.DOWNLOADING);
				service.broadcastDownloading(url, path);
			} // else no effect
		} 
		if ("com.privorio.mhd.abdo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			String url = intent.getStringExtra("com.privorio.mhd.abdo.extra.FROM_URI");
			if (url != null && url.length() > 0 && service.cache.hasEntry(url)) {
				String path = intent.getStringExtra("com.privorio.mhd.abdo.extra.TO_PATH");
				// The entry is made playable before it is marked DOWNLOADED. The path and autoplay
				// flag come from the downloader's broadcast, not from the store.
				service.cache.setPlayable(url, true);
				service.cache.setStatus(url, DownloadStatus.DOWNLOADED);
				boolean autoplay = intent.getBooleanExtra("com.privorio.mhd.abdo.extra.AUTOPLAY", false);
				service.broadcastDownloaded(url, path, autoplay);
			} // else no effect
		} else if ("com.privorio.mhd.abdo.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String url = intent.getStringExtra("com.privorio.mhd.abdo.extra.FROM_URI");
			if (url != null && url.length() > 0 && service.cache.hasEntry(url)) {
				service.cache.setStatus(url, DownloadStatus.CANCELLED);
			} // else no effect
		} else if ("com.privorio.mhd.abdo.FileDownloader.broadcast.ERROR".equals(action)) {
			String url = intent.getStringExtra("com.privorio.mhd.abdo.extra.FROM_URI");
			if (url != null && url.length() > 0 && service.cache.hasEntry(url)) {
				service.cache.setStatus(url, DownloadStatus.ERROR);
				// A non-empty message is sent on with the URL as the FILE extra; otherwise the
				// plain error goes out with an empty FILE.
				String error = intent.getStringExtra("com.privorio.mhd.abdo.extra.ERROR_MESSAGE");
				if (error != null && error.length() > 0)
					service.broadcastErrorMessage(url, error);
				else
					service.broadcastError();
			} // else no effect
		}
	}
	
	
}
