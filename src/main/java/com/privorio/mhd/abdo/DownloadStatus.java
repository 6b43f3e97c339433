package com.privorio.mhd.abdo;

/**
 * Status of a cache entry. Broadcasts and cache files carry it by name.
 */
public enum DownloadStatus {
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
}
