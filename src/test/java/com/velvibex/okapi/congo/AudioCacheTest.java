/*
 * Exercises AudioCacheService against a local HTTP server that each test starts. Paths ending in
 * .html answer as text/html and all others as audio/mpeg; paths containing "slow" stream 500
 * chunks of 1000 bytes 20 ms apart, while others send a single chunk. The cache does its work by
 * starting services: start builds and starts the next started intent as Android would, and await
 * polls up to 500 times at 20 ms while idling the main looper. A status listener records each
 * CacheState change in order, and sent finds the latest broadcast with a given action.
 */
package com.velvibex.okapi.congo;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.velvibex.okapi.congo.CacheItem.CacheState;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Package prefix shared by the cache's actions, extras and broadcasts.
	 */
	static final String X = "com.velvibex.okapi.congo.";
	final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
	final List<CacheState> states = new ArrayList<>();
	HttpServer server;
	String url;
	/**
	 * volatile because the server's handler threads increment it while the test thread reads it.
	 */
	volatile int hits;
	AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		// Downloads need mounted external storage; the last test switches it to read-only.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			hits++;
			String path = ex.getRequestURI().getPath();
			ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
			ex.sendResponseHeaders(200, 0);
			try (OutputStream out = ex.getResponseBody()) {
				// The slow track streams until the client hangs up.
				for (int i = 0; i < (path.contains("slow") ? 500 : 1); i++) {
					out.write(new byte[1000]);
					out.flush();
					sleep(path.contains("slow") ? 20 : 0);
				}
			}
		});
		server.start();
		// Port 0 lets the system pick a free port, and the a.mp3 path becomes the cached file's
		// name.
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3";
		cache = newCache();
		// The listener is set before any download, so the first QUEUED change is recorded.
		cache.setStatusListener((file, status) -> states.add(status));
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		}
		catch (InterruptedException e) {
		}
	}

	AudioCacheService newCache() {
		return Robolectric.buildService(AudioCacheService.class).create().get();
	}

	/** Starts the next service the code asked for, as Android would. */
	Service start() throws Exception {
		Intent intent = app.getNextStartedService();
		// The service class comes from the intent's component, so the test need not know which
		// service the cache started; it is started with startId 1.
		return Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create().startCommand(0, 1).get();
	}

	/** Starts the next service and waits until it has done its work. */
	void run() throws Exception {
		Service service = start();
		// A service that has stopped itself has finished its work.
		await(() -> shadowOf(service).isStoppedBySelf());
	}

	Intent sent(String action) {
		Intent found = null;
		for (Intent intent : app.getBroadcastIntents()) {
			// The latest match wins, and the result is null when none was sent.
			found = action.equals(intent.getAction()) ? intent : found;
		}
		return found;
	}

	static Intent command(String action, String extra, String value) {
		// For example command("DELETE", "FROM_URI", u) gives the action X +
		// "AudioCache.action.DELETE" with the extra X + "extra.FROM_URI" set to u.
		return new Intent(X + "AudioCache.action." + action).putExtra(X + "extra." + extra, value);
	}

	void await(BooleanSupplier done) {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
		// After about ten seconds of polling, this assertion fails the test if the condition still
		// does not hold.
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void downloadKeepsTheFile() throws Exception {
		assertTrue(cache.download(url, false, false));
		run();
		// A download must go through these three states in this order.
		assertEquals(asList(CacheState.QUEUED, CacheState.DOWNLOADING, CacheState.DOWNLOADED), states);
		assertTrue(cache.isDownloaded(url));
		assertEquals(new File(cache.getCacheDirectory(), "a.mp3").getPath(), cache.getFilePath(url));
		// The file holds exactly the server's single 1000-byte chunk.
		assertEquals(1000, new File(cache.getFilePath(url)).length());
	}

	@Test
	public void downloadAgainUsesTheCacheUntilTheFileIsGone() throws Exception {
		cache.onStartCommand(command("DOWNLOAD", "FROM_URI", url), 0, 1);
		run();
		assertTrue(cache.download(url, false, false));
		// A URL already in the cache starts no service and only broadcasts ALREADY_IN_CACHE with
		// the file's path.
		assertNull(app.getNextStartedService());
		assertEquals(cache.getFilePath(url), sent(X + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(X + "extra.TO_PATH"));
		new File(cache.getFilePath(url)).delete();
		cache.download(url, false, false);
		run();
		// Two requests in all: the first download and the one after deletion, while the cached
		// call made none.
		assertEquals(2, hits);
		assertTrue(new File(cache.getFilePath(url)).exists());
	}

	@Test
	public void htmlIsRefused() throws Exception {
		String page = url.replace("a.mp3", "b.html");
		cache.download(page, false, false);
		run();
		assertEquals(CacheState.ERROR, cache.getStatus(page));
		assertFalse(cache.isDownloaded(page));
		// A refused download leaves no file behind.
		assertFalse(new File(cache.getFilePath(page)).exists());
		Intent error = sent(X + "AudioCache.broadcast.ERROR");
		assertEquals(page, error.getStringExtra(X + "extra.FILE"));
		assertTrue(error.getStringExtra(X + "extra.ERROR_MESSAGE").contains("text/html"));
	}

	@Test
	public void cancelStopsTheDownload() throws Exception {
		String slow = url.replace("a.mp3", "slow.mp3");
		cache.download(slow, false, false);
		Service downloader = start();
		// Cancels only once bytes are flowing, so the cancel hits a download that is running.
		await(() -> cache.getStatus(slow) == CacheState.DOWNLOADING);
		cache.cancelDownload(slow);
		// The cancel started another command, which goes to the downloader already running with
		// startId 2 so that it can stop its own transfer.
		downloader.onStartCommand(app.getNextStartedService(), 0, 2);
		await(() -> cache.getStatus(slow) == CacheState.CANCELLED);
		assertFalse(new File(cache.getFilePath(slow)).exists());
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		cache.download(url, false, false);
		run();
		String path = cache.getFilePath(url);
		cache.onStartCommand(command("DELETE", "FROM_URI", url), 0, 2);
		await(() -> !cache.isDownloaded(url));
		assertFalse(new File(path).exists());
		// After a delete the entry stays and goes back to READY.
		assertEquals(CacheState.READY, cache.getStatus(url));
		assertEquals(path, sent(X + "AudioCache.broadcast.DELETED").getStringExtra(X + "extra.TO_PATH"));
	}

	@Test
	public void savedCachesLoadAndSwitch() throws Exception {
		// The status is set with no download, so the saved file must carry PAUSED as given.
		cache.setStatus(url, CacheState.PAUSED);
		cache.onStartCommand(command("SAVE_CACHE", "FILENAME", "one.dat"), 0, 1);
		run();
		AudioCacheService other = newCache();
		other.onStartCommand(command("LOAD_CACHE", "FILENAME", "one.dat"), 0, 1);
		run();
		assertEquals(CacheState.PAUSED, other.getStatus(url));
		// two.dat is not saved yet, so it loads empty; each switch saves the file it leaves.
		other.switchCache("two.dat");
		// Two runs per switch, one for each service the switch starts.
		run();
		run();
		assertFalse(other.contains(url));
		other.setStatus(url, CacheState.ERROR);
		other.switchCache("one.dat");
		run();
		run();
		// one.dat still holds PAUSED, because the ERROR was set while two.dat was loaded.
		assertEquals(CacheState.PAUSED, other.getStatus(url));
		other.switchCache("two.dat");
		run();
		run();
		// two.dat kept the ERROR that was saved when the cache left it.
		assertEquals(CacheState.ERROR, other.getStatus(url));
	}

	@Test
	public void nothingIsQueuedWithoutWritableStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		// Without writable storage, download returns false, starts nothing and does not even list
		// the URL.
		assertFalse(cache.download(url, false, false));
		assertNull(app.getNextStartedService());
		assertFalse(cache.contains(url));
	}
}
