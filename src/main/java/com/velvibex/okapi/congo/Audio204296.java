package com.velvibex.okapi.congo;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio204296 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	/* Private constants */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

	/* Context menu groups (also used as permission request codes) */
	/**
	 * Values 1 to 3 double as permission request codes and must stay distinct from codes handled
	 * by super in onRequestPermissionsResult.
	 */
	private static final int MENU_ITEM_GROUP_SET_RINGTONE = 1;
	private static final int MENU_ITEM_GROUP_SET_NOTIFICATION = 2;
	private static final int MENU_ITEM_GROUP_SET_ALARM = 3;
	private static final int MENU_ITEM_GROUP_SHARE = 4;
	private static final int MENU_ITEM_GROUP_VIEW_TRACK_INFO = 6;
	private static final int MENU_ITEM_GROUP_CACHE_ADD = 11;
	private static final int MENU_ITEM_GROUP_CACHE_QUEUE = 12;
	private static final int MENU_ITEM_GROUP_CACHE_CANCEL = 13;
	private static final int MENU_ITEM_GROUP_PLAY_NOW = 14;
	private static final int MENU_ITEM_GROUP_SELECT = 15;
	private static final int MENU_ITEM_GROUP_PAUSE = 16;
	private static final int MENU_ITEM_GROUP_STOP = 17;
	private static final int MENU_ITEM_GROUP_REWIND = 18;
	private static final int MENU_ITEM_GROUP_CACHE_DELETE = 19;

	/* Dialog ids */
	/**
	 * These ids are for showDialog and share a switch in onCreateDialog and onPrepareDialog, so
	 * they must differ from each other.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/* Ringtone types passed to SetRingtoneService */
	/**
	 * Only these three values are accepted by ringtoneTypeName.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;

	/* App preferences keys */
	private static final String APP_PREFS_TAG = "com.velvibex.okapi.congo.AudioActivity";
	/**
	 * Modes are stored as enum name() and read back with valueOf, so the constant names must stay
	 * stable.
	 */
	private static final String APP_PREFS_REPEAT_MODE = "REPEAT_MODE";
	private static final String APP_PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	int accentColor = -1;

	// Use these in onRequestPermissionsResult to decide what to do next
	/**
	 * Both at -1 means nothing is pending. Between a permission prompt and its callback they hold
	 * the menu group and the track index.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestValue = -1;

	/* General */
	private PlaylistManagerReceiver playlistReceiver;
	private Playlist playlist;
	private boolean playlistExpandable;
	private boolean needRefreshAction;

	/* Audio player */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * serviceBinding is set before bindService, so onStart does not bind twice while a connection
	 * is pending. onStop unbinds and clears both flags.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;

	private CacheCleanupTask cacheTask;
	private AudioCache audioCache;


	private PlaybackMode playbackMode = PlaybackMode.STREAM;

	/* Private fields */
	private Toast toast = null;
	/**
	 * 0xDFFFFFFF is white with alpha 0xDF, which is 223 of 255, about 87%. applyTheme replaces
	 * both tints.
	 */
	private int defaultTint = 0xDFFFFFFF;
	private int mutedTint = 0xDFFFFFFF;
	private int controlsBackgroundColor;
	private final Handler handler = new Handler();
	private int rotation = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh animation is requested before the menu item exists; it is saved across
	 * recreation.
	 */
	private boolean startProgressWhenReady;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private boolean allowRingtone = true;
	private boolean allowNotification = true;
	private boolean allowAlarm = true;
	private boolean allowShare = true;
	private boolean allowShareAction = true;

	// Blink timer for current-play indicator
    private boolean blinkOn = false;
    /**
     * Each tick sets the visibility from blinkOn and then flips it, so the time alternates between
     * shown and hidden. Ticks are skipped while currentTimeView is unresolved. Every stop path
     * sets the view VISIBLE, because stopping may leave it hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
    });


	private String statusText;

	// Track info
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	AudioItem pendingTrack;
	ExpandTask trackInfoTask;
	boolean showingTrackInfo;
	volatile String lastBadUrl;

	/* Audio player */
	public class AudioServiceReceiver extends BroadcastReceiver {
		// Receiver of event notifications from AudioService
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are applied only while the service plays this playlist; otherwise this
			// screen is left alone.
			if (isPlayingCurrentPlaylist()) {
				if ("com.velvibex.okapi.congo.broadcast.STATE_CHANGED".equals(action)) {
					String stateText = intent.getStringExtra("com.velvibex.okapi.congo.extra.STATE");

					// valueOf throws if the STATE extra is missing or is not a PlayerState name.
					AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);

					switch (state) {
					case Stopped:
						// onStop nulls seekBar, so it is looked up again here.
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						// Update the buttons
						updatePlayPauseButtons(false);

						// Stop blinking, show solid current time
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked only when it is not already the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						// Stop blinking, show solid current time
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Playing:
						updateSeekBar();

						// Show pause button and hide play button
						updatePlayPauseButtons(true);

						// Stop blinking, show solid current time
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						// Show play button and hide pause button
						updatePlayPauseButtons(false);

						// Blink the current time while paused
						if (blinker != null) {
							blinker.start();
						}
						break;

					default:
						break;
					}

					// The list is redrawn after every state change, so the rows reflect the new
					// state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.velvibex.okapi.congo.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position uses the same scale as the bar's max from getDuration.
						int position = intent.getIntExtra("com.velvibex.okapi.congo.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				}
				else if ("com.velvibex.okapi.congo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.velvibex.okapi.congo.extra.NOW_PLAYING_TEXT");

					// A null or empty text shows no_track instead.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					}
					else {
						// Blank the title if audio service is stopped and status text
						// holds something other than the "no track" text.
						if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
					setTrackTitle(nowPlayingText);
				}
				else if ("com.velvibex.okapi.congo.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.velvibex.okapi.congo.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.velvibex.okapi.congo.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		// Receiver of event notifications from SetRingtoneService
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.velvibex.okapi.congo.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.velvibex.okapi.congo.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		// Receiver of event notifications from AudioCacheService
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Defines callbacks for service binding, passed to bindService()
	private ServiceConnection playerConnection = new ServiceConnection() {

		// Runs on every bind. When the service already holds a populated playlist that matches
		// ours, the activity adopts the service's object, so later shuffle and repeat changes act
		// on the instance the service plays from. A populated service playlist that does not match
		// is left alone. When the service has no tracks, our playlist is installed. In both
		// installing cases the resume position is reset and resume is disabled.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to the service, cast the IBinder and get the service instance
			LocalBinder binder = (LocalBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			updateSeekBar();
			if (audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// Try to pass service directly the expanded audio list, to save time
			if (playlist != null && audioService != null) {
				// See what playlist service is using
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Service is using a populated playlist, so check
					// whether it matches ours
					if (playlist.matches(servicePlaylist)) {
						// Playlist matches, so use it to stay in sync
						// with [possibly changing] repeat/shuffle settings
						playlist = servicePlaylist;

						audioService.resumePosition = 0;
						audioService.setResumeEnabled(false);

						// Notify RecyclerView's adapter
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// We have a populated playlist but service has not been configured
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setResumeEnabled(false);
				}

				// A pending refresh starts the first track only once both the playlist and the
				// service exist. refreshList does the same if the list arrives after the bind.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}

			// In case service was already running initially when
			// activity was initialized, update shuffle indicator
			Playlist.ShuffleMode shuffleMode = loadShuffleMode();
			updateShuffleIndicator(shuffleMode);

			// In case service was already running initially when
			// activity was initialized, update repeat indicator
			Playlist.RepeatMode repeatMode = loadRepeatMode();
			updateRepeatIndicator(repeatMode);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	// Defines callbacks for cache service binding, passed to bindService()
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to the service, cast the IBinder and get the service instance
			LocalBinder binder = (LocalBinder) service;
			// The cache file name is fixed for this activity, and the state is reloaded on every
			// connect.
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			// Load the cache state for this activity
			cacheService.loadCache("Audio204296_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			audioCache = null;
		}
	};

	/**
	 * Polls the service once a second while it reports playing, by reposting itself. It stops on
	 * pause or stop, and once onStop has nulled seekBar. A position of -1 shows 0:00, and the bar
	 * clamps the negative progress to its minimum.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				// Update progress display
				if (seekBar != null) {
					int seekPos = audioService.getPosition();

					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					}
					else {
						seekBar.setProgress(seekPos);
						setCurrentTime("0:00");
					}

					// If player is still running, keep updating
					if (audioService.isPlaying()) {
						// Schedule next update
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;

					// Start playing tracks from this playlist
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.velvibex.okapi.congo.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.velvibex.okapi.congo.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					// Pause the playback
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					// Stop the playback
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					// Skip to previous track
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					// Skip to next track
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.TrackAdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// The toggle reads the mode from preferences, the same source the indicator and
				// menu use.
				if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycle repeat modes
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public void onTrackContextMenu(ContextMenu menu, int position) {
		// This occurs when user requests a context menu on a RecyclerView item.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);

			// Add context menu items
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(MENU_ITEM_GROUP_VIEW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (allowRingtone && hasCellularRadio()) {
				menu.add(MENU_ITEM_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (allowNotification) {
				menu.add(MENU_ITEM_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (allowAlarm) {
				menu.add(MENU_ITEM_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (allowShare) {
				menu.add(MENU_ITEM_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onTrackClick(int position) {
		// This occurs when the user clicks on the RecyclerView item row.
		if (position >= 0) {
			playTrack(position);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// This occurs when the user clicks on one of the context menu items.
		boolean handled = false;
		int index = item.getItemId();

		if (index != -1) {
			switch(item.getGroupId()) {
			case MENU_ITEM_GROUP_SET_RINGTONE:
				if (allowRingtone) {
					// Set ringtone if settings may be written, otherwise ask for that permission first
					if (canWriteSettings()) {
						requestStoragePermission(MENU_ITEM_GROUP_SET_RINGTONE, index);
					}
					else {
						requestWriteSettingsPermission(MENU_ITEM_GROUP_SET_RINGTONE, index);
					}
				}
				break;

			case MENU_ITEM_GROUP_SET_NOTIFICATION:
				if (allowNotification) {
					// Set notification sound if settings may be written, otherwise ask for that permission first
					if (canWriteSettings()) {
						requestStoragePermission(MENU_ITEM_GROUP_SET_NOTIFICATION, index);
					}
					else {
						requestWriteSettingsPermission(MENU_ITEM_GROUP_SET_NOTIFICATION, index);
					}
				}
				break;

			case MENU_ITEM_GROUP_SET_ALARM:
				if (allowAlarm) {
					// Set alarm sound if settings may be written, otherwise ask for that permission first
					if (canWriteSettings()) {
						requestStoragePermission(MENU_ITEM_GROUP_SET_ALARM, index);
					}
					else {
						requestWriteSettingsPermission(MENU_ITEM_GROUP_SET_ALARM, index);
					}
				}
				break;

			case MENU_ITEM_GROUP_SHARE: {
					if (allowShare) {
						// Share track
						Intent intent = null;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);

							if (audioItem != null) {
								String title = buildTrackLabel(audioItem);

								if (title.length() == 0) {
									title = getString(R.string.listening_to, Utils.getAppName(this, accentColor));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, title);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						// Now send the intent
						if (intent != null) {
							startActivity(intent);
						}
					}
				}
				break;

			case MENU_ITEM_GROUP_VIEW_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null) {
						// pendingTrack must be set before showDialog, because onPrepareDialog
						// reads it to choose where track info comes from.
						pendingTrack = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			case MENU_ITEM_GROUP_CACHE_ADD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// Add the item to cache
						if (cacheService != null) {
							// The third argument mirrors the AUTOPLAY extra sent when the cache
							// service is not bound: true here, false for a queue request.
							cacheService.download(audioItem.uri, false, true);
						}
						else {
							Intent intent = new Intent("com.velvibex.okapi.congo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.velvibex.okapi.congo.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.velvibex.okapi.congo.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;

			case MENU_ITEM_GROUP_CACHE_QUEUE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// Add the item to the cache
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, false);
						}
						else {
							Intent intent = new Intent("com.velvibex.okapi.congo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.velvibex.okapi.congo.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.velvibex.okapi.congo.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case MENU_ITEM_GROUP_CACHE_CANCEL:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			// Rewind resets the stored resume position to 0 and leaves the cached file alone
			// (CACHE_DELETE removes that). When the item is the service's current track on this
			// playlist, the service is also rewound.
			case MENU_ITEM_GROUP_REWIND:
				if (audioService != null && playlist != null) {
					boolean changed;

					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						// Rewind the track being controlled by the service
						audioService.resumePosition = 0;
						audioService.setResumeEnabled(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setPosition(playlist.getUri(index), 0);
						}
						changed = true;
					}
					else if (cacheService != null) {
						cacheService.setPosition(playlist.getUri(index), 0);
						changed = true;
					}
					else {
						changed = false;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case MENU_ITEM_GROUP_CACHE_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null) {
						// Delete the item from the cache
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
						}
						else {
							Intent intent = new Intent("com.velvibex.okapi.congo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.velvibex.okapi.congo.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			// Play now and select both start the chosen track.
			case MENU_ITEM_GROUP_PLAY_NOW:
				playTrack(index);
				break;

			case MENU_ITEM_GROUP_SELECT:
				playTrack(index);
				break;

			// Pause and stop act only on the service's current track of this playlist, and the
			// resume position is reset first.
			case MENU_ITEM_GROUP_PAUSE:
				if (audioService != null && playlist != null) {
					// See if track is currently playing
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.resumePosition = 0;
						audioService.setResumeEnabled(false);
						// Pause the current track
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case MENU_ITEM_GROUP_STOP:
				if (audioService != null && playlist != null) {
					// See if track is currently playing
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.resumePosition = 0;
						audioService.setResumeEnabled(false);
						// Stop the current track
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}

			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)  {
		// Check the UI shuffle menu items to match current shuffle mode
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				// Check the appropriate menu item

				int id = R.id.shuffle_mode_on;

				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				}
				MenuItem checkMenuItem = shuffleSubMenu.findItem(id);

				if (checkMenuItem != null) {
					checkMenuItem.setChecked(true);
				}
			}
		}

		// Check the UI repeat menu items to match current repeat mode
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null){
				// Check the appropriate menu item
				int id;
				Playlist.RepeatMode repeatMode = loadRepeatMode();

				switch(repeatMode) {
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case OFF:
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				MenuItem checkMenuItem = repeatSubMenu.findItem(id);

				if (checkMenuItem != null) {
					checkMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the toolbar title
		setToolbarTitle(R.string.Audio204296_activity_title);

		// Initialize music controls for this activity
		ViewStub viewStub = findViewById(R.id.music_controls);
		// The buttons looked up below live in the music_controls layout, so the stub is inflated
		// first. With NO_ID the inflated root keeps its own id instead of taking the stub's.
		if (viewStub != null) {
			// Hook it up to the layout to be used
			viewStub.setLayoutResource(R.layout.music_controls);

			// Specify the id of the layout to be inflated
			viewStub.setInflatedId(ViewStub.NO_ID);

			// Try to inflate the view stub layout
			View inflatedView = viewStub.inflate();

			// Hide the stub if nothing was inflated
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Find widgets that respond to music controls
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the colour as not yet resolved.
		if (accentColor == -1) {
			accentColor = Utils.getAccentColor(this);
		}

		boolean showTrackInfo = false;
		boolean waitingForTrackInfo = false;

		// Restore track info state
		if (savedInstanceState != null) {
			// Track info state is restored first because showTrackInfo and waitingForTrackInfo
			// decide the playlist age limit below.
			showTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");

			waitingForTrackInfo = pendingTrack != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			// Restore these settings regardless of showing track info
			if (statusText != null) {
				// Set the title for current song
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Records whether the first track should be played once the playlist and service are ready
		refreshPending = false;

		// See if the Audio204296_PlaylistManager is currently loading or expanding the Playlist
		if (!Audio204296_PlaylistManager.isLoadingOrExpanding(this)) {
			// See if playlist is considered expandable by inspecting XML arrays
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio204296_track_types, R.array.Audio204296_track_files);

			// If playlist is considered expandable, then load the saved playlist; otherwise, build it
			// directly from the resource arrays.
			if (playlistExpandable) {
				// Flag refresh action to show in toolbar
				needRefreshAction = true;

				// Accept a saved playlist up to one day old, unless track info is being shown (then
				// any age)
				long maxAge = (showTrackInfo || waitingForTrackInfo) ? 0L : 24 * 60 * 60 * 1000L; // milliseconds
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, the same limit onRestart uses.
				loadPlaylist(maxAge);
			}
			else {
				// Build the Playlist object from the resource arrays and save it as member variable
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

				// Must equal the id used in expandPlaylist.
				builder.id = "Audio204296/playlist_680014_580972_204296";
				builder.fromResources(this, R.array.Audio204296_track_files, R.array.Audio204296_track_titles, R.array.Audio204296_track_descriptions, R.array.Audio204296_track_types);
				builder.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
				builder.shuffleMode = loadShuffleMode();
				builder.repeatMode = loadRepeatMode();
				builder.reference = getClass().getName();
				playlist = builder.build();

				// Hand-off the playlist to the adapter to populate the list
				refreshList();
			}
		}
		else {
			if (savedInstanceState == null) {
				// Use embedded track types to determine whether
				// playlist should be considered an expandable playlist.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio204296_track_types, R.array.Audio204296_track_files);

				// Flag refresh action to show in toolbar
				needRefreshAction = playlistExpandable;
			}

			// If currently expanding, then indicate progress.
			if (Audio204296_PlaylistManager.isExpanding(this)) {
				// Before the options menu exists, this only sets startProgressWhenReady.
				startRefreshAnimation();
			}
		}

		// Make volume controls be music stream controls so they default correctly
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show ad in content area if it's available
		AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember current screen rotation
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Start out with the default app theme colors
		applyTheme(-1);
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		// Receiver of event notifications from the playlist manager
		@Override
		public void onReceive(Context context, Intent intent) {
			// LOADED and EXPANDED both adopt the manager's current playlist, reapply the modes
			// from preferences, sync the service and redraw. NOT_LOADED falls back to expanding.
			String action = intent.getAction();

			// **********PLAYLIST_LOADED**********
			if ("com.velvibex.okapi.congo.Audio204296.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// See whether the service is using our playlist (or none)
				boolean sameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				// Get the saved playback modes from preferences
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				// Obtain the playlist from the Audio204296_PlaylistManager
				Playlist loadedPlaylist = Audio204296_PlaylistManager.getCurrentPlaylist();

				// sameList above was worked out against the playlist held before this broadcast,
				// and a null service playlist also counts as ours. It has to be computed before
				// playlist is replaced here, or it would compare the service against the new list.
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					// Apply the playback modes from preferences
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updatePlaylistService(playlist);
					refreshList();

					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					// Only the LOADED path writes the playlist back. Expansion asks the manager to
					// save through SAVE_AFTER_EXPANDING.
					savePlaylist();

					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					updateSeekBar();

					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
						// Blink the current time while paused
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}

			// **********PLAYLIST_NOT_LOADED**********
			else if ("com.velvibex.okapi.congo.Audio204296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist
				expandPlaylist();
			}

			// **********PLAYLIST_EXPANDED**********
			else if ("com.velvibex.okapi.congo.Audio204296.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// See whether the service is using our playlist (or none)
				boolean sameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				// Get the saved playback modes from preferences
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				// Obtain the playlist from the Audio204296_PlaylistManager
				Playlist expandedPlaylist = Audio204296_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;

					// Apply the playback modes from preferences
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updatePlaylistService(playlist);
					refreshList();

					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				// Turn off the progress indicator
				stopRefreshAnimation();
			}

			// **********PLAYLIST_SAVED**********
			else if ("com.velvibex.okapi.congo.Audio204296.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}

			// **********ERROR**********
			else if ("com.velvibex.okapi.congo.Audio204296.PlaylistManager.broadcast.ERROR".equals(action)) {
				String extraData = intent.getStringExtra("com.velvibex.okapi.congo.PlaylistManager.extra.STATUS");
				if (extraData != null) {
					// valueOf throws IllegalArgumentException if the STATUS extra is not a
					// PlaylistStatus name. Only ERROR_EXPANDING changes anything here.
					PlaylistStatus statusType = PlaylistStatus.valueOf(extraData);
					switch(statusType) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Hands a newly loaded or expanded playlist to the service while keeping its place. If the
	 * service has no playlist, the new one is installed as it is. If the service's playlist
	 * neither isSame as the local one nor matches the new one, the method returns without touching
	 * the service, so playback of another list carries on. If it is another object that matches
	 * the new one, the current track is carried over. In both remaining cases the service's player
	 * state is copied onto the new playlist. The new playlist is then installed with a zero resume
	 * position.
	 */
	private void updatePlaylistService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();

			if (oldPlaylist != null) {
				Playlist.sync();

				if (!oldPlaylist.isSame(playlist)) {
					if (!oldPlaylist.matches(newPlaylist)) {
						return;
					}

					// Carry the service's current track over to the new playlist
					int trackIndex = oldPlaylist.getCurrentIndex();

					// The old index is trusted only while it still points at the item the service
					// reports as current. Otherwise the item is looked up in the new playlist,
					// first as an item and then by URI. For example, an old index of 3 whose item
					// now sits at 5 in the new list gives 5. An index that stays -1 leaves the new
					// playlist's own current index unchanged.
					if (trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * The file name must match savePlaylist and expandPlaylist. The answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Ask the playlist manager to load the playlist
		Intent intent = new Intent("com.velvibex.okapi.congo.Audio204296.PlaylistManager.action.LOAD", null, this, Audio204296_PlaylistManager.class);
		intent.putExtra("com.velvibex.okapi.congo.PlaylistManager.extra.FILENAME", "Audio204296_playlist.json");
		intent.putExtra("com.velvibex.okapi.congo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Seeds the manager's static current playlist with an empty playlist that carries the id,
	 * modes and reference. The four resource array ids are then passed for the manager to fill it.
	 * Completion arrives as PLAYLIST_EXPANDED, or as an ERROR with ERROR_EXPANDING; both stop the
	 * animation started here.
	 */
	private void expandPlaylist() {
		// Ask the playlist manager to expand the playlist
		Intent intent = new Intent("com.velvibex.okapi.congo.Audio204296.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio204296_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// Must equal the id used when building from resources in onCreate.
		builder.id = "Audio204296/playlist_680014_580972_204296";
		builder.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.reference = getClass().getName();
		Audio204296_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.velvibex.okapi.congo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio204296_track_files);
		intent.putExtra("com.velvibex.okapi.congo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio204296_track_titles);
		intent.putExtra("com.velvibex.okapi.congo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio204296_track_descriptions);
		intent.putExtra("com.velvibex.okapi.congo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio204296_track_types);
		intent.putExtra("com.velvibex.okapi.congo.PlaylistManager.extra.FILENAME", "Audio204296_playlist.json");
		intent.putExtra("com.velvibex.okapi.congo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Builds the share text for a track, wrapped in the listening_to string. With a title,
	 * any metadata present is appended in brackets. For example, title "Song" with artist "A" and
	 * year "1999" gives "Song (A, 1999)", and album "B" alone gives "Song (B)". Without a title
	 * the URI is used, and no metadata or URL is added. A null item, or one with neither title nor
	 * URI, gives an empty string, so callers fall back to the app name.
	 */
	private String buildTrackLabel(AudioItem audioItem) {
		String title = "";

		if (audioItem != null) {
			if (audioItem.title == null || audioItem.title.length() <= 0) {
				if (audioItem.uri != null && audioItem.uri.length() > 0) {
					// No title, so use the URL
					title = audioItem.uri;
				}
			}
			else {
				title = audioItem.title;

				// See if we have optional meta-data to append
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);

				if (haveArtist || haveAlbum || haveYear) {
					String metaTitle = title + " (";

					if (haveArtist) {
						metaTitle += artist;

						if (haveAlbum) {
							metaTitle += ", " + album;
						}
						if (haveYear) {
							metaTitle += ", " + year;
						}
					}
					else if (haveAlbum) {
						metaTitle += album;

						if (haveYear) {
							metaTitle += ", " + year;
						}
					}
					else {
						metaTitle += year;
					}

					metaTitle += ")";
					title = metaTitle;
				}
				// The URL follows after a single space, and only for titled items whose
				// hasShareableUrl is true.
				if (audioItem.hasShareableUrl()) {
					// Append the URL
					title += (title.length() > 0 ? " " : "") + audioItem.uri;
				}
			}
		}

		return title.length() > 0 ? getString(R.string.listening_to, title) : title;
	}

	/**
	 * Reached when settings cannot be written yet. The tone type and track index are parked in
	 * pendingRequestCode and pendingRequestValue. This lets onActivityResult carry on with
	 * requestStoragePermission after the user returns from the system settings screen. Declining
	 * or cancelling clears both to -1.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		// Settings cannot be written yet, so ask the user to grant the
		// Write Settings permission before setting the tone.
		pendingRequestCode = requestCode;
		pendingRequestValue = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
						// Yes - open the system settings screen to grant permission
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.velvibex.okapi.congo"));
						startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
					}
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					// No - deny permission
					pendingRequestCode = -1;
					pendingRequestValue = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// No - deny permission
				pendingRequestCode = -1;
				pendingRequestValue = -1;
			}
		});
	}

	/**
	 * -1 takes the foreground colour of the toolbar theme, and leaves the tint unchanged if that
	 * theme attribute is missing; any other value is used directly. Play, pause, prev, next and
	 * the time texts take defaultTint. Shuffle and repeat take mutedTint, the theme's secondary
	 * colour with defaultTint as fallback. The indicators switch to defaultTint when their mode is
	 * on.
	 */
	protected void applyTheme(int swatchColor) {
		if (swatchColor == -1) {
			// Find default color for theme
			int theme = ThemeUtils.getStyleAttr(this, R.attr.toolbar_theme);

			if (theme != 0) {
				defaultTint = ThemeUtils.getContrastColor(ThemeUtils.getStyleColor(this, theme));
			}
		}
		else {
			defaultTint = swatchColor;
		}

		// Set colors in built-in activity widgets
		mutedTint = defaultTint;
		int theme = ThemeUtils.getStyleAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			mutedTint = ThemeUtils.getMutedColor(ThemeUtils.getStyleColor(this, theme), defaultTint);
		}

		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(defaultTint);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(defaultTint);
		}
		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(mutedTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(mutedTint, PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(defaultTint);
		}
	}

	/**
	 * A single Toast is reused, so quick toggles replace the shown text instead of queuing. Null
	 * or empty messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * SHUFFLE keeps the current icon and only switches to defaultTint. Any other mode restores the
	 * shuffle icon with mutedTint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			switch(shuffleMode) {
			case SHUFFLE:
				shuffleIndicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(mutedTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(mutedTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK and ALL_TRACKS take defaultTint with their own icons. OFF and any other mode take
	 * mutedTint, as applyTheme sets initially.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = findViewById(R.id.indicator_repeat);

		if (indicator != null) {
			switch(repeatMode) {
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(mutedTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(mutedTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void setCurrentTime(String positionText) {
		// Set text for current time (leaving total time as it was)
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(positionText);
		}
	}

	private void setTotalTime(String totalTimeText) {
		// Set text for total time (leaving current time as it was)
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeText);
		}
	}

	/**
	 * Sets the track title view and statusText. statusText is what gets saved and compared against
	 * the no_track text elsewhere.
	 */
	private void setTrackTitle(String title) {
		// Update the instance song title
		statusText = title;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Attaches the adapter on the first call and swaps the playlist into it afterwards, then
	 * scrolls to the listIndex stored by savePlaylistState. A pending refresh plays the first
	 * track only when the service is stopped, or paused on another playlist. The pending flag is
	 * cleared either way.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			// Attach a new adapter to the list or, if the list already has an adapter,
			// then update the list with the current playlist state.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio204296));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore the position of the list to the last scroll position
			SharedPreferences settings = getPreferences(MODE_PRIVATE);

			if (settings != null) {
				int listIndex = settings.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (refreshPending && playlist != null && audioService != null)
			{
				boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());

				// Play the first track if the service is stopped, or paused on another playlist
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	// Private fields
	private boolean refreshPending;
	private boolean retainingConfig;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio204296_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// This saves the instance state into the activity
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrack != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		savedInstanceState.putString("LastBad7Html", lastBadUrl);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (allowShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				// Set the share icon explicitly
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		// Handle item selection
		switch (item.getItemId()) {
		case R.id.refresh: {
				// The scroll position is saved before re-expansion replaces the list, so
				// refreshList can restore it.
				savePlaylistState();
				expandPlaylist();
			}
			break;
		case R.id.stop: {
				if (audioService != null) {
					// Stop playing
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else {
				handled = false;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.share: {
			// Create the share intent and start the share activity
			String msg = "";

			if (audioService != null && audioService.hasTrack()) {
				// First build track name label
				String trackName = audioService.getNowPlayingText();
				if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
					msg = getString(R.string.listening_to, trackName);
				}

				// Next add URL
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasShareableUrl()) {
					if (msg.length() > 0) {
						msg += " ";
					}
					msg += audioItem.uri;
				}
			}
			else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					msg = buildTrackLabel(playlist.getCurrentItem());
				}
			}
			if (msg.length() == 0) {
				msg = getString(R.string.listening_to, Utils.getAppName(this, accentColor));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, msg);

			startActivity(intent);
			break;
			}
		default:
			handled = false;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case WRITE_SETTINGS_PERMISSION_REQUEST: {
				// Check for Write Settings permission
				if (canWriteSettings()) {
					// Write Settings permission is granted, check for other permissions
					if (pendingRequestCode != -1 && pendingRequestValue != -1) {
						requestStoragePermission(pendingRequestCode, pendingRequestValue);
					}
				}
				else {
					// Write Settings permission was denied
					pendingRequestCode = -1;
					pendingRequestValue = -1;
				}
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position, player state and current index on every pause.
		savePlaylistState();
		retainingConfig = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();

			// Expand or reload the playlist depending on the playlist manager's status
			PlaylistStatus status = Audio204296_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Flag that the instance is being retained for a configuration change
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			controlsBackgroundColor = backgroundColor;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyTheme(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/* Music controls */
	private boolean isPlayingCurrentPlaylist() {
		// True only while bound and the service's playlist matches ours. Broadcast handling, prev
		// and next, and the seek bar are gated on it.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service is on this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Looks the seek bar up again on every call, because onStop nulls it. The bar is enabled only
	 * while the service plays this playlist. The listener seeks only for user drags: programmatic
	 * setProgress calls arrive with fromUser false and never seek.
	 */
	private void updateSeekBar() {
		// Initialize the seekbar, or disable it when the service is not
		// playing this playlist
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				// Return with seekbar disabled
				seekBar.setEnabled(false);
			}
			else {
				// Enable and initialize seekbar
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// Max and progress use the scale of getDuration and getPosition, and
					// TimeFormatter formats the same values. A -1 from either is shown as 0:00.
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only while no title view has been
					// resolved, for instance right after playTrack cleared it.
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());  // This will be the track title from the service
					}
					int seekPos = audioService.getPosition();

					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					}
					else {
						setTotalTime("0:00");
					}

					// Only a playing service schedules progressUpdater; a paused one shows its
					// position once.
					if (audioService.isPlaying()) {
						// Schedule next update
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Setup the seekbar position listener
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								// Recalibrate to new seek position
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});

				// Ensure play and pause buttons are visible as/if applicable
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

    @Override
	protected void onDestroy() {
		super.onDestroy();

		// Clean up any asynchronous tasks
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrack = null;

		// Dereference the audio service
		audioService = null;
	}

	/**
	 * The playlist's current index is set before the service receives the playlist. The item is
	 * taken from the adapter, so nothing plays before refreshList has attached one, or when the
	 * adapter yields null. When no bind has completed, the service is bound with the same play
	 * intent; otherwise the seek bar is refreshed at once. recyclerView must already exist.
	 */
	private void playTrack(int trackIndex) {
		// Make the selected track current
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

		if (audioItem != null && audioService != null) {
			// Use the new playlist (and settings)
			audioService.setPlaylist(playlist);

			// Start the track from the beginning
			audioService.resumePosition = 0;
			audioService.setResumeEnabled(false);

			// Start the selected track
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.velvibex.okapi.congo.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Force the title view to be looked up again
			titleView = null;

			if (!serviceBound) {
				// Bind to the service
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Setup the player type
		playbackMode = PodcastPreferences.getPlaybackMode(this);

		// Bind to the service if it is not already bound
		if (!serviceBound && !serviceBinding) {
			// Bind to the audio service (starting it if not already running)
			serviceBinding = true;
			Intent intent = new Intent("com.velvibex.okapi.congo.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.velvibex.okapi.congo.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Register an audio service event receiver (to keep screen title and seekbar in sync)
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.velvibex.okapi.congo.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.velvibex.okapi.congo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.velvibex.okapi.congo.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.velvibex.okapi.congo.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.velvibex.okapi.congo.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Register a ringtone service event receiver
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.velvibex.okapi.congo.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.velvibex.okapi.congo.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// Register a playlist manager event receiver (this manages loading, saving and expanding of the playlist)
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.velvibex.okapi.congo.Audio204296.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.velvibex.okapi.congo.Audio204296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.velvibex.okapi.congo.Audio204296.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.velvibex.okapi.congo.Audio204296.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.velvibex.okapi.congo.Audio204296.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Make sure the seek bar is initialized
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist as late as possible
		if (playlistExpandable && !Audio204296_PlaylistManager.isSavingOrExpanding(this))  {
			savePlaylist();
		}

		// Cancel the cache task
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from the service, also while the bind is pending or after the service dropped
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unregister the audio service event receiver
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;

		}

		// Unregister the Ringtone event receiver
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister the playlist event receiver
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Drop view references
		titleView = null;
		seekBar = null;

		// Turn off the refresh progress indicator
		stopRefreshAnimation();
	}

	/**
	 * The manager reads the playlist from its static current slot, so that slot is filled before
	 * the SAVE request starts. The file name matches loadPlaylist and expandPlaylist.
	 */
	private void savePlaylist() {
		// Ask the playlist manager to save the playlist
		Intent intent = new Intent("com.velvibex.okapi.congo.Audio204296.PlaylistManager.action.SAVE", null, this, Audio204296_PlaylistManager.class);
		intent.putExtra("com.velvibex.okapi.congo.PlaylistManager.extra.FILENAME", "Audio204296_playlist.json");

		Audio204296_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Applies the mode to the service, the local playlist, the indicator and the preferences, in
	 * that order. The preferences file is the one the load methods read, and commit blocks until
	 * the value is written.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMsg) {
		// Send the new repeat status to the audio service
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		// Update the playlist to preserve repeat mode for later save
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Update indicator image
		updateRepeatIndicator(repeatMode);

		// Save the new play mode in preferences
		SharedPreferences settings = getSharedPreferences(APP_PREFS_TAG, MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString(APP_PREFS_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		// Push up status message as a toast (if provided)
		if (statusMsg != null && statusMsg.length() > 0) {
			showToast(statusMsg);
		}
	}

	/**
	 * The local playlist is shuffled first so that hasSameOrder can tell whether the service
	 * already holds the same order. That is the case when onServiceConnected adopted the service's
	 * object, and then no second shuffle happens. Only a differing order is reshuffled. Switching
	 * to SEQUENTIAL changes the mode but never reorders anything.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMsg) {
		// Update the playlist to preserve shuffle mode for later save
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			// If we are going to shuffle mode, prepare the shuffle order in the original playlist
			// now in order to save it off with the playlist for later use
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Update the service playlist to handle shuffle mode
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			// Reshuffle the service playlist unless it already shares our order
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		// Update the indicator
		updateShuffleIndicator(shuffleMode);

		// Save the new play mode in preferences
		SharedPreferences settings = getSharedPreferences(APP_PREFS_TAG, MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString(APP_PREFS_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		// Push up status message as a toast (if provided)
		if (statusMsg != null && statusMsg.length() > 0) {
			showToast(statusMsg);
		}
	}

	/**
	 * The stored name is read with valueOf, so it must be a RepeatMode constant name or this
	 * throws. OFF applies when nothing was saved. The fallbacks below run only if
	 * getSharedPreferences returned null.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		// Load the repeat mode from user preferences or use default if not set
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences(APP_PREFS_TAG, MODE_PRIVATE);

		if (settings != null) {
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString(APP_PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same scheme as loadRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		// Load the shuffle mode from user preferences or use default if not set
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = getSharedPreferences(APP_PREFS_TAG, MODE_PRIVATE);

		if (settings != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString(APP_PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the scroll position under listIndex in the activity's own preferences, where
	 * refreshList reads it back. When no row is fully visible the layout manager returns -1, and 0
	 * is stored instead. The current track index may be stored as -1.
	 */
	private void savePlaylistState() {
		// Save the scroll position
		if (layoutManager != null) {
			// Get the current scroll position
			int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentPosition == -1) {
				currentPosition = 0;
			}

			// Save off the current position to preserve it
			SharedPreferences settings = getPreferences(MODE_PRIVATE);

			if ((settings) != null) {
				SharedPreferences.Editor editor = settings.edit();

				if (editor != null) {
					editor.putInt("listIndex", currentPosition);

					// Also save player state and current track
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Before the options menu exists, refreshMenuItem is null and only startProgressWhenReady is
	 * set. onCreateOptionsMenu checks that flag and calls back here once the item is found.
	 */
	protected void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
			startProgressWhenReady = false;
		}
		else {
			// Refresh action is not ready yet.  Animation will start when action is ready.
			startProgressWhenReady = true;
		}
	}

	/**
	 * The pending flag is cleared either way, so a later menu creation does not restart the
	 * animation.
	 */
	protected void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Before API 23 WRITE_SETTINGS has no runtime grant, so writing is treated as allowed.
	 */
	private boolean canWriteSettings() {
		// Returns true if Write Settings permission is currently available
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * Decides whether the ringtone menu entry is offered and whether a ringtone may be set;
	 * PHONE_TYPE_NONE means no radio.
	 */
	private boolean hasCellularRadio() {
		// Returns true if device has cellular radio

		// If unable to get the TelephonyManager service then assume
		// the device has a cellular radio.
		boolean hasCellular = true;

		TelephonyManager service = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (service != null) {
			hasCellular = service.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return hasCellular;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (DIALOG_TRACK_INFO == id) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					// Prepare the dialog view for display anew
					TextView textView = null;
					View captionView = null;
					View lineView = null;

					// Title
					textView = trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						}
						else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					// Artist
					captionView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (captionView != null) {
							captionView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (captionView != null) {
							captionView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// Album
					captionView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (captionView != null) {
							captionView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (captionView != null) {
							captionView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// Year
					captionView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (captionView != null) {
							captionView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (captionView != null) {
							captionView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// Shoutcast info
					captionView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (captionView != null) {
							captionView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (captionView != null) {
							captionView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// Description
					captionView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (captionView != null) {
							captionView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Scroll the view back to its previous position
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null) {
								// The scroll restore is posted so it runs after the new text has
								// been laid out. Scrolling earlier would be clamped to the old
								// content height.
								scrollView.post(new Runnable() {

										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
							}
						}
					}
					else {
						if (captionView != null) {
							captionView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (DIALOG_GETTING_TRACK_INFO == id) {
			// We are requesting info for the track held in pendingTrack
			final AudioItem requestedTrack = pendingTrack;

			// Picks the metadata source: live streams go to OnlineInfoTask, assets to
			// AssetInfoTask, and everything else to CacheTrackInfoTask. Every result path removes
			// the progress dialog and sets the fields through handler, on the thread this activity
			// was created on. With no pending track, only an error toast is shown.
			if (requestedTrack != null) {
				if (requestedTrack.type.isLiveStream()) {
					// When the URL is null or equals lastBadUrl, no request is made and the
					// dialog opens with empty metadata.
					if (differsFromLastBadUrl(requestedTrack.uri)) {
						// Get metadata for this stream
						pendingTrack = requestedTrack;
						OnlineInfoTask.ResultListener listener = new TrackInfoListener(this, requestedTrack);
						OnlineInfoTask task = new OnlineInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] {requestedTrack.uri});
					}
					else {
						// Just show the track info right now
						showTrackInfo(requestedTrack, TrackMetadata.empty());
					}
				}
				else {
					// Try to read embedded tags from the asset file
					// or the audio cache.
					pendingTrack = requestedTrack;
					ExpandTask.Listener listener = new ExpandTask.Listener() {

						@Override
						public void onTrackInfo(final String title, final String album, final String artist, final String year) {
							trackInfoTask = null;
							pendingTrack = null;

							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										// An empty tag title falls back to the playlist title.
										// Tagged tracks have no stream block, so the shoutcast
										// field is cleared.
										trackInfoTitle = (title != null && title.length() > 0) ? title : requestedTrack.title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = requestedTrack.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};

					if (requestedTrack.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;

						try {
							String assetSpec = requestedTrack.uri;

							// The playlist folder prefixes the asset name; folder "music" with uri
							// "a.mp3" opens "music/a.mp3". openFd throws IOException for a missing
							// asset and for one stored compressed, and both cases fall back to the
							// basic track info.
							if (playlist.folder != null && !"".equals(playlist.folder)) {
								assetSpec = playlist.folder + "/" + assetSpec;
							}
							task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetSpec)});
						}
						catch (IOException e) {
							e.printStackTrace();

							// Show the basic track info instead
							trackInfoTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										showTrackInfo(requestedTrack, TrackMetadata.empty());
									}
								});
							}
						}
					}
					else {
						// Read the tags from the track's URI
						CacheTrackInfoTask task = new CacheTrackInfoTask(listener);
						trackInfoTask = task;

						task.execute(new String[] {requestedTrack.uri});
					}
				}
			}
			else {
				// Report that track info could not be retrieved
				if (handler != null) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Audio204296.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * Steps the small track info classes share with showTrackInfo: the fetch is over, the info
	 * dialog opens at the top, and it is rebuilt so onPrepareDialog fills it with the new fields.
	 */
	static void resetTrackInfo(Audio204296 activity) {
		activity.trackInfoTask = null;
		activity.pendingTrack = null;
	}

	static void prepareTrackInfoDialog(Audio204296 activity) {
		activity.trackInfoScrollY = 0;
	}

	static void updateTrackInfoViews(Audio204296 activity) {
		activity.removeDialog(DIALOG_TRACK_INFO);
	}

	private boolean differsFromLastBadUrl(String url) {
		return (url != null && !url.equals(lastBadUrl));
	}

	/**
	 * Clears the task reference first, so the progress dialog's cancel listener finds nothing to
	 * cancel. The fields are set and the info dialog opened from a runnable posted to handler.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrack = null;

		if (handler != null) {
			handler.post(new Runnable() {

					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);

						// metadata is compared by reference with TrackMetadata.empty(). With
						// metadata, the song title goes two line separators below the item title,
						// for example "Station", a blank line, then "Song". A status of 0 reports
						// offline, and anything else online.
						if (metadata != null && metadata != TrackMetadata.empty()) {
							String newLine = System.getProperty("line.separator");

							if (metadata.getSongTitle().length() > 0) {
								trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
							}
							else {
								trackInfoTitle = item.title;
							}
							trackInfoShoutcast =
								(metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, metadata.bitrate);
						}
						else {
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
						}
						// Streams carry no tag fields, so artist, album and year are emptied and
						// their sections hidden.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}
		});
		}
	}

	/**
	 * The Activity keeps each dialog by id until removeDialog, so this runs once per id, and
	 * trackInfoView is replaced each time the info dialog is built. The progress dialog is removed
	 * on every exit path, so the next request builds it afresh.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog retVal = null;

		switch(id) {
		case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);

				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				retVal = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							// Clearing showingTrackInfo keeps onSaveInstanceState from recording
							// the dialog as open. Otherwise a recreated activity would request the
							// playlist with no age limit (0).
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Track info is no longer shown
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								// Track info is no longer shown
								showingTrackInfo = false;
							}
				})
						.create();
			}
			break;

		case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);

				retVal = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					// Acts only while a fetch is still running. The task is cancelled with
					// interruption, and pendingTrack is cleared so a later save does not record a
					// pending fetch.
					@Override
					public void onCancel(DialogInterface dialog) {
						// Stop fetching the track info
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
			}
			break;

		default:
			retVal = super.onCreateDialog(id);
			break;
		}
		return retVal;
	}

	/**
	 * One listener serves both buttons and tells them apart by which (BUTTON_POSITIVE or
	 * BUTTON_NEGATIVE). Back or a touch outside goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

		dialogBuilder.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * The request codes are the menu group ids 1 to 3, and pendingRequestValue holds the track
	 * index. The pending pair is cleared after every result, including codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Called with results of user's choices on permissions dialog.
		switch (requestCode) {
			case MENU_ITEM_GROUP_SET_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Write external storage permission was granted, we can set the ringtone
					setRingtone(pendingRequestValue, RINGTONE_TYPE_RINGTONE);
				}
				break;
			}

			case MENU_ITEM_GROUP_SET_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Write external storage permission was granted, we can set the notification sound
					setRingtone(pendingRequestValue, RINGTONE_TYPE_NOTIFICATION);
				}
				break;
			}

			case MENU_ITEM_GROUP_SET_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Write external storage permission was granted, we can set the alarm sound
					setRingtone(pendingRequestValue, RINGTONE_TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Clear pending operation
		pendingRequestCode = -1;
		pendingRequestValue = -1;
	}

	/**
	 * Sets the tone at once when storage permission is already held; otherwise it asks for the
	 * permission. When the platform says a rationale is due, the confirm dialog is shown first.
	 * The request code is the menu group, so onRequestPermissionsResult can pick the tone type.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		// Save this for the permission request callback
		pendingRequestCode = requestCode;
		pendingRequestValue = trackIndex;

		// See if we have permission to write to external storage
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			// Permission is granted - set the requested tone
			switch(requestCode) {
			case MENU_ITEM_GROUP_SET_RINGTONE:
				setRingtone(trackIndex, RINGTONE_TYPE_RINGTONE);
				break;
			case MENU_ITEM_GROUP_SET_NOTIFICATION:
				setRingtone(trackIndex, RINGTONE_TYPE_NOTIFICATION);
				break;
			case MENU_ITEM_GROUP_SET_ALARM:
				setRingtone(trackIndex, RINGTONE_TYPE_ALARM);
				break;
			default:
				break;
			}

			// Clear the pending operation
			pendingRequestCode = -1;
			pendingRequestValue = -1;
		}
		else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed before requesting it
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					// As in requestWriteSettingsPermission, which is the dialog button here; the
					// request code is read back from pendingRequestCode.
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Prompt for the required permission
							ActivityCompat.requestPermissions(Audio204296.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRequestValue = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestValue = -1;
					}
				});
			}
			else {
				// Prompt for the required permission
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
	}

	/**
	 * Checks run in this order: external storage is mounted, a playlist is present, the index is
	 * valid, the item is not a live stream, and, for the ringtone type only, the device has a
	 * cellular radio. Each failure shows a toast. Only a track that passes all of them is handed
	 * to SetRingtoneService, together with the playlist folder.
	 */
	private void setRingtone(final int index, final int ringtoneType) {
		// Assumes storage permission was already checked and granted.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				// Get the audio item specified by index
				final AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

				if (audioItem != null) {
					// Live streams cannot be used as tones
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else {
						// A ringtone can only be set on a device with a cellular radio
						if (!hasCellularRadio() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							// Let the ringtone service copy the file and set the tone
							Intent intent = new Intent(this, SetRingtoneService.class);

							// Include audio item as extra
							intent.putExtra("com.velvibex.okapi.congo.SetRingtoneService.AUDIO_ITEM", audioItem);

							// Set audio folder name
							intent.putExtra("com.velvibex.okapi.congo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

							// Include ringtone type as extra
							intent.putExtra("com.velvibex.okapi.congo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RINGTONE_TYPE values are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		String ringtoneName;
		switch(ringtoneType) {
		case RINGTONE_TYPE_RINGTONE:
			ringtoneName = getString(R.string.ringtone);
			break;
		case RINGTONE_TYPE_NOTIFICATION:
			ringtoneName = getString(R.string.notification_sound);
			break;
		case RINGTONE_TYPE_ALARM:
			ringtoneName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return ringtoneName;
	}

	/**
	 * Background pass over the local playlist that reconciles the cache service with the files on
	 * disk and with the player. owner must be assigned before execute. The loops stop early once
	 * the task is cancelled. The result is a Boolean telling whether any cache entry changed, and
	 * only then is the list redrawn.
	 */
	private final class CacheCleanupTask extends AsyncTask {

		Audio204296 owner;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;

			if (owner.playlist != null && owner.cacheService != null) {
				boolean cacheEnabled = CachePrefs.isCacheEnabled();
				boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

				if (owner.audioService != null) {
					// Check to see if the audio service is playing the current playlist
					boolean audioServiceHasSameTracks = owner.playlist.matches(owner.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is compared
					// instead. isPlayingTrack is only ever used together with
					// audioServiceHasSameTracks, so no row counts as playing in that case.
					AudioItem playingTrack = audioServiceHasSameTracks ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = owner.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem audioItem = owner.playlist.getItem(i);

						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isPlayingTrack = audioItem.isSameTrack(playingTrack);

							if (owner.cacheService.contains(uri)) {
								CacheItem cacheItem = owner.cacheService.getItem(uri);

								// A cached flag survives only while caching is enabled and the
								// file at getFilePath exists. With caching disabled, every
								// cached flag is cleared.
								if (cacheItem.cached) {
									// Verify that the cached file still exists
									boolean current = cacheEnabled && owner.cacheService != null && uri != null && uri.length() > 0 && new File(owner.cacheService.getFilePath(uri)).exists();

									if (!current) {
										// Clear the cached flag
										owner.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}

								// See if there is any further action to take
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items are fetched here only when auto-download is on, and
								// only remote, non-live ones. The third download argument is
								// false, as for a plain queue request.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
										// Download the queued item
										owner.cacheService.download(audioItem.uri, false, false);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!audioServiceHasSameTracks || !isPlayingTrack)) {
									// Downgrade state from playing to stopped
									owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Update the cache state according to the state of the audio service
							if (audioServiceHasSameTracks && isPlayingTrack) {
								// Stale PLAYING or STREAMING entries were set to STOPPED above.
								// The current track then gets STREAMING, PLAYING or PAUSED from
								// the live service state, so a stopped service leaves its entry as
								// it was.
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (owner.audioService.isPaused()) {
									owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Clear the cached flag of items whose cache file cannot be found on disk
					int trackCount = owner.playlist.size();
					// Without a bound audio service only the cached flags are checked; states and
					// queued downloads are not touched.
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem audioItem = owner.playlist.getItem(i);

						if (audioItem != null) {
							String uri = audioItem.uri;

							if (owner.cacheService.contains(uri)) {
								CacheItem cacheItem = owner.cacheService.getItem(uri);

								if (cacheItem.cached) {
									boolean current = cacheEnabled && owner.cacheService != null && uri != null && uri.length() > 0 && new File(owner.cacheService.getFilePath(uri)).exists();

									if (!current) {
										// Clear the cached flag
										owner.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			// changed is boxed here and unboxed in onPostExecute; it is never null.
			return Boolean.valueOf(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			boolean changed = ((Boolean) result).booleanValue();
			if (!isCancelled() && changed && owner.recyclerView != null) {
				// Synchronize the UI to the current cache settings
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Callback for an online track info lookup; on error it may record the URL whose lookup failed
	 * on the activity.
	 */
	static final class TrackInfoListener implements OnlineInfoTask.ResultListener
	{

	    final AudioItem item;

	    final Audio204296 activity;

	    TrackInfoListener(Audio204296 activity, AudioItem item)
	    {
	        this.activity = activity;
	        this.item = item;
	    }

	    @Override
	    public final void onInfoLoaded(TrackMetadata metadata)
	    {
	        activity.showTrackInfo(item, metadata);
	    }

	    @Override
	    public final void onError(String url, int code)
	    {
	        // Only error codes -3 and -1 store the URL whose lookup failed as lastBadUrl; any other
	        // code is ignored.
	        switch(code)
	        {
	        default:
	            return;

	        case -3: 
	        case -1: 
	            activity.lastBadUrl = url;
	            break;
	        }
	    }
	}

	static final class TrackDetailsListener
	    implements DetailsListener
	{

	    final AudioItem item;

	    final Audio204296 activity;

	    TrackDetailsListener(Audio204296 activity, AudioItem item)
	    {
	        this.activity = activity;
	        this.item = item;
	    }

	    @Override
	    public final void onDetailsLoaded(TrackDetails details)
	    {
	        activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
	        Audio204296.resetTrackInfo(activity);
	        activity.trackInfoTitle = item.title;
	        // Null details still open the dialog, keeping the item's title and description and
	        // blanking artist, album and year.
	        if(details != null)
	        {
	            activity.trackInfoArtist = details.artist;
	            activity.trackInfoAlbum = details.album;
	            activity.trackInfoYear = details.year;
	        } else
	        {
	            activity.trackInfoArtist = "";
	            activity.trackInfoAlbum = "";
	            activity.trackInfoYear = "";
	        }
	        activity.trackInfoShoutcast = "";
	        activity.trackInfoDescription = item.description;
	        // The info dialog is dropped so it is rebuilt, and showingTrackInfo is raised before it
	        // opens, so onPrepareDialog fills it with the new fields.
	        Audio204296.updateTrackInfoViews(activity);
	        activity.showingTrackInfo = true;
	        Audio204296.prepareTrackInfoDialog(activity);
	        activity.showDialog(DIALOG_TRACK_INFO);
	    }
	}
}
