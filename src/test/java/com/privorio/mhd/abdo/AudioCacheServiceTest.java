/*
 * Robolectric tests that drive AudioCacheService through start intents and its binder against a
 * local HTTP server, checking the broadcasts the shadow app recorded, the cache entries and the
 * files on disk. Each test begins with the service started and bound, sends commands through send
 * or direct calls, waits through host.run, and then inspects the results with last, heard and
 * saved. The server is started once for the class and serves three named paths.
 */
package com.privorio.mhd.abdo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * The bytes served for a.mp3 and page.html; downloaded files are compared against them.
	 */
	private static final byte[] AUDIO = "ID3 not really audio".getBytes(StandardCharsets.UTF_8);
	private static HttpServer server;
	private static String base;

	private final ServiceHost host = new ServiceHost();
	private AudioCacheService service;

	/**
	 * a.mp3 is audio, page.html is text/html, slow.mp3 trickles for ten seconds; the rest is 404.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back into base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Only .html paths get text/html; serverErrorsAndHtmlAreErrors expects that type to
			// end as ERROR.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
			try (OutputStream out = exchange.getResponseBody()) {
				if (path.equals("/slow.mp3")) {
					// A length of 0 means the body length is unknown, so the client reads until
					// the server stops; 200 writes of 1000 bytes, 50 ms apart, take about ten
					// seconds.
					exchange.sendResponseHeaders(200, 0);
					for (int i = 0; i < 200; i++, Thread.sleep(50)) {
						out.write(new byte[1000]);
						out.flush();
					}
				} else if (path.equals("/a.mp3") || path.equals("/page.html")) {
					exchange.sendResponseHeaders(200, AUDIO.length);
					out.write(AUDIO);
				} else
					exchange.sendResponseHeaders(404, -1);
			} catch (Exception e) {
				// the client went away
			}
		});
		// A pool lets slow.mp3 run without holding up other requests, which the default executor
		// would handle one after another.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@AfterClass
	public static void stopServer() {
		// A delay of 0 stops the server without waiting for open exchanges.
		server.stop(0);
	}

	@Before
	public void start() throws Exception {
		host.app.startService(host.command("START"));
		host.run();
		service = host.bind();
	}

	private void send(String action, String extra, String value) throws Exception {
		host.app.startService(host.command(action).putExtra("com.privorio.mhd.abdo.extra." + extra, value));
		host.run();
	}

	/**
	 * Scans every recorded broadcast and keeps the latest with the given AudioCache action, or
	 * null when there is none.
	 */
	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : shadowOf(host.app).getBroadcastIntents())
			if (intent.getAction().equals("com.privorio.mhd.abdo.AudioCache.broadcast." + action))
				found = intent;
		return found;
	}

	private List<String> heard() {
		List<String> heard = new ArrayList<String>();
		// Replaces any earlier listener on the service; each status change is recorded as "url
		// STATUS".
		service.setListener((url, status) -> heard.add(url + " " + status));
		return heard;
	}

	/**
	 * Reads the file the saver wrote in the app's files directory, one line per entry.
	 */
	private List<String> saved(String fileName) throws Exception {
		return Files.readAllLines(new File(host.app.getFilesDir(), fileName).toPath());
	}

	@Test
	public void startRegistersTheReceiversAndBindReachesTheService() {
		assertSame(host.service(AudioCacheService.class), service);
		assertEquals(3, shadowOf(host.app).getRegisteredReceivers().size());
	}

	@Test
	public void statusChangesReachTheListenerAndAreBroadcast() {
		List<String> heard = heard();
		// setItem goes through setStatus, so the listener hears QUEUED and then READY, once each.
		service.setItem("u", 5, DownloadStatus.QUEUED);
		service.setStatus("u", DownloadStatus.READY);
		assertEquals(Arrays.asList("u QUEUED", "u READY"), heard);
		assertEquals("READY", last("STATUS_CHANGE").getStringExtra("com.privorio.mhd.abdo.extra.STATUS"));
		assertEquals("u", last("STATUS_CHANGE").getStringExtra("com.privorio.mhd.abdo.extra.FILE"));
		assertTrue(service.hasEntry("u"));
		// The entry exists but is not playable, so it is not cached.
		assertFalse(service.isCached("u"));
		service.setPlayable("u", true);
		assertTrue(service.isCached("u"));
		// Different URLs hash to different file names, so their paths differ.
		assertNotEquals(service.createPath("u"), service.createPath("v"));
	}

	@Test
	public void downloadFetchesTheFileAndThenFindsItInTheCache() throws Exception {
		String url = base + "a.mp3";
		send("DOWNLOAD", "FROM_URI", url);
		assertEquals(service.getPath(url), last("DOWNLOADING").getStringExtra("com.privorio.mhd.abdo.extra.TO_PATH"));
		assertEquals(url, last("DOWNLOADED").getStringExtra("com.privorio.mhd.abdo.extra.FROM_URI"));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getPath(url)).toPath()));
		assertTrue(service.isCached(url));
		assertEquals(DownloadStatus.DOWNLOADED, service.getStatus(url));

		// A second DOWNLOAD of a cached URL is answered with ALREADY_IN_CACHE and leaves the
		// status at READY, not DOWNLOADED.
		send("DOWNLOAD", "FROM_URI", url);
		assertEquals(url, last("ALREADY_IN_CACHE").getStringExtra("com.privorio.mhd.abdo.extra.FROM_URI"));
		assertEquals(DownloadStatus.READY, service.getStatus(url));
	}

	@Test
	public void serverErrorsAndHtmlAreErrors() throws Exception {
		for (String name : new String[] { "page.html", "missing.mp3" }) {
			send("DOWNLOAD", "FROM_URI", base + name);
			assertEquals(DownloadStatus.ERROR, service.getStatus(base + name));
			assertEquals(base + name, last("ERROR").getStringExtra("com.privorio.mhd.abdo.extra.FILE"));
			// A failed download leaves no file at the path, since the downloader deletes its .part
			// file and never renames it.
			assertFalse(new File(service.getPath(base + name)).exists());
		}
		// After the loop the last ERROR is missing.mp3's, whose message carries the HTTP status
		// code.
		assertTrue(last("ERROR").getStringExtra("com.privorio.mhd.abdo.extra.ERROR_MESSAGE").contains("404"));
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		String url = base + "slow.mp3";
		host.app.startService(host.command("DOWNLOAD").putExtra("com.privorio.mhd.abdo.extra.FROM_URI", url));
		// Waits until the download is underway, so the cancel reaches a running connection.
		host.run(() -> service.getStatus(url) == DownloadStatus.DOWNLOADING);
		long start = System.currentTimeMillis();
		service.cancelDownload(url);
		host.run();
		assertEquals(DownloadStatus.CANCELLED, service.getStatus(url));
		// Five seconds is well under slow.mp3's roughly ten, so passing shows that the cancel cut
		// the transfer short.
		assertTrue(System.currentTimeMillis() - start < 5000);
		// Neither the .part file nor a final file remains in the cache directory.
		assertEquals(0, new File(service.getPath(url)).getParentFile().list().length);
	}

	@Test
	public void deleteRemovesTheFileOrMarksAMissingOneUnplayable() throws Exception {
		String url = base + "a.mp3";
		send("DOWNLOAD", "FROM_URI", url);
		String path = service.getPath(url);
		send("DELETE", "FROM_URI", url);
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(url));
		assertEquals(path, last("DELETED").getStringExtra("com.privorio.mhd.abdo.extra.TO_PATH"));

		// "gone" points at the path deleted above, so its file is already missing.
		service.setPlayable("gone", true);
		service.setPath("gone", path);
		send("DELETE", "FROM_URI", "gone");
		assertFalse(service.isCached("gone"));
		assertEquals(DownloadStatus.READY, service.getStatus("gone"));
		// The last DELETED is still the one for url, so deleting the missing file sent no DELETED
		// for "gone".
		assertEquals(url, last("DELETED").getStringExtra("com.privorio.mhd.abdo.extra.FROM_URI"));
	}

	@Test
	public void saveThenLoadGivesTheEntriesBackInANewMapThatStillReports() throws Exception {
		service.setItem("u", 7, DownloadStatus.DOWNLOADED);
		service.setPlayable("u", true);
		service.setPath("u", "/cache/u");
		AudioCacheStore saved = service.cache;
		// An empty FILENAME is saved under com.privorio.mhd.abdo_cache.dat; one entry gives one
		// line.
		send("SAVE_CACHE", "FILENAME", "");
		assertEquals(1, saved("com.privorio.mhd.abdo_cache.dat").size());
		send("SAVE_CACHE", "FILENAME", "a.dat");
		assertEquals("a.dat", last("SAVED").getStringExtra("com.privorio.mhd.abdo.extra.FILENAME"));
		send("LOAD_CACHE", "FILENAME", "a.dat");
		assertEquals("a.dat", last("LOADED").getStringExtra("com.privorio.mhd.abdo.extra.FILENAME"));
		// Loading replaces the map object instead of filling the old one.
		assertNotSame(saved, service.cache);
		CacheItem item = service.getItem("u");
		assertEquals(7, item.size);
		assertEquals(DownloadStatus.DOWNLOADED, item.status);
		assertTrue(item.playable);
		assertEquals("/cache/u", item.path);

		// The loaded map still reaches the listener and broadcasts STATUS_CHANGE, because the
		// loader receiver gives it a listener.
		List<String> heard = heard();
		service.setStatus("u", DownloadStatus.READY);
		assertEquals(Arrays.asList("u READY"), heard);
		assertEquals("READY", last("STATUS_CHANGE").getStringExtra("com.privorio.mhd.abdo.extra.STATUS"));
	}

	@Test
	public void aBrokenFileGivesAnErrorAndKeepsTheMap() throws Exception {
		// "not a cache" has no tabs, so it splits into one field and read throws IOException.
		Files.write(new File(host.app.getFilesDir(), "bad.dat").toPath(), "not a cache".getBytes(StandardCharsets.UTF_8));
		AudioCacheStore before = service.cache;
		send("LOAD_CACHE", "FILENAME", "bad.dat");
		assertTrue(last("ERROR") != null);
		// The receiver replaces the map only on LOADED, so after ERROR the old map stays.
		assertSame(before, service.cache);
	}

	@Test
	public void requestFileSavesTheLoadedFileBeforeLoadingTheNext() throws Exception {
		service.requestFile("a.dat");
		host.run();
		service.setItem("u", 1, DownloadStatus.READY);
		// a.dat is loaded, so this saves it before loading b.dat, which does not exist and
		// therefore gives an empty map without "u".
		service.requestFile("b.dat");
		host.run();
		assertEquals("a.dat", last("SAVED").getStringExtra("com.privorio.mhd.abdo.extra.FILENAME"));
		assertEquals("b.dat", last("LOADED").getStringExtra("com.privorio.mhd.abdo.extra.FILENAME"));
		assertTrue(saved("a.dat").get(0).startsWith("u\t1\tREADY"));
		assertFalse(service.hasEntry("u"));
	}

	@Test
	public void stopUnregistersTheReceiversAndSavesTheLoadedFile() throws Exception {
		service.requestFile("a.dat");
		host.run();
		service.setItem("u", 1, DownloadStatus.READY);
		// Stopping the service is expected to unregister all three receivers and save the loaded
		// file.
		host.stop(AudioCacheService.class);
		host.run();
		assertEquals(0, shadowOf(host.app).getRegisteredReceivers().size());
		assertTrue(saved("a.dat").get(0).startsWith("u\t1\tREADY"));
	}

	@Test
	public void theMapSurvivesAParcel() {
		AudioCacheMap map = new AudioCacheMap();
		map.setItem("u", 3, DownloadStatus.CANCELLED);
		map.setPath("u", "/p");
		Parcel parcel = Parcel.obtain();
		map.writeToParcel(parcel, 0);
		// Rewinds the parcel so that reading starts at the entry count.
		parcel.setDataPosition(0);
		CacheItem item = AudioCacheMap.CREATOR.createFromParcel(parcel).getItem("u");
		assertEquals(3, item.size);
		assertEquals(DownloadStatus.CANCELLED, item.status);
		// playable was never set, and its default false survives the round trip.
		assertFalse(item.playable);
		assertEquals("/p", item.path);
	}
}
