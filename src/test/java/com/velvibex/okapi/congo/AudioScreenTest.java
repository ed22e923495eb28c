/*
 * Drives the launcher and the Audio204292 screen under Robolectric on a 640dp-high screen. One
 * AudioService instance is bound, and every media source reports 75 seconds. deliver hands started
 * intents to the player and returns the last one of any service, then advances the main looper by
 * a second so the screen sees the player's updates. Other helpers pick items from a row's
 * long-press menu, read shared text and wait for the track info task. liveInfo points the fourth
 * row at a local server that answers /7.html with a given page.
 */
package com.velvibex.okapi.congo;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The launcher and Audio204292, tried as a user would, with the player bound. Tracks last 1:15. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp")
public class AudioScreenTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService player;
	private Audio204292 screen;
	private RecyclerView list;
	private Menu menu;
	private HttpServer server;
	/**
	 * Counts requests for the statistics page, so a test can check that a bad page is fetched
	 * once.
	 */
	private int asked;

	@Before
	public void open() {
		// 75000 ms is the 1:15 the time display must show.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(75000, 0));
		player = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
		screen = Robolectric.setupActivity(Audio204292.class);
		list = screen.findViewById(R.id.recycler);
		menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	/** Hands what the screen sent the player to it, as Android would, and lets a second pass. */
	private Intent deliver() {
		Intent last = null;
		// Only AudioService intents are delivered; others, such as the ringtone service's, are
		// only returned, and null means nothing was started.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; last = i) {
			if (i.getComponent().getClassName().equals(AudioService.class.getName())) player.onStartCommand(i, 0, 1);
		}
		idle(1000);
		return last;
	}

	private void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private String show(int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	/** Waits for the track info lookup and shows its dialog. */
	private View info() throws Exception {
		ExpandTask<?, ?> task = screen.infoTask;
		// infoTask can be null when no lookup started; get() blocks until the background work ends
		// so that idling then shows the dialog.
		if (task != null) task.get();
		idle(0);
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	private View view(int id) {
		return screen.findViewById(id);
	}

	/** Long-presses a row and picks an item of its context menu. */
	private void rowMenu(int row, String title) {
		list.getChildAt(row).performLongClick();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			// Matches menu items by their title text and clicks every item whose title is equal.
			if (title.equals(items.getItemAtPosition(i).toString())) items.performItemClick(null, i, 0);
		}
		idle(0);
	}

	private String shared() {
		return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void launcherOpensScreensAboutAndUpReturns() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher intent must resolve to MainActivity.
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
		ListView rows = launcher.findViewById(android.R.id.list);
		assertEquals("Tones and Live", text(rows.getChildAt(0), android.R.id.text1));
		assertEquals("Tone Mix", text(rows.getChildAt(1), android.R.id.text1));
		// The first row opens Audio204292.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		assertEquals(Audio204292.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
		((Toolbar) launcher.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.about, 0);
		assertEquals(AndromoAboutActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

		assertEquals("Tones and Live", screen.getActionBar().getTitle());
		// Up starts MainActivity and finishes this screen.
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void tapPlaysTrackPauseBlinksNextAndPrevious() {
		// A 640dp height leaves room for all four rows as children at once.
		assertEquals(4, list.getChildCount());
		assertEquals("Half a second at 659 Hz", text(list.getChildAt(2), android.R.id.text2));
		list.getChildAt(1).performClick();
		// The tapped row's position reaches the player as the TRACK_INDEX extra.
		assertEquals(1, deliver().getIntExtra("com.velvibex.okapi.congo.extra.TRACK_INDEX", -1));
		assertEquals("Middle tone", show(R.id.track_title));
		assertEquals("1:15", show(R.id.time_total));
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		// Only the playing row is activated.
		assertTrue(list.getChildAt(1).isActivated());
		assertFalse(list.getChildAt(0).isActivated());

		view(R.id.pause).performClick();
		deliver();
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		int shown = view(R.id.time_current).getVisibility();
		// While paused, the current time blinks, so its visibility changes within 500 ms.
		idle(500);
		assertNotEquals(shown, view(R.id.time_current).getVisibility());

		view(R.id.next).performClick();
		// The next button sends the player the action it names as next.
		assertEquals(player.getNextAction(), deliver().getAction());
		assertEquals("High tone", show(R.id.track_title));
		view(R.id.prev).performClick();
		deliver();
		assertEquals("Middle tone", show(R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatToggleWithToastsAndMenuChecks() {
		view(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		List<String> toasts = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			view(R.id.indicator_repeat).performClick();
			toasts.add(ShadowToast.getTextOfLatestToast());
		}
		// Repeat cycles through single, all and off; the fourth click sets single again, which the
		// reopened screen checks.
		assertEquals(List.of("Repeating current song", "Repeating all songs", "Repeat is off"), toasts);
		view(R.id.indicator_repeat).performClick();

		// A new screen instance must show the modes set before: shuffle on and repeat single.
		screen = Robolectric.setupActivity(Audio204292.class);
		menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		view(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareNamesTheAppThenThePlayingTrackAndARow() {
		menu.performIdentifierAction(R.id.share, 0);
		// With nothing playing, the shared text names only the app.
		assertEquals("Listening to Congo", shared());
		list.getChildAt(3).performClick();
		deliver();
		menu.performIdentifierAction(R.id.share, 0);
		// While the stream plays, the app name is followed by the track title and its address.
		assertEquals("Listening to Congo Live http://127.0.0.1:8000/stream", shared());

		AudioItem live = (AudioItem) list.getAdapter().getItem(3);
		// Giving the row an artist and genre adds them in parentheses before the address.
		live.artist = "Ann";
		live.genre = "Rock";
		rowMenu(3, "Share");
		assertEquals("Listening to Congo Live (Ann, Rock) http://127.0.0.1:8000/stream", shared());
		rowMenu(0, "Share");
		// A row without artist, genre or address shares only its title.
		assertEquals("Listening to Low tone", shared());
	}

	@Test
	public void trackInfoOfAFileShowsItsTags() throws Exception {
		// Every asset descriptor maps to the key "asset", so the metadata added below is found for
		// the file.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ARTIST, "Tone Band");
		ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_YEAR, "2017");
		rowMenu(0, "Track info");
		View info = info();
		assertEquals("Low tone Tone Band 2017 Half a second at 440 Hz", text(info, R.id.title_text) + " "
			+ text(info, R.id.artist_text) + " " + text(info, R.id.year_text) + " " + text(info, R.id.description_text));
		// The file has no album tag, so the album heading is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
	}

	/** Serves page as the live stream's /7.html on 127.0.0.1 and asks for its track info. */
	private View liveInfo(String page) throws Exception {
		// The server starts once per test, and later calls keep serving the page from the first
		// call.
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/7.html", x -> {
				asked++;
				byte[] body = page.getBytes("UTF-8");
				x.sendResponseHeaders(200, body.length);
				x.getResponseBody().write(body);
				x.close();
			});
			server.start();
			((AudioItem) list.getAdapter().getItem(3)).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
		}
		rowMenu(3, "Track info");
		return info();
	}

	@After
	public void stop() {
		if (server != null) server.stop(0);
	}

	@Test
	public void trackInfoOfTheLiveStreamShowsItsStatistics() throws Exception {
		// The values fill TrackMetadata in constructor order: 12 current listeners, status 1, 40
		// peak, 100 max, 9 unique, 128 kbit/s, then the song title.
		View info = liveInfo("<html><body>12,1,40,100,9,128,Band - Song</body></html>");
		String eol = System.lineSeparator();
		// The title is the stream's name, a blank line, then the song from the page.
		assertEquals("Congo Live" + eol + eol + "Band - Song", text(info, R.id.title_text));
		assertEquals(String.join(eol, "Online", "Listeners: 12 (9 unique)", "Peak listeners: 40", "Max listeners: 100",
			"Bitrate: 128 kbit/s"), text(info, R.id.shoutcast_text));
	}

	@Test
	public void badStatisticsPageIsNotAskedAgain() throws Exception {
		for (int i = 0; i < 2; i++) {
			View info = liveInfo("<html><body>Welcome</body></html>");
			// A page without statistics shows only the stream's name and hides the statistics
			// text.
			assertEquals("Congo Live", text(info, R.id.title_text));
			assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		}
		// Two lookups made one request, so the failed page is not fetched again.
		assertEquals(1, asked);
	}

	@Test
	public void setAsRingtoneThroughThePromptsAndNotTheLiveStream() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager ops = app.getSystemService(AppOpsManager.class);
		// Writing settings is denied at first, so the screen must prompt before it goes on.
		shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		rowMenu(2, "Set as ringtone");
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Setting the sound needs permission to change system settings.", shadowOf(prompt).getMessage());
		// Accepting the prompt opens the system screen for changing settings.
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Coming back with write settings allowed makes the screen ask for storage permission with
		// request code 1.
		shadowOf(screen).receiveResult(settings, 0, null);
		assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A grant result of 0 is PERMISSION_GRANTED, so the screen goes on and starts the ringtone
		// service.
		screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { 0 });
		Intent set = deliver();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		AudioItem item = set.getParcelableExtra("com.velvibex.okapi.congo.SetRingtoneService.AUDIO_ITEM");
		// The service receives the third row's item and the type the menu choice maps to.
		assertEquals("audio/tone_e.wav 1", item.uri + " " + set.getIntExtra("com.velvibex.okapi.congo.SetRingtoneService.RINGTONE_TYPE", 0));

		rowMenu(3, "Set as alarm sound");
		assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
		// For the stream, only the toast appears and no service is started.
		assertNull(deliver());
	}

	@Test
	public void goToCurrentTrack() {
		menu.performIdentifierAction(R.id.goto_current_track, 0);
		// With no track playing, the menu item shows a toast and goes nowhere.
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}
}
