package com.privorio.mhd.abdo;

/**
 * The cache of downloaded audio, by URL. Setters create the entry when there is none.
 */
public interface AudioCacheStore {

	CacheItem getItem(String url);

	void setItem(String url, int size, DownloadStatus status);

	void setSize(String url, int size);

	void setStatus(String url, DownloadStatus status);

	void setPlayable(String url, boolean playable);

	void setPath(String url, String path);

	boolean hasEntry(String url);

	/**
	 * True when the URL has an entry whose file can be played.
	 */
	boolean isCached(String url);

	DownloadStatus getStatus(String url);

	String getPath(String url);

	String getFileName(String url);

	/**
	 * The path in the cache directory where the file of the URL belongs.
	 */
	String createPath(String url);

	String getCacheDirectory();

	/**
	 * The listener hears each status change.
	 */
	void setListener(CacheListener cacheListener);
}
