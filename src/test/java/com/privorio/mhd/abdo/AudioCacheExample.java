package com.privorio.mhd.abdo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs AudioCacheService in Robolectric with the commands of the system property "commands",
 * separated by ';': an action and its argument (START, SET_ITEM, DOWNLOAD url [overwrite],
 * DELETE url, SAVE_CACHE [file], LOAD_CACHE [file]) is sent as a start intent; requestFile name
 * and cancelDownload url are calls through the binder; stop destroys the service. It prints each
 * broadcast, the helpers' replies to the service too, and, last, the entry of each URL it was given.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {

	private final ServiceHost host = new ServiceHost();
	private final Set<String> urls = new LinkedHashSet<String>();
	private AudioCacheService service;
	private int printed;

	@Test
	public void run() throws Exception {
		host.app.startService(host.command("START"));
		host.run();
		service = host.bind();
		for (String command : System.getProperty("commands", "START").split(";")) {
			String[] words = command.trim().split("\\s+");
			String argument = words.length > 1 ? words[1] : "";
			System.out.println("> " + command.trim());
			if (words[0].equals("requestFile"))
				service.requestFile(argument);
			else if (words[0].equals("cancelDownload"))
				service.cancelDownload(argument);
			else if (words[0].equals("stop")) {
				printEntries();
				host.stop(AudioCacheService.class);
				service = null;
			} else {
				Intent intent = host.command(words[0]);
				if (words[0].endsWith("_CACHE"))
					intent.putExtra("com.privorio.mhd.abdo.extra.FILENAME", argument);
				else if (!argument.isEmpty()) {
					intent.putExtra("com.privorio.mhd.abdo.extra.FROM_URI", argument);
					intent.putExtra("com.privorio.mhd.abdo.extra.OVERWRITE", words.length > 2 && words[2].equals("overwrite"));
					urls.add(argument);
				}
				host.app.startService(intent);
			}
			// until the service has its helper's first reply
			host.run(() -> service == null || !service.saving && !service.loading
					&& urls.stream().noneMatch(url -> service.getStatus(url) == DownloadStatus.QUEUED));
			printBroadcasts();
		}
		host.run();
		printBroadcasts();
		if (service != null)
			printEntries();
	}

	private void printBroadcasts() {
		List<Intent> broadcasts = shadowOf(host.app).getBroadcastIntents();
		for (; printed < broadcasts.size(); printed++) {
			Intent intent = broadcasts.get(printed);
			StringBuilder line = new StringBuilder(intent.getAction().replace("com.privorio.mhd.abdo.", ""));
			Bundle extras = intent.getExtras();
			for (String key : extras.keySet())
				line.append(' ').append(key.replace("com.privorio.mhd.abdo.extra.", "")).append('=').append(extras.get(key));
			System.out.println(line);
		}
	}

	private void printEntries() {
		for (String url : urls) {
			CacheItem item = service.getItem(url);
			System.out.println("entry " + url + ": " + item.status + (item.playable ? ", playable, " : ", not playable, ")
					+ item.path);
		}
	}
}
