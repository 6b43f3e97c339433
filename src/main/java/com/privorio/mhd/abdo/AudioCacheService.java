/*
 * Runs the audio cache, an AudioCacheStore whose lookups and updates are forwarded to the map held
 * in cache. Its start commands save or load that map to a file, download a URL into it, or delete
 * a cached file. Separate services started with intents, and a delete task, do the work. Their
 * result broadcasts come back through three receivers registered in onCreate, which update the
 * loading, saving and pending fields directly and send each outcome again as an AudioCache
 * broadcast. A file switch runs requestFile, then a save of the loaded file, then the saver
 * receiver loading the pending file.
 */
package com.privorio.mhd.abdo;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
	
	/**
	 * Name of the load in progress, or empty. loadCache sets it and the loader receiver clears it
	 * on any result, and both use it to ignore repeats and stale results.
	 */
	String loadingFileName;
	boolean loading;
	/**
	 * Same role as loadingFileName for saves. It is set by saveCache and cleared by the saver
	 * receiver and in onDestroy.
	 */
	String savingFileName;
	boolean saving;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * File the current map was loaded from. It stays empty until a LOADED result, and while it is
	 * empty onDestroy saves nothing because saveCache refuses an empty name.
	 */
	String loadedFileName = "";
	/**
	 * File requested while another one was loaded. It waits here until the save of the loaded file
	 * ends, and then the saver receiver loads it.
	 */
	String pendingLoadFileName = "";
	/**
	 * Replaced by the loader receiver on each load and set to null in onDestroy, which is why each
	 * forwarding method below checks for null.
	 */
	AudioCacheStore cache = new AudioCacheMap();
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.privorio.mhd.abdo.AudioCache.action.START")) {
			
		} else if (action.equals("com.privorio.mhd.abdo.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.privorio.mhd.abdo.extra.FILENAME");
			// A missing or empty name falls back to the default cache file, and the load command
			// below does the same.
			if (fileName == null || fileName.length() == 0)
				fileName = "com.privorio.mhd.abdo_cache.dat";
			saveCache(fileName);
			
		} else if (action.equals("com.privorio.mhd.abdo.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.privorio.mhd.abdo.extra.FILENAME");
			if (fileName == null || fileName.length() == 0)
				fileName = "com.privorio.mhd.abdo_cache.dat";
			loadCache(fileName);
			
		} else if (action.equals("com.privorio.mhd.abdo.AudioCache.action.SET_ITEM")) {
			
		} else if (action.equals("com.privorio.mhd.abdo.AudioCache.action.DOWNLOAD")) {
			String url = intent.getStringExtra("com.privorio.mhd.abdo.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.privorio.mhd.abdo.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.privorio.mhd.abdo.extra.AUTOPLAY", false);
			download(url, overwrite, autoplay);
		} else if (action.equals("com.privorio.mhd.abdo.AudioCache.action.DELETE")) {
			String url = intent.getStringExtra("com.privorio.mhd.abdo.extra.FROM_URI");
			deleteCached(url);
		}
		// START_NOT_STICKY: after killing the service, the system does not recreate it unless
		// start intents are still pending.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}
	
	@Override
	public void onCreate() {
		// A null store or the shared EMPTY instance is swapped for a fresh map before the listener
		// is attached, so writes land on a map of this service's own.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();
		cache.setListener(new ServiceCacheListener(this));
	    if (downloaderReceiver == null) {
	        final IntentFilter intentFilter = 
	        		new IntentFilter("com.privorio.mhd.abdo.FileDownloader.broadcast.DOWNLOADED");
	        intentFilter.addAction("com.privorio.mhd.abdo.FileDownloader.broadcast.DOWNLOADING");
	        intentFilter.addAction("com.privorio.mhd.abdo.FileDownloader.broadcast.CANCELLED");
	        intentFilter.addAction("com.privorio.mhd.abdo.FileDownloader.broadcast.ERROR");
	        // The filter lists CATEGORY_DEFAULT so broadcasts that carry that category still
	        // match, since every category on an intent must appear in the filter.
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        downloaderReceiver = new FileDownloaderReceiver(this);
        	if (downloaderReceiver != null)
        		registerAppReceiver(downloaderReceiver, intentFilter);
	    }
	    if (saverReceiver == null) {
	        final IntentFilter intentFilter = 
	        		new IntentFilter("com.privorio.mhd.abdo.AudioCacheSaver.broadcast.SAVED");
	        intentFilter.addAction("com.privorio.mhd.abdo.AudioCacheSaver.broadcast.CANCELLED");
	        intentFilter.addAction("com.privorio.mhd.abdo.AudioCacheSaver.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        saverReceiver = new AudioCacheSaverReceiver(this);
        	if (saverReceiver != null) {
        		registerAppReceiver(saverReceiver, intentFilter);
        		saving = false;
        		savingFileName = "";
        	}
	    }
	    if (loaderReceiver == null) {
	        final IntentFilter intentFilter = 
	        		new IntentFilter("com.privorio.mhd.abdo.AudioCacheLoader.broadcast.LOADED");
	        intentFilter.addAction("com.privorio.mhd.abdo.AudioCacheLoader.broadcast.CANCELLED");
	        intentFilter.addAction("com.privorio.mhd.abdo.AudioCacheLoader.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        loaderReceiver = new AudioCacheLoaderReceiver(this);
        	if (loaderReceiver != null) {
        		registerAppReceiver(loaderReceiver, intentFilter);
        		loading = false;
        		loadingFileName = "";
        	}
	    }
	}
	
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From API 33 the receiver is registered as not exported, so only this app's broadcasts
		// reach it. Below that, the sender must hold this package's internal broadcast permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter, getPackageName() + ".permission.INTERNAL_BROADCAST", null);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onDestroy() {
	    // Receivers are unregistered first, so results of work still running are not delivered to
	    // a destroyed service.
	    if (downloaderReceiver != null) {
	    	unregisterReceiver(downloaderReceiver);
	    	downloaderReceiver = null;
	    }
	    if (saverReceiver != null) {
	    	unregisterReceiver(saverReceiver);
	    	saverReceiver = null;
	    	saving = false;
    		// savingFileName is reset before the final save; otherwise saveCache would skip
    		// loadedFileName if a save of that same file were still running.
    		savingFileName = "";
	    }
	    if (loaderReceiver != null) {
	    	unregisterReceiver(loaderReceiver);
	    	loaderReceiver = null;
	    	loading = false;
    		loadingFileName = "";
	    }
	    // The map is written back to the file it came from, or nothing is saved if no file was
	    // ever loaded. The store is then dropped, so later calls return defaults.
	    saveCache(loadedFileName);
	    if (cache != null)
			cache.setListener(null);
		cache = null;
	}
	
	final void broadcastError() {
		Intent brintent = new Intent();
		brintent.setAction("com.privorio.mhd.abdo.AudioCache.broadcast.ERROR");
		brintent.addCategory(Intent.CATEGORY_DEFAULT);
		brintent.putExtra("com.privorio.mhd.abdo.extra.FILE", "");
		sendBroadcast(brintent);
	}
	
	final void broadcastErrorFile(String fileName) {
		Intent brintent = new Intent();
		brintent.setAction("com.privorio.mhd.abdo.AudioCache.broadcast.ERROR");
		brintent.addCategory(Intent.CATEGORY_DEFAULT);
		brintent.putExtra("com.privorio.mhd.abdo.extra.FILE", fileName);
		sendBroadcast(brintent);
	}
	
	final void broadcastErrorMessage(String fileName, String message) {
		Intent brintent = new Intent();
		brintent.setAction("com.privorio.mhd.abdo.AudioCache.broadcast.ERROR");
		brintent.addCategory(Intent.CATEGORY_DEFAULT);
		brintent.putExtra("com.privorio.mhd.abdo.extra.ERROR_MESSAGE", message);
		brintent.putExtra("com.privorio.mhd.abdo.extra.FILE", fileName);
		sendBroadcast(brintent);
	}
	
	final void broadcastDownloaded(String url, String path, boolean autoplay) {
		Intent brintent = new Intent();
		brintent.setAction("com.privorio.mhd.abdo.AudioCache.broadcast.DOWNLOADED");
		brintent.addCategory(Intent.CATEGORY_DEFAULT);
		brintent.putExtra("com.privorio.mhd.abdo.extra.FROM_URI", url);
		brintent.putExtra("com.privorio.mhd.abdo.extra.TO_PATH", path);
		brintent.putExtra("com.privorio.mhd.abdo.extra.AUTOPLAY", autoplay);
		sendBroadcast(brintent);
	}
	
	final void broadcastDownloading(String url, String path) {
		Intent brintent = new Intent();
		brintent.setAction("com.privorio.mhd.abdo.AudioCache.broadcast.DOWNLOADING");
		brintent.addCategory(Intent.CATEGORY_DEFAULT);
		brintent.putExtra("com.privorio.mhd.abdo.extra.FROM_URI", url);
		brintent.putExtra("com.privorio.mhd.abdo.extra.TO_PATH", path);
		sendBroadcast(brintent);
	}
	
	final void broadcastDeleted(String url, String path) {
		Intent brintent = new Intent();
		brintent.setAction("com.privorio.mhd.abdo.AudioCache.broadcast.DELETED");
		brintent.addCategory(Intent.CATEGORY_DEFAULT);
		brintent.putExtra("com.privorio.mhd.abdo.extra.FROM_URI", url);
		brintent.putExtra("com.privorio.mhd.abdo.extra.TO_PATH", path);
		sendBroadcast(brintent);
	}
	
	final void broadcastStatusChange(String url, DownloadStatus status) {
		Intent brintent = new Intent();
		brintent.setAction("com.privorio.mhd.abdo.AudioCache.broadcast.STATUS_CHANGE");
		brintent.addCategory(Intent.CATEGORY_DEFAULT);
		brintent.putExtra("com.privorio.mhd.abdo.extra.STATUS", status.name());
		brintent.putExtra("com.privorio.mhd.abdo.extra.FILE", url);
		sendBroadcast(brintent);
	}
	
	final void broadcastLoaded(String fileName) {
		Intent brintent = new Intent();
		brintent.setAction("com.privorio.mhd.abdo.AudioCache.broadcast.LOADED");
		brintent.addCategory(Intent.CATEGORY_DEFAULT);
		brintent.putExtra("com.privorio.mhd.abdo.extra.FILENAME", fileName);
		sendBroadcast(brintent);
	}
	
	final void broadcastSaved(String fileName) {
		Intent brintent = new Intent();
		brintent.setAction("com.privorio.mhd.abdo.AudioCache.broadcast.SAVED");
		brintent.addCategory(Intent.CATEGORY_DEFAULT);
		brintent.putExtra("com.privorio.mhd.abdo.extra.FILENAME", fileName);
		sendBroadcast(brintent);
	}

	final void broadcastCancelled(String fileName) {
		Intent brintent = new Intent();
		brintent.setAction("com.privorio.mhd.abdo.AudioCache.broadcast.CANCELLED");
		brintent.addCategory(Intent.CATEGORY_DEFAULT);
		brintent.putExtra("com.privorio.mhd.abdo.extra.FILENAME", fileName);
		sendBroadcast(brintent);
	}

	
	@Override
	public final CacheItem getItem(String url) {
		// The forwarding methods below return neutral values when the store is null: an empty
		// item, false, NONE or an empty string. The setters do nothing in that case.
		return cache != null ? cache.getItem(url) : CacheItem.empty();
	}
	

	@Override
	public final void setItem(String url, int size, DownloadStatus status) {
		if (cache != null)
			cache.setItem(url, size, status);
	}

	@Override
	public final void setSize(String url, int size) {
		if (cache != null)
			cache.setSize(url, size);
	}

	@Override
	public final void setStatus(String url, DownloadStatus status) {
		if (cache != null)
			cache.setStatus(url, status);
	}

	@Override
	public final void setPlayable(String url, boolean playable) {
		if (cache != null)
			cache.setPlayable(url, playable);
	}

	@Override
	public final void setPath(String url, String path) {
		if (cache != null)
			cache.setPath(url, path);
	}

	@Override
	public final boolean hasEntry(String url) {
		return cache != null ? cache.hasEntry(url) : false;
	}

	@Override
	public final boolean isCached(String url) {
		return cache != null ? cache.isCached(url) : false;
	}
	
	@Override
	public final DownloadStatus getStatus(String url) {
		return cache != null ? cache.getStatus(url) : DownloadStatus.NONE;
	}

	@Override
	public final String getPath(String url) {
		return cache != null ? cache.getPath(url) : "";
	}

	@Override
	public final String getFileName(String url) {
		return cache != null ? cache.getFileName(url) : "";
	}

	@Override
	public final String createPath(String url) {
		return cache != null ? cache.createPath(url) : "";
	}

	@Override
	public final String getCacheDirectory() {
		return cache != null ? cache.getCacheDirectory() : "";
	}

	@Override
	public final void setListener(CacheListener cacheListener) {
		// The listener is kept on the service only; the map's own listener is set in onCreate and
		// by the loader receiver.
		this.listener = cacheListener;
		
	}
	
	CacheListener listener;

	
	/**
	 * Returns false for a null store, an empty URL or no network, and true when the file is
	 * already cached or a download was started. Example: with overwrite false and a cached URL
	 * whose file exists, the entry becomes READY and ALREADY_IN_CACHE is sent without any network
	 * check. If that file is gone, the method downloads it again.
	 */
	public final boolean download(String url, boolean overwrite, boolean autoplay) {
		if (cache == null || url == null || url.length() <= 0)
			return false; 
		if (!overwrite && cache.isCached(url)) {
			String path = cache.getPath(url);
			File file = new File(path);
			if (file.exists()) {
				cache.setStatus(url, DownloadStatus.READY);
				Intent brintent = new Intent();
				brintent.setAction("com.privorio.mhd.abdo.AudioCache.broadcast.ALREADY_IN_CACHE");
				brintent.addCategory(Intent.CATEGORY_DEFAULT);
				brintent.putExtra("com.privorio.mhd.abdo.extra.FROM_URI", url);
				brintent.putExtra("com.privorio.mhd.abdo.extra.TO_PATH", path);
				brintent.putExtra("com.privorio.mhd.abdo.extra.AUTOPLAY", autoplay);
				sendBroadcast(brintent);
				return true;
			}
		}
		if (!NetworkUtil.isOnline()) {
			return false;
		}
        // The entry stays QUEUED until the downloader reports DOWNLOADING, and cancelDownload acts
        // only on the latter.
        cache.setStatus(url, DownloadStatus.QUEUED);
        
		File dir = new File(cache.getCacheDirectory());
        dir.mkdirs();
        // The path is created and stored before the request, so the downloader's broadcasts and
        // later getPath calls agree on it.
        String path = cache.createPath(url);
        cache.setPath(url, path);
        
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.privorio.mhd.abdo.extra.FROM_URI", url);
        intent.putExtra("com.privorio.mhd.abdo.extra.TO_PATH", cache.getPath(url));
        intent.putExtra("com.privorio.mhd.abdo.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.privorio.mhd.abdo.extra.AUTOPLAY", autoplay);
        intent.putExtra("com.privorio.mhd.abdo.extra.OVERWRITE", false);
        ArrayList<String> mimes = new ArrayList<String>();
        mimes.add("text/html");
        intent.putStringArrayListExtra("com.privorio.mhd.abdo.extra.UNACCEPTABLE_MIME_TYPES", mimes);
        startService(intent);
		return true;
	}
	
	/**
	 * Returns false when the store is null, the URL is empty, the device is offline or the URL is
	 * not cached. Otherwise it returns true, even if nothing was deleted.
	 */
	public final boolean deleteCached(String url) {
		if (cache == null || url == null || url.length() <= 0 || 
				 !NetworkUtil.isOnline() || !cache.isCached(url))
			return false;
		
		final String filePath = cache.getPath(url);
		if (filePath == null || filePath.length() <= 0)
			return true;
		
		File file = new File(filePath);
		// When the file is already gone, the entry is only marked not playable and READY, and no
		// DELETED broadcast is sent here.
		if (!file.exists()) {
			// there is a problem
			cache.setPlayable(url, false);
			cache.setStatus(url, DownloadStatus.READY);
		} else {				
			// An existing file is handed to the task, and DeleteCallback receives the URL and path
			// for what follows.
			FileDeleteTask ftask = new FileDeleteTask(
					new DeleteCallback(this, url, filePath));
			ftask.execute(filePath);
		}
		return true;		
	}
	
	// Task - Broadcast ......................................................
	
	private void saveCache(String fileName) {
		// Skips an empty name, a null store and a save to a file already being saved. The cast
		// below requires the store to be an AudioCacheMap.
		if (fileName == null || fileName.length() <= 0 
				|| cache == null || fileName.equals(savingFileName))
			return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        
        AudioCacheMap map = (AudioCacheMap) cache;
        intent.putExtra("com.privorio.mhd.abdo.extra.AUDIO_CACHE", map);
        intent.putExtra("com.privorio.mhd.abdo.extra.FILENAME", fileName);
        // The saving fields are set before the service starts, so a second request for the same
        // file made before its result arrives is ignored.
        saving = true;
        savingFileName = fileName;
        startService(intent);
		
	}

	
	final void loadCache(String fileName) {
		// Refuses an empty name, a null store or a file already loading. Only the name is sent,
		// and the loader returns the map in its LOADED broadcast.
		if (fileName == null || fileName.length() <= 0 
				|| cache == null || fileName.equals(loadingFileName))
			return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.privorio.mhd.abdo.extra.FILENAME", fileName);
        loading = true;
        loadingFileName = fileName;
        startService(intent);
        // A pending request for this same file is cleared, so the saver receiver will not start it
        // a second time.
        if (fileName.equals(pendingLoadFileName))
        	pendingLoadFileName = "";
	}

	/**
	 * Example: with a.dat loaded, requesting b.dat stores b.dat as pending and saves a.dat, and
	 * when that save ends in any way the saver receiver loads b.dat. Requesting a.dat again only
	 * clears the pending file, and with nothing loaded the file is loaded at once.
	 */
	public final void requestFile(String fileName) {
		if (fileName == null || fileName.length() <= 0)
			return;
		if (loadedFileName == null || loadedFileName.length() == 0)
			loadCache(fileName);
		else if (!fileName.equals(loadedFileName)) {
			// save the current cache first; the pending file is loaded once saving ends
			pendingLoadFileName = fileName;
			saveCache(loadedFileName);
		} else {
			pendingLoadFileName = "";
		}
	}
	
	private final Handler handler = new Handler();
	
	/**
	 * Only an entry in DOWNLOADING state gets a CANCEL request, which goes to FileDownloader with
	 * the URL; the downloader receiver sets the cancelled status later.
	 */
	public final void cancelDownload(String url) {
		if (cache == null || url == null || url.length() <= 0)
			return;
		
		DownloadStatus status = cache.getStatus(url);
		if (status == DownloadStatus.QUEUED) {
			
		} else if (status == DownloadStatus.DOWNLOADING) {
			Intent intent = new Intent("com.privorio.mhd.abdo.FileDownloader.action.CANCEL", 
					null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.privorio.mhd.abdo.extra.FROM_URI", url);

	 		startService(intent);
		}
	}
	
}
