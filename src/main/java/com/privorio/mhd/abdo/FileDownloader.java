package com.privorio.mhd.abdo;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH over HTTP, each download on a pool thread, and replies with
 * FileDownloader broadcasts. The file is written beside TO_PATH and moved there when complete.
 * CANCEL is handled on the main thread, so it reaches a running download at once.
 */
public class FileDownloader extends Service {

	/**
	 * The connection of each running download, by URL.
	 */
	private final Map<String, HttpURLConnection> running = new ConcurrentHashMap<String, HttpURLConnection>();
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String url = intent.getStringExtra("com.privorio.mhd.abdo.extra.FROM_URI");
		if ("com.privorio.mhd.abdo.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			HttpURLConnection connection = running.get(url);
			if (connection != null) {
				cancelled.add(url);
				// The download stops at its next read. Disconnecting, off this thread as it may wait
				// for that read, also ends a read that waits for data.
				AsyncTask.THREAD_POOL_EXECUTOR.execute(connection::disconnect);
			}
			return START_NOT_STICKY;
		}
		final String path = intent.getStringExtra("com.privorio.mhd.abdo.extra.TO_PATH");
		final String accept = intent.getStringExtra("com.privorio.mhd.abdo.extra.ACCEPT_HEADER");
		final boolean autoplay = intent.getBooleanExtra("com.privorio.mhd.abdo.extra.AUTOPLAY", false);
		final List<String> unacceptable =
				intent.getStringArrayListExtra("com.privorio.mhd.abdo.extra.UNACCEPTABLE_MIME_TYPES");
		AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> download(url, path, accept, autoplay, unacceptable));
		return START_NOT_STICKY;
	}

	private void download(String url, String path, String accept, boolean autoplay, List<String> unacceptable) {
		File part = new File(path + ".part");
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			running.put(url, connection);
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			if (code / 100 != 2)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			String type = connection.getContentType();
			if (type != null && unacceptable != null
					&& unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
				throw new IOException("Unacceptable MIME type " + type);
			sendBroadcast(reply("DOWNLOADING", url).putExtra("com.privorio.mhd.abdo.extra.TO_PATH", path));
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[8192];
				for (int count; !cancelled.contains(url) && (count = in.read(buffer)) >= 0; )
					out.write(buffer, 0, count);
			}
			if (cancelled.contains(url) || !part.renameTo(new File(path)))
				throw new IOException("Not written: " + path);
			sendBroadcast(reply("DOWNLOADED", url).putExtra("com.privorio.mhd.abdo.extra.TO_PATH", path)
					.putExtra("com.privorio.mhd.abdo.extra.AUTOPLAY", autoplay));
		} catch (IOException e) {
			part.delete();
			sendBroadcast(cancelled.contains(url) ? reply("CANCELLED", url)
					: reply("ERROR", url).putExtra("com.privorio.mhd.abdo.extra.ERROR_MESSAGE", e.toString()));
		} finally {
			running.remove(url);
			cancelled.remove(url);
		}
	}

	private static Intent reply(String what, String url) {
		Intent intent = new Intent("com.privorio.mhd.abdo.FileDownloader.broadcast." + what);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent.putExtra("com.privorio.mhd.abdo.extra.FROM_URI", url);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
