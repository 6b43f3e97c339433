package com.privorio.mhd.abdo;

/**
 * Broadcasts each status change of the service's map as STATUS_CHANGE and hands it to the
 * listener that the app gave the service.
 */
public class ServiceCacheListener implements CacheListener {

	final AudioCacheService service;

	public ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChange(String url, DownloadStatus status) {
		service.broadcastStatusChange(url, status);
		if (service.listener != null)
			service.listener.onStatusChange(url, status);
	}
}
