/*
 * Tests two background lookups: OnlineInfoTask fetches /7.html from the server of a stream URL and
 * parses its comma-separated statistics, and CacheTrackInfoTask reads file tags, faked here by
 * ShadowMediaMetadataRetriever. run() blocks on the task, then idles the main looper so the
 * listener callbacks land in calls.
 */
package com.velvibex.okapi.congo;

import static android.media.MediaMetadataRetriever.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private HttpServer server;
	/**
	 * Every callback in arrival order; an error whose URL matches the request records just its
	 * code.
	 */
	private final List<Object> calls = new ArrayList<>();

	@After
	public void stop() {
		if (server != null) server.stop(0);
	}

	/** Serves page as /7.html (404 for null) and looks up the stream at that server. */
	private TrackMetadata lookUp(String page) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", x -> {
			byte[] body = page == null ? new byte[0] : page.getBytes("UTF-8");
			x.sendResponseHeaders(page == null ? 404 : 200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
		run(new OnlineInfoTask(new OnlineInfoTask.ResultListener() {
			public void onInfoLoaded(TrackMetadata metadata) {
				calls.add(metadata);
			}

			public void onError(String u, int code) {
				calls.add(u.equals(url) ? code : u);
			}
		}).execute(url));
		// The last callback is metadata even on error, where TrackMetadata.empty() follows the
		// code.
		return (TrackMetadata) calls.get(calls.size() - 1);
	}

	private static void run(AsyncTask<?, ?, ?> task) throws Exception {
		task.get();
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void liveStreamStatistics() throws Exception {
		TrackMetadata m = lookUp("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
			+ "12,1,40,100,9,128,Band - Song, Live &amp; Loud</body></html>");
		assertEquals(1, calls.size());
		// The first six numbers fill the listener, status and bitrate fields in page order; the
		// rest, its comma and decoded &amp; included, is the song title.
		assertEquals("12 1 40 100 9 128 Band - Song, Live & Loud", m.currentListeners + " " + m.status + " "
			+ m.peakListeners + " " + m.maxListeners + " " + m.uniqueListeners + " " + m.bitrate + " " + m.getSongTitle());
	}

	@Test
	public void ordinaryPageIsBadHtml() throws Exception {
		lookUp("<html><body><h1>Welcome</h1></body></html>");
		// A page without the statistics body gives code -1.
		assertEquals(List.of(-1, TrackMetadata.empty()), calls);
	}

	@Test
	public void refusedPage() throws Exception {
		lookUp(null);
		// A 404 gives code -3.
		assertEquals(List.of(-3, TrackMetadata.empty()), calls);
	}

	@Test
	public void fileTags() throws Exception {
		String uri = "http://127.0.0.1/a.mp3";
		ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_ARTIST, "Band");
		run(new CacheTrackInfoTask((title, album, artist, year) -> calls.add(title + "|" + album + "|" + artist + "|" + year)).execute(uri));
		// The year has no tag and arrives as an empty string rather than null, which would print
		// as null.
		assertEquals(List.of("Song|Album|Band|"), calls);
	}
}
