package com.privorio.mhd.abdo;

/**
 * Hears every status change of a cache entry.
 */
public interface CacheListener {

	void onStatusChange(String url, DownloadStatus status);
}
