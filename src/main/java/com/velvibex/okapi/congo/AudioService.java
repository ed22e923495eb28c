package com.velvibex.okapi.congo;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.IOException;

/**
 * The player service that the audio screens bind and hand their playlist to. They send it PLAY
 * (with TRACK_INDEX), PAUSE, STOP, NEXT and PREVIOUS, and their AudioServiceReceiver reads the
 * broadcasts it sends. Positions and durations are in milliseconds.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	public enum PlayerState {
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	private static final String ACTION = "com.velvibex.okapi.congo.audio.action.";
	private static final String BROADCAST = "com.velvibex.okapi.congo.broadcast.";
	private static final String EXTRA = "com.velvibex.okapi.congo.extra.";

	/** Where a newly prepared track starts while resume is enabled. */
	public int resumePosition;
	private boolean resumeEnabled = true;

	private final LocalBinder<AudioService> binder = new LocalBinder<AudioService>(this);
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private PlayerState state = PlayerState.Stopped;
	private int playerType;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null) ? intent.getAction() : null;

		if (getPlayAction().equals(action)) {
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
			play(intent.getIntExtra(EXTRA + "TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : -1));
		}
		else if (getPauseAction().equals(action)) {
			if (state == PlayerState.Playing) {
				player.pause();
				setState(PlayerState.Paused);
			}
		}
		else if (getStopAction().equals(action)) {
			stop();
		}
		else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.next(Playlist.TrackAdvanceReason.MANUAL)) {
				prepare();
			}
		}
		else if (getPreviousAction().equals(action)) {
			if (playlist != null && playlist.previous()) {
				prepare();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** The track last handed to the player, or null before the first. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlayerState getState() {
		return state;
	}

	public boolean hasTrack() {
		return state != PlayerState.Stopped;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	/** A live stream is playing. */
	public boolean isStreaming() {
		return isPlaying() && currentItem.type.isLiveStream();
	}

	/** The position in the current track, 0 when none is prepared. */
	public int getPosition() {
		return isPrepared() ? player.getCurrentPosition() : 0;
	}

	/** The length of the current track, -1 when none is prepared or the player does not know it. */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	public String getNowPlayingText() {
		return (currentItem != null && !TextUtils.isEmpty(currentItem.title)) ? currentItem.title : getString(R.string.no_track);
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** Moves within a playing or paused track; POSITION_CHANGED follows. */
	public void seekTo(int position) {
		if (isPrepared()) {
			player.seekTo(position);
		}
	}

	public void setResumeEnabled(boolean resumeEnabled) {
		this.resumeEnabled = resumeEnabled;
	}

	/** A paused current track carries on where it was; any other track is prepared from the start. */
	private void play(int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		if (state == PlayerState.Paused && playlist.isCurrentIndex(index) && AudioItem.areSame(playlist.getItem(index), currentItem)) {
			player.start();
			setState(PlayerState.Playing);
		}
		else {
			playlist.setCurrentIndex(index);
			prepare();
		}
	}

	/** Hands the playlist's current track to a new player: an asset (under the folder) or a URL. */
	private void prepare() {
		release();
		currentItem = playlist.getCurrentItem();
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		setState(PlayerState.Preparing);
		sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
		sendBroadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));

		try {
			if (currentItem.isAsset()) {
				String path = TextUtils.isEmpty(playlist.folder) ? currentItem.uri : playlist.folder + "/" + currentItem.uri;
				AssetFileDescriptor descriptor = getAssets().openFd(path);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				descriptor.close();
			}
			else {
				player.setDataSource(currentItem.uri);
			}
			player.prepareAsync();
		}
		catch (IOException e) {
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		if (resumeEnabled && resumePosition > 0) {
			mediaPlayer.seekTo(resumePosition);
		}
		mediaPlayer.start();
		setState(PlayerState.Playing);
	}

	/** At a track's end the playlist says what comes next, following its repeat and shuffle modes. */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (playlist != null && playlist.next(Playlist.TrackAdvanceReason.AUTOMATIC)) {
			prepare();
		}
		else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail();
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mediaPlayer) {
		sendBroadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getPosition()));
	}

	private void fail() {
		String message = getString(R.string.unable_to_play_track, getNowPlayingText());
		stop();
		sendBroadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	private void stop() {
		release();
		setState(PlayerState.Stopped);
	}

	private boolean isPrepared() {
		return state == PlayerState.Playing || state == PlayerState.Paused;
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/** The playlist keeps the state too, for the screens that save it. */
	private void setState(PlayerState state) {
		this.state = state;
		if (playlist != null) {
			playlist.playerState = state;
		}
		Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", state.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		sendBroadcast(intent);
	}
}
