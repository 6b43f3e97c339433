/*
 * Keeps one CacheItem per URL in insertion order, creating an entry on the first write to a URL,
 * while reads of an absent URL return a fresh empty item without storing it. Only setStatus
 * reports to the listener. writeToParcel and CREATOR use the same field order, so a map crossing
 * an intent keeps its entries and their order but loses its listener. File names come from a SHA-1
 * of the URL, placed under a fixed directory on external storage.
 */
package com.privorio.mhd.abdo;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache store, URL to CacheItem. It travels as a Parcelable in intents to AudioCacheSaver and
 * back from AudioCacheLoader; its listener is not parcelled.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

	/**
	 * A map with no entries, shared by every reference to EMPTY.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Insertion order is kept, so parcelling and AudioCacheSaver write entries in the order they
	 * were first set; AudioCacheSaver reads this field directly.
	 */
	final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private CacheListener listener;

	/**
	 * The entry of the URL, created when there is none.
	 */
	private CacheItem entry(String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			// A new entry starts with size 0, status NONE, not playable and an empty path.
			item = CacheItem.empty();
			items.put(url, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String url) {
		CacheItem item = items.get(url);
		// The empty item for an absent URL is not stored, so changing it leaves the map unchanged
		// and hasEntry stays false.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public void setItem(String url, int size, DownloadStatus status) {
		// The size is set before setStatus so that a listener called from there already sees it.
		entry(url).size = size;
		setStatus(url, status);
	}

	@Override
	public void setSize(String url, int size) {
		entry(url).size = size;
	}

	@Override
	public void setStatus(String url, DownloadStatus status) {
		entry(url).status = status;
		// Of all the setters, only this one notifies; size, playable and path change silently.
		if (listener != null)
			listener.onStatusChange(url, status);
	}

	@Override
	public void setPlayable(String url, boolean playable) {
		entry(url).playable = playable;
	}

	@Override
	public void setPath(String url, String path) {
		entry(url).path = path;
	}

	@Override
	public boolean hasEntry(String url) {
		return items.containsKey(url);
	}

	@Override
	public boolean isCached(String url) {
		// Only playable counts here, so an entry marked DOWNLOADED but not playable is not cached.
		return getItem(url).playable;
	}

	@Override
	public DownloadStatus getStatus(String url) {
		return getItem(url).status;
	}

	@Override
	public String getPath(String url) {
		return getItem(url).path;
	}

	/**
	 * The SHA-1 of the URL in hex, so that two URLs never share a file.
	 */
	@Override
	public String getFileName(String url) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8));
			// BigInteger(1, ...) reads the 20 digest bytes as a positive number, and %040x pads it
			// back to 40 hex digits, so a digest starting with a zero byte still yields 40
			// characters instead of 38.
			return String.format("%040x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-1, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String createPath(String url) {
		return new File(getCacheDirectory(), getFileName(url)).getPath();
	}

	/**
	 * The app's cache directory on external storage; a map has no Context to ask.
	 */
	@Override
	public String getCacheDirectory() {
		// Built from Environment rather than a Context: external storage, then Android/data/, the
		// package name and /cache/audio.
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
	}

	@Override
	public void setListener(CacheListener cacheListener) {
		listener = cacheListener;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The count goes first so CREATOR knows how many five-field records to read.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeInt(item.size);
			// The status travels by name and is read back with valueOf, so it must match a
			// DownloadStatus constant.
			out.writeString(item.status.name());
			// Written as 1 or 0; the reader treats any non-zero value as true.
			out.writeInt(item.playable ? 1 : 0);
			out.writeString(item.path);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			// Counts down from the written size; a count of 0 yields an empty map.
			for (int count = in.readInt(); count > 0; count--) {
				// entry creates each item in the new map, so records come back in the order they
				// were written.
				CacheItem item = map.entry(in.readString());
				item.size = in.readInt();
				item.status = DownloadStatus.valueOf(in.readString());
				item.playable = in.readInt() != 0;
				item.path = in.readString();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
