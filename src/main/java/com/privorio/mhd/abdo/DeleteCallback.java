package com.privorio.mhd.abdo;

/**
 * Applies the end of a FileDeleteTask to the entry of its URL and tells the app.
 */
public class DeleteCallback {

	final AudioCacheService service;
	final String url;
	final String path;

	public DeleteCallback(AudioCacheService service, String url, String path) {
		this.service = service;
		this.url = url;
		this.path = path;
	}

	void onDeleted(boolean deleted) {
		if (deleted) {
			service.setPlayable(url, false);
			service.broadcastDeleted(url, path);
		} else
			service.broadcastErrorMessage(url, "Could not delete " + path);
	}
}
