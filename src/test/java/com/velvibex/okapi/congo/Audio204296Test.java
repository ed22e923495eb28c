/*
 * Drives the Audio204296 screen under Robolectric and runs the services it starts by hand. Intents
 * for AudioService go to one player instance that the screen is bound to, and any other started
 * intent is handled by a new Audio204296_PlaylistManager. step and serve pump these requests in
 * order and idle the main looper between them, so broadcasts reach the screen. managerSaid reads
 * the status extra of the latest matching broadcast. The tests cover the first load and expand,
 * reloading the saved JSON playlist, refresh and a failed refresh, playback with the track info
 * dialog, and a stream whose page holds no statistics.
 */
package com.velvibex.okapi.congo;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Audio204296 as a user meets it, with its playlist manager and the player run as Android would run them. */
@RunWith(RobolectricTestRunner.class)
public class Audio204296Test {
	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService player;
	private ActivityController<Audio204296> screen;

	@Before
	public void bindPlayer() {
		// Every media source reports a 500 ms duration with no preparation delay, so the player
		// can prepare tracks without real audio.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		player = Robolectric.buildService(AudioService.class).create().get();
		// Binding to AudioService returns this instance's binder, so the screen and the test share
		// one player.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
	}

	private void open() {
		screen = Robolectric.buildActivity(Audio204296.class).setup();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the services the screen started, up to and including the next manager request; gives its action. */
	private String step() {
		// Pulls started intents one at a time. Player commands are delivered and the loop goes on,
		// and the first manager request ends it.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
			if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
				player.onStartCommand(intent, 0, 1);
			}
			else {
				// A new manager handles each request, and the looper is then idled so that its
				// broadcasts reach the screen before the next step.
				Robolectric.buildService(Audio204296_PlaylistManager.class).create().get().onHandleIntent(intent);
				idle();
				// Keeps only the part after the last dot, because the greedy pattern strips
				// everything before it; for example an action ending in ".action.LOAD" gives
				// "LOAD".
				return intent.getAction().replaceAll(".*\\.", "");
			}
		}
		// null means no manager request was left to run, and serve stops there.
		return null;
	}

	private List<String> serve() {
		List<String> ran = new ArrayList<>();
		// Collects each action in the order it ran, and gives an empty list when the screen
		// started nothing.
		for (String action; (action = step()) != null; ran.add(action));
		return ran;
	}

	private String managerSaid(String broadcast) {
		Intent last = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			// A later matching broadcast replaces an earlier one, so the most recent status wins.
			last = intent.getAction().endsWith(broadcast) ? intent : last;
		}
		return last.getStringExtra("com.velvibex.okapi.congo.PlaylistManager.extra.STATUS");
	}

	private Menu menu() {
		return ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu();
	}

	private boolean spinning() {
		// The refresh item carries an action view only while a load runs, so a non-null view means
		// the spinner is showing.
		return menu().findItem(R.id.refresh).getActionView() != null;
	}

	/** Scrolls the list to a track's row. */
	private View row(int index) {
		ListView list = screen.get().findViewById(R.id.recycler);
		list.setSelection(index);
		idle();
		// setSelection scrolls the list, so the child index is the track index less the first
		// visible position.
		return list.getChildAt(index - list.getFirstVisiblePosition());
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private List<String> rows() {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < ((ListView) screen.get().findViewById(R.id.recycler)).getCount(); i++) {
			titles.add(text(row(i), android.R.id.text1));
		}
		return titles;
	}

	/** Long-presses a track, picks Track info and waits for the info dialog. */
	private View trackInfo(int index) throws Exception {
		row(index).performLongClick();
		idle();
		// Item 0 of the long-press menu is Track info.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Dialog dialog = null;
		// The lookup finishes off the main thread, so this polls up to 500 times at 10 ms, about
		// five seconds, until a dialog with a title appears.
		for (int i = 0; i < 500 && (dialog == null || dialog.findViewById(R.id.title_text) == null); i++) {
			Thread.sleep(10);
			idle();
			dialog = ShadowDialog.getLatestDialog();
		}
		return dialog.getWindow().getDecorView();
	}

	@Test
	public void firstOpenExpandsTheM3uAndSavesIt() {
		open();
		assertEquals("LOAD", step());
		// On first open no saved playlist exists, so loading reports NOT_FOUND and the screen asks
		// for an expand next.
		assertEquals("NOT_FOUND", managerSaid("PLAYLIST_NOT_LOADED"));
		assertTrue(spinning());
		assertEquals("EXPAND", step());
		assertFalse(spinning());
		assertEquals(asList("Low tone", "Middle tone", "High tone", "Remote tone"), rows());
		// Expanding saves the playlist, which later opens load instead of expanding.
		assertTrue(new File(app.getFilesDir(), "Audio204296_playlist.json").exists());
	}

	@Test
	public void comingBackWithinADayLoadsTheSavedPlaylist() {
		open();
		serve();
		screen.pause().stop();
		// Stopping the screen asks the manager to save and nothing else.
		assertEquals(asList("SAVE"), serve());
		screen.restart().resume();
		// Reopening loads the saved file and then saves again, with no expand.
		assertEquals(asList("LOAD", "SAVE"), serve());
		assertEquals(4, rows().size());
	}

	@Test
	public void refreshExpandsAgainAndAFailedExpandStopsTheSpinner() {
		open();
		serve();
		menu().performIdentifierAction(R.id.refresh, 0);
		assertTrue(spinning());
		assertEquals(asList("EXPAND"), serve());
		assertFalse(spinning());

		menu().performIdentifierAction(R.id.refresh, 0);
		// The manager then finds no playlist to expand
		Audio204296_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(asList("EXPAND"), serve());
		assertEquals("ERROR_EXPANDING", managerSaid("ERROR"));
		assertFalse(spinning());
		// A failed expand keeps the rows already shown.
		assertEquals(4, rows().size());
	}

	@Test
	public void tapPlaysAndTrackInfoShowsTheRemoteTrack() throws Exception {
		open();
		serve();
		row(1).performClick();
		serve();
		assertEquals(AudioService.PlayerState.Playing, player.getState());
		assertEquals("Middle tone", text(screen.get().getWindow().getDecorView(), R.id.track_title));

		View info = trackInfo(3);
		assertEquals("Remote tone", text(info, R.id.title_text));
		assertEquals("Served from the local test server", text(info, R.id.description_text));
	}

	@Test
	public void streamWithABadPageIsNotAskedAgain() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		List<String> asked = new CopyOnWriteArrayList<>();
		server.createContext("/", x -> {
			asked.add(x.getRequestURI().getPath());
			x.sendResponseHeaders(200, 0);
			x.getResponseBody().write("<html>Welcome</html>".getBytes());
			x.close();
		});
		server.start();
		String[] live = {"http://127.0.0.1:" + server.getAddress().getPort() + "/live"};
		String[] title = {"Live"};
		// Writes a saved playlist with one stream track that points at the local server, so
		// opening the screen loads it instead of expanding.
		new Playlist.PlaylistStore(new Playlist.PlaylistBuilder("live", "Live").addTracks(live, title, title, new String[] {"stream"}).build())
			.save(app, "Audio204296_playlist.json");
		try {
			open();
			// The file already exists, so the screen loads and saves without asking for an expand.
			assertEquals(asList("LOAD", "SAVE"), serve());
			assertEquals("Live", text(trackInfo(0), R.id.title_text));
			assertEquals("Live", text(trackInfo(0), R.id.title_text));
			// Two info lookups caused a single fetch of the statistics page, and the stream path
			// itself was never fetched.
			assertEquals(asList("/7.html"), asked);
		}
		finally {
			// Stops the server even when an assertion fails, which frees its port.
			server.stop(0);
		}
	}
}
