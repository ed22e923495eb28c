/*
 * Checks AudioService by calling onStartCommand directly and advancing the paused main looper's
 * clock, so ShadowMediaPlayer's preparation, completion and error events fire at exact offsets.
 * Outcomes are read from the service's getters and from the broadcasts the shadow application
 * recorded, filtered in sent(). Tests that change the playlist after bind() rely on the service
 * keeping this same object.
 */
package com.velvibex.okapi.congo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Drives AudioService as the screens do: bound, given a playlist, sent intents. Tracks last 500 ms. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String EXTRA = "com.velvibex.okapi.congo.extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void bind() {
		// Every data source reports a 500 ms length and no preparation delay, so idle(0) after a
		// play finishes preparing and idle(500) runs a track to its end.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		Intent start = new Intent("com.velvibex.okapi.congo.audio.action.START", null, app, AudioService.class);
		// The binder holds the service instance, so tests call it directly instead of through a
		// ServiceConnection.
		LocalBinder<?> binder = (LocalBinder<?>) Robolectric.buildService(AudioService.class).create().get().onBind(start);
		service = (AudioService) binder.serviceReference.get();
		playlist = new Playlist.PlaylistBuilder("tones", "Tones").addTracks(new String[] {"tone_a.wav", "tone_c.wav", "tone_e.wav"},
			new String[] {"Low", "Middle", "High"}, new String[] {"", "", ""}, new String[] {"file", "file", "file"}).build();
		playlist.folder = "audio";
		service.setPlaylist(playlist);
	}

	private void send(String action, int index) {
		// Actions that ignore the track index still get 0; the trailing idle(0) runs posted
		// callbacks so preparation and its broadcasts finish before the caller asserts.
		service.onStartCommand(new Intent(action, null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", index), 0, 1);
		idle(0);
	}

	private void idle(long millis) {
		// Advances the looper clock by millis and runs whatever falls due, such as a track ending.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The extra of each broadcast of this kind, oldest first. */
	private List<Object> sent(String broadcast, String extra) {
		List<Object> values = new ArrayList<Object>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (("com.velvibex.okapi.congo.broadcast." + broadcast).equals(intent.getAction())) {
				values.add(intent.getExtras().get(EXTRA + extra));
			}
		}
		return values;
	}

	@Test
	public void playsTrack() {
		send(service.getPlayAction(), 1);
		idle(200);
		assertEquals(Arrays.asList("Preparing", "Playing"), sent("STATE_CHANGED", "STATE"));
		assertEquals(Arrays.asList("Middle"), sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
		assertEquals("Middle", service.getNowPlayingText());
		assertEquals(200, service.getPosition());
		assertEquals(500, service.getDuration());
	}

	@Test
	public void pauseResumesAndStopRewinds() {
		send(service.getPlayAction(), 0);
		idle(200);
		send(service.getPauseAction(), 0);
		// The 100 ms spent paused must not move the position, so resuming reports 200 again.
		idle(100);
		send(service.getPlayAction(), 0);
		assertEquals(AudioService.PlayerState.Playing, service.getState());
		assertEquals(200, service.getPosition());
		send(service.getStopAction(), 0);
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), sent("STATE_CHANGED", "STATE"));
		assertEquals(0, service.getPosition());
	}

	@Test
	public void skipsAndRepeats() {
		send(service.getPlayAction(), 1);
		send(service.getNextAction(), 0);
		assertEquals("High", service.getNowPlayingText());
		send(service.getPreviousAction(), 0);
		assertEquals("Middle", service.getNowPlayingText());
		send(service.getPlayAction(), 2);
		// Index 2 is the last track; with repeat off, its completion at 500 ms stops playback
		// instead of moving on.
		idle(500);
		assertEquals(AudioService.PlayerState.Stopped, service.getState());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 2);
		// Under ALL_TRACKS the last track's completion wraps to index 0, Low.
		idle(500);
		assertEquals("Low", service.getNowPlayingText());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		shadowOf(app).clearBroadcastIntents();
		// Under ONE_TRACK, Low finishing restarts Low, giving one fresh Preparing and Playing pair
		// in the cleared broadcast list.
		idle(500);
		assertEquals(Arrays.asList("Preparing", "Playing"), sent("STATE_CHANGED", "STATE"));
		assertEquals("Low", service.getNowPlayingText());
	}

	@Test
	public void shuffleFollowsPlaylistOrder() {
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// The expected order comes from stepping this same shuffled playlist by hand, so the
		// assertion holds only if the service's automatic advances follow the shuffle order, not
		// track numbers.
		playlist.setCurrentIndex(0);
		playlist.shuffle();
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < 3; i++) {
			playlist.next(Playlist.TrackAdvanceReason.MANUAL);
			order.add(playlist.getCurrentIndex());
		}
		List<Integer> played = new ArrayList<Integer>();
		send(service.getPlayAction(), 0);
		for (int i = 0; i < 3; i++) {
			idle(500);
			played.add(playlist.indexOf(service.getCurrentItem()));
		}
		assertEquals(order, played);
	}

	@Test
	public void seekMovesPosition() {
		send(service.getPlayAction(), 0);
		service.seekTo(300);
		idle(0);
		assertEquals(300, service.getPosition());
		assertEquals(Arrays.asList(300), sent("POSITION_CHANGED", "SEEK_POSITION"));
	}

	@Test
	public void failingSourceStops() {
		// Tracks are not found in this folder, so the source fails; the error names the title Low
		// and the state is Stopped with no clock advance.
		playlist.folder = "missing";
		send(service.getPlayAction(), 0);
		assertEquals(Arrays.asList("Unable to play Low"), sent("ERROR", "ERROR_MESSAGE"));
		assertEquals(AudioService.PlayerState.Stopped, service.getState());
	}

	@Test
	public void streamStopsOnPlayerError() {
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(-1, 0);
		// The fake stream has duration -1 and reports a server-died error 1000 ms after it starts,
		// which idle(1000) reaches.
		info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		ShadowMediaPlayer.setMediaInfoProvider(source -> info);
		service.setPlaylist(new Playlist.PlaylistBuilder(app).fromResources(app, R.array.Audio204292_track_files,
			R.array.Audio204292_track_titles, R.array.Audio204292_track_descriptions, R.array.Audio204292_track_types).build());
		send(service.getPlayAction(), 3);
		assertTrue(service.isStreaming());
		idle(1000);
		assertEquals(Arrays.asList("Unable to play Congo Live"), sent("ERROR", "ERROR_MESSAGE"));
		assertTrue(service.isStopped());
	}
}
