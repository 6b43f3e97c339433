package com.privorio.mhd.abdo;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes AUDIO_CACHE to FILENAME in the app's files directory, one line an entry with its URL,
 * size, status, playable and path, separated by tabs. AudioCacheLoader reads it back.
 */
public class AudioCacheSaver extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String fileName = intent.getStringExtra("com.privorio.mhd.abdo.extra.FILENAME");
		AudioCacheMap map = intent.getParcelableExtra("com.privorio.mhd.abdo.extra.AUDIO_CACHE");
		// The text is made here, on the thread that changes the map.
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
			CacheItem item = entry.getValue();
			text.append(entry.getKey()).append('\t').append(item.size).append('\t').append(item.status.name())
					.append('\t').append(item.playable).append('\t').append(item.path).append('\n');
		}
		final byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
		final File file = new File(getFilesDir(), fileName);
		AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
			Intent reply = new Intent("com.privorio.mhd.abdo.AudioCacheSaver.broadcast.SAVED");
			try (OutputStream out = new FileOutputStream(file)) {
				out.write(bytes);
			} catch (IOException e) {
				reply.setAction("com.privorio.mhd.abdo.AudioCacheSaver.broadcast.ERROR");
			}
			reply.addCategory(Intent.CATEGORY_DEFAULT);
			reply.putExtra("com.privorio.mhd.abdo.extra.FILENAME", fileName);
			sendBroadcast(reply);
		});
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
