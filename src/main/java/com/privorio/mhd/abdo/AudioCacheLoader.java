/*
 * Runs as a started service that reads a tab-separated cache file from the app's files directory
 * on a pool thread and broadcasts the result. onStartCommand resolves the file on the main thread,
 * and the background task fills a fresh AudioCacheMap through read and then sends LOADED with the
 * map, or ERROR when reading or parsing fails. Both replies carry FILENAME so the receiver can
 * match them to the load it is waiting for.
 */
package com.privorio.mhd.abdo;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads FILENAME, as AudioCacheSaver writes it, into a new AudioCacheMap and replies with it. A
 * file that is not there yet gives an empty map; one that can't be read gives ERROR.
 */
public class AudioCacheLoader extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String fileName = intent.getStringExtra("com.privorio.mhd.abdo.extra.FILENAME");
		final File file = new File(getFilesDir(), fileName);
		AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
			Intent reply = new Intent("com.privorio.mhd.abdo.AudioCacheLoader.broadcast.LOADED");
			try {
				AudioCacheMap map = new AudioCacheMap();
				// A missing file skips read, so the reply is LOADED with an empty map rather than
				// ERROR.
				if (file.exists())
					read(file, map);
				reply.putExtra("com.privorio.mhd.abdo.extra.AUDIO_CACHE", map);
			} catch (IOException | IllegalArgumentException e) {
				// parseInt's NumberFormatException and the exception valueOf throws for an unknown
				// status name are both IllegalArgumentException, so a bad field ends here too; the
				// map extra was never added, so ERROR carries only FILENAME.
				reply.setAction("com.privorio.mhd.abdo.AudioCacheLoader.broadcast.ERROR");
			}
			reply.addCategory(Intent.CATEGORY_DEFAULT);
			reply.putExtra("com.privorio.mhd.abdo.extra.FILENAME", fileName);
			sendBroadcast(reply);
		});
		return START_NOT_STICKY;
	}

	private static void read(File file, AudioCacheMap map) throws IOException {
		try (BufferedReader in = new BufferedReader(
				new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null; ) {
				// Limit -1 keeps trailing empty fields, so "u\t1\tREADY\tfalse\t" with an empty
				// path still gives five fields; without it the split would give four and the line
				// would be rejected.
				String[] fields = line.split("\t", -1);
				if (fields.length != 5)
					throw new IOException("Not a cache line: " + line);
				// The map made for this load has no listener yet, so setItem's status change
				// notifies no one; parseBoolean below never fails and reads any text but "true" as
				// false.
				map.setItem(fields[0], Integer.parseInt(fields[1]), DownloadStatus.valueOf(fields[2]));
				map.setPlayable(fields[0], Boolean.parseBoolean(fields[3]));
				map.setPath(fields[0], fields[4]);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
