/*
 * Exercises Playlist and the two per-screen managers, IntentServices that take LOAD, SAVE, EXPAND
 * and CANCEL intents and answer with broadcasts. run() queues every intent while the worker looper
 * is paused, then drains it, so the order of intents is fixed before any work starts; outcomes()
 * reduces the new broadcasts to short strings. Playlists pass in and out of the managers through
 * their static setters and getters, not through intents.
 */
package com.velvibex.okapi.congo;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix for extras in both directions: the request keys and the STATUS extra read from
	 * broadcasts.
	 */
	private static final String X = "com.velvibex.okapi.congo.PlaylistManager.extra.";
	private static final String ID = "Audio204296/playlist_680014_580972_204296";
	private final Application app = RuntimeEnvironment.getApplication();

	private Intent intent(Class<?> manager, String action) {
		// For Audio204296_PlaylistManager the screen is Audio204296, so an EXPAND action ends in
		// Audio204296.PlaylistManager.action.EXPAND.
		String screen = manager.getSimpleName().replace("_PlaylistManager", "");
		return new Intent("com.velvibex.okapi.congo." + screen + ".PlaylistManager.action." + action, null, app, manager);
	}

	/** Audio204296's expandPlaylist: seeds the manager's playlist and asks for an expand and a save. */
	private Intent expand() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.id = ID;
		Audio204296_PlaylistManager.setCurrentPlaylist(builder.build());
		Intent intent = intent(Audio204296_PlaylistManager.class, "EXPAND");
		intent.putExtra(X + "FILES_RES_ID", R.array.Audio204296_track_files);
		intent.putExtra(X + "TITLES_RES_ID", R.array.Audio204296_track_titles);
		intent.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio204296_track_descriptions);
		intent.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio204296_track_types);
		intent.putExtra(X + "FILENAME", "Audio204296_playlist.json");
		return intent.putExtra(X + "SAVE_AFTER_EXPANDING", true);
	}

	private Intent load(String fileName, long maxAge) {
		// maxAge bounds the saved file's age in milliseconds; the loads below pass 60000 to accept
		// and 10, after a 20 ms sleep, to refuse as stale.
		return intent(Audio204292_PlaylistManager.class, "LOAD").putExtra(X + "FILENAME", fileName).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
	}

	/** Starts the intents on a new manager as startService does, lets its worker run them, and gives the broadcasts. */
	private List<String> run(Class<? extends IntentService> manager, Intent... intents) {
		IntentService service = Robolectric.buildService(manager).create().get();
		// mServiceLooper is IntentService's private worker looper, read by reflection so the test
		// can pause and drain it.
		Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
		// Paused, the worker queues every intent below before handling any, which is how a CANCEL
		// can arrive ahead of its EXPAND.
		shadowOf(worker).pause();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		int before = sent.size();
		for (int i = 0; i < intents.length; i++) {
			service.onStartCommand(intents[i], 0, i + 1);
		}
		shadowOf(worker).idle();
		return outcomes(sent.subList(before, sent.size()));
	}

	/** Each broadcast as its action's last word and the STATUS extra. */
	private static List<String> outcomes(List<Intent> broadcasts) {
		List<String> result = new ArrayList<>();
		for (Intent broadcast : broadcasts) {
			String status = broadcast.getStringExtra(X + "STATUS");
			// The greedy pattern deletes through the last dot, so an action ending in
			// .PLAYLIST_NOT_LOADED with STATUS STALE becomes PLAYLIST_NOT_LOADED STALE; a missing
			// STATUS adds nothing.
			result.add(broadcast.getAction().replaceAll(".*\\.", "") + (status == null ? "" : " " + status));
		}
		return result;
	}

	private static Playlist threeTracks() {
		String[] files = {"a", "b", "c"};
		return new Playlist.PlaylistBuilder("id", "title").addTracks(files, files, files, new String[] {"file", "file", "file"}).build();
	}

	@Test
	public void buildsAudio204292FromItsArrays() throws Exception {
		assertFalse(Playlist.isExpandable(app, R.array.Audio204292_track_types, R.array.Audio204292_track_files));
		Playlist playlist = new Playlist.PlaylistBuilder(app).fromResources(app, R.array.Audio204292_track_files,
			R.array.Audio204292_track_titles, R.array.Audio204292_track_descriptions, R.array.Audio204292_track_types).build();
		assertEquals(4, playlist.size());
		assertEquals("Middle tone", playlist.getItem(1).title);
		assertEquals("Half a second at 523 Hz", playlist.getItem(1).description);
		assertFalse(playlist.getItem(1).type.isLiveStream());
		assertTrue(playlist.getItem(3).type.isLiveStream());
		// getUri gives an asset path that openFd can open; this asset is 4044 bytes.
		assertEquals(4044, app.getAssets().openFd(playlist.getUri(1)).getLength());
	}

	@Test
	public void expandsAudio204296AndSaves() {
		assertTrue(Playlist.isExpandable(app, R.array.Audio204296_track_types, R.array.Audio204296_track_files));
		// SAVE_AFTER_EXPANDING makes one EXPAND intent yield both broadcasts, expansion first.
		assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(Audio204296_PlaylistManager.class, expand()));
		Playlist playlist = Audio204296_PlaylistManager.getCurrentPlaylist();
		assertEquals(ID, playlist.id);
		assertEquals(4, playlist.size());
		assertEquals("High tone", playlist.getItem(2).title);
		assertEquals("audio/tone_e.wav", playlist.getUri(2));
		assertEquals("From the tone mix", playlist.getItem(2).description);
		assertEquals("Remote tone", playlist.getItem(3).title);
		assertTrue(new File(app.getFilesDir(), "Audio204296_playlist.json").exists());
	}

	@Test
	public void loadsFreshRefusesStaleMissingAndNameless() throws Exception {
		Playlist saved = threeTracks();
		// Saving a shuffled playlist lets the load check also cover the shuffle order, through
		// hasSameOrder.
		saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		saved.shuffle();
		Audio204292_PlaylistManager.setLoadedPlaylist(saved);
		Intent save = intent(Audio204292_PlaylistManager.class, "SAVE").putExtra(X + "FILENAME", "list.json");
		assertEquals(asList("PLAYLIST_SAVED"), run(Audio204292_PlaylistManager.class, save));
		Audio204292_PlaylistManager.setLoadedPlaylist(null);

		assertEquals(asList("PLAYLIST_LOADED"), run(Audio204292_PlaylistManager.class, load("list.json", 60000)));
		Playlist loaded = Audio204292_PlaylistManager.getLoadedPlaylist();
		assertTrue(loaded.matches(saved) && loaded.hasSameOrder(saved));
		Thread.sleep(20);
		assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), run(Audio204292_PlaylistManager.class, load("list.json", 10)));
		assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(Audio204292_PlaylistManager.class, load("none.json", 0)));
		// An empty file name gives an ERROR broadcast rather than PLAYLIST_NOT_LOADED.
		assertEquals(asList("ERROR ERROR_LOADING"), run(Audio204292_PlaylistManager.class, load("", 0)));
	}

	@Test
	public void cancelDuringExpand() throws Exception {
		IntentService service = Robolectric.buildService(Audio204296_PlaylistManager.class).create().get();
		Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Holding Playlist's lock stops the worker inside the expand, where build() takes it.
		synchronized (Playlist.class) {
			service.onStartCommand(expand(), 0, 1);
			// Polls the worker's stack every 5 ms, up to 2000 times or about 10 s, until it shows
			// PlaylistBuilder.build, so CANCEL is sent while the expansion is under way.
			for (int i = 0; i < 2000 && !Arrays.toString(worker.getThread().getStackTrace()).contains("PlaylistBuilder.build"); i++) {
				Thread.sleep(5);
			}
			service.onStartCommand(intent(Audio204296_PlaylistManager.class, "CANCEL"), 0, 2);
		}
		shadowOf(worker).idle();
		// outcomes is given every broadcast here, so the cancelled expand must send exactly one,
		// with no EXPANDED or SAVED.
		assertEquals(asList("ERROR CANCELLED_EXPANDING"), outcomes(sent));
	}

	@Test
	public void cancelBeforeExpandIsReportedOnce() {
		// Both intents are queued before either runs; cancelling an expand that has not started
		// still reports a single error.
		assertEquals(asList("ERROR CANCELLED_EXPANDING"),
			run(Audio204296_PlaylistManager.class, expand(), intent(Audio204296_PlaylistManager.class, "CANCEL")));
	}

	@Test
	public void nextAndPreviousHonourRepeatAndShuffle() {
		Playlist playlist = threeTracks();
		playlist.setCurrentIndex(2);
		// At the last track with the builder's repeat mode, an automatic advance returns false and
		// stays at 2.
		assertFalse(playlist.next(Playlist.TrackAdvanceReason.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK keeps an automatic advance on the same track, but a manual one moves on,
		// wrapping 2 to 0.
		assertTrue(playlist.next(Playlist.TrackAdvanceReason.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.next(Playlist.TrackAdvanceReason.MANUAL);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps both ways: previous from 0 gives 2, and an automatic next from 2 gives
		// 0.
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());
		playlist.next(Playlist.TrackAdvanceReason.AUTOMATIC);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		assertFalse(playlist.previous());

		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.setCurrentIndex(1);
		playlist.shuffle();
		int second = -1;
		// Starting at 1, the two shuffled steps must land on 0 and 2 in some order, so 1 + 0 + 2 =
		// 3; second records the first step's index.
		int sum = 1;
		for (int i = 0; i < 2; i++) {
			assertTrue(playlist.next(Playlist.TrackAdvanceReason.MANUAL));
			second = i == 0 ? playlist.getCurrentIndex() : second;
			sum += playlist.getCurrentIndex();
		}
		assertEquals(3, sum);
		// With repeat off, a third manual advance fails once the shuffle order is used up, and
		// previous returns to the first step.
		assertFalse(playlist.next(Playlist.TrackAdvanceReason.MANUAL));
		playlist.previous();
		assertEquals(second, playlist.getCurrentIndex());
	}

	@Test
	public void expandsRemoteM3uBesideItAndFailsOnMissingOne() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "#EXTM3U\n#EXTINF:5,Song\nsong.wav\n".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/mix.m3u";
			String[] types = {"playlist"};
			Playlist playlist = new Playlist.PlaylistBuilder("id", "title").addTracks(new String[] {url}, types, types, types).build();
			// The relative entry is resolved against the list's URL, replacing mix.m3u with
			// song.wav.
			assertEquals(url.replace("mix.m3u", "song.wav"), playlist.getUri(0));
			assertEquals("Song", playlist.getItem(0).title);
		} finally {
			server.stop(0);
		}
		String[] missing = {"audio/missing.m3u"};
		// A local m3u that cannot be read makes build() return null.
		assertNull(new Playlist.PlaylistBuilder("id", "title").addTracks(missing, missing, missing, new String[] {"playlist"}).build());
	}
}
