package com.privorio.mhd.abdo;

/**
 * One cache entry: the size of its file, its download status, whether it can be played and the
 * path of its file.
 */
public class CacheItem {

	public int size;
	public DownloadStatus status = DownloadStatus.NONE;
	public boolean playable;
	public String path = "";

	/**
	 * The entry of a URL that the cache does not hold.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
