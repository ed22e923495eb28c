/*
 * Shows a list of audio tracks in a RecyclerView and drives playback through a bound AudioService,
 * with per-track actions for system sounds, sharing, track info and cache downloads. On create it
 * either builds a fixed playlist from resource arrays or asks a playlist manager service to load
 * or expand a saved one; the manager's broadcasts then replace the playlist and hand it to the
 * player service. onStart binds the player and registers three receivers, and onStop saves an
 * expandable list, unbinds and unregisters them. Shuffle and repeat modes live in shared
 * preferences and are copied into both the activity's list and the service's. Player broadcasts
 * update the seek bar, title and play/pause buttons only while the service holds a list matching
 * this one.
 */
package com.velvibex.okapi.congo;

import android.Manifest;
import android.app.Activity;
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
import android.media.RingtoneManager;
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

public class Audio204292 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate. The value strings must
	 * not change between a save and the matching restore, or the restore reads defaults.
	 */
	private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String IS_GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_CAN_EXPAND_KEY = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_KEY = "StatusText";

	/**
	 * Keys in the activity's own getPreferences file. savePosition writes all three, and
	 * refreshTrackList reads the list position back to scroll the rows.
	 */
	private static final String LAST_POSITION_KEY = "listIndex";
	private static final String CURRENT_PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";

	/**
	 * Bundle keys for the track info dialog's text fields and scroll offset, so an open dialog can
	 * be rebuilt with the same content after recreation.
	 */
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_POS_KEY = "TrackInfoScrollY";

	/**
	 * File names handed to the playlist manager and the cache service. The playlist file name is
	 * shared by the load, expand and save requests, so all three work on one file.
	 */
	private static final String DEFAULT_PLAYLIST_FILENAME = "Audio204292_playlist.json";
	private static final String CACHE_CONFIG_FILENAME = "Audio204292_cache.dat";

	/**
	 * Preferences file and keys holding the shuffle and repeat modes by enum name; loadShuffleMode
	 * and loadRepeatMode turn them back with valueOf.
	 */
	private static final String AUDIO_ACTIVITY_MODE_PREFS_NAME = "com.velvibex.okapi.congo.AudioActivity";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	/**
	 * Permission request codes that double as pendingType. onRequestPermissionsResult and
	 * requestWriteStoragePermission map each one to a RingtoneManager type.
	 */
	private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
	private static final int SET_NOTIFICATION_PERMISSION_REQUEST = 2;
	private static final int SET_ALARM_PERMISSION_REQUEST = 3;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

	/**
	 * ONE_HOUR is 3,600,000 ms and ONE_DAY is 24 × 3,600,000 = 86,400,000 ms, well inside int
	 * range. ONE_DAY is the maximum age passed when loading the saved playlist file.
	 */
	private static final int ONE_HOUR = 60 * 60 * 1000;
	private static final int ONE_DAY = 24 * ONE_HOUR;

	/**
	 * Ids for the managed showDialog and removeDialog calls; onCreateDialog and onPrepareDialog
	 * switch on them.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	static final int DIALOG_TRACK_INFO = 2;

	/**
	 * Context menu group ids. The item id of each entry is the track's row position, which
	 * onContextItemSelected passes on as itemId.
	 */
	private static final int CONTEXTMENU_RINGTONE_GROUP = 1;
	private static final int CONTEXTMENU_NOTIFICATION_GROUP = 2;
	private static final int CONTEXTMENU_ALARM_GROUP = 3;
	private static final int CONTEXTMENU_SHARE_GROUP = 4;
	private static final int CONTEXTMENU_TRACK_INFO_GROUP = 6;
	private static final int CONTEXTMENU_PLAY_GROUP = 14;
	private static final int CONTEXTMENU_STREAM_GROUP = 15;
	private static final int CONTEXTMENU_PAUSE_GROUP = 16;
	private static final int CONTEXTMENU_STOP_GROUP = 17;
	private static final int CONTEXTMENU_REWIND_GROUP = 18;
	private static final int CONTEXTMENU_DOWNLOAD_PLAY_GROUP = 11;
	private static final int CONTEXTMENU_DOWNLOAD_GROUP = 12;
	private static final int CONTEXTMENU_CANCEL_DOWNLOAD_GROUP = 13;
	private static final int CONTEXTMENU_DELETE_GROUP = 19;

	private static boolean firstRun = true;
	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable asks it
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

	/**
	 * Background colour of the music controls, set from onToolbarSwatchReady.
	 */
	private int controlsBackgroundColor;

	/**
	 * Content view of the track info dialog, inflated in onCreateDialog, filled in
	 * onPrepareDialog, and read for its scroll offset in onSaveInstanceState.
	 */
	private View trackInfoView;

	/**
	 * Text the info dialog renders. Null or empty fields hide their section in onPrepareDialog.
	 * They are set by showTrackInfo, by the lookup listener and by the restore in onCreate.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info lookup is pending; while non-null it is parcelled across recreation so the
	 * lookup can restart.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	ExpandTask infoTask;
	/**
	 * A live-stream uri for which onPrepareDialog skips the online lookup; volatile, so a write
	 * from any thread is seen by the next read.
	 */
	volatile String lastBadUrl;

	/**
	 * True when the track resources describe a list the manager must expand. It decides between
	 * loading from file and building in place, and whether onStop saves and onRestart resyncs.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next list refresh or service connection starts track 0; onCreate clears it.
	 */
	private boolean refreshPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu runs, and kept null when the menu has no refresh action.
	 */
	private MenuItem refreshItem;

	/**
	 * A refresh animation requested before the menu existed; onCreateOptionsMenu replays it and
	 * instance state carries it across recreation.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. Set whenever the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the info dialog is on screen; its OK button and cancel clear it, and it is saved
	 * in instance state.
	 */
	boolean showingTrackInfo;

	/**
	 * The activity's own list. It may be a different object from the service's list, so
	 * isPlayingPlaylist compares the two with matches.
	 */
	private Playlist playlist;

	private AudioCache audioCache;
	/**
	 * -1 means not yet resolved; onCreate then asks Utils.getAccentColor.
	 */
	int accentColor = -1;

	/**
	 * The system-sound action waiting on a permission. -1 in both means nothing is pending. They
	 * carry the request across the permission dialog and the write-settings screen.
	 */
	private int pendingType = -1;
	private int pendingItemId = -1;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;

	/**
	 * One toast is reused by showToast, with its text replaced for each message.
	 */
	private Toast toast = null;

	/**
	 * Translucent white (alpha DF) until applyThemeColors replaces both; themeColor tints active
	 * controls and mutedColor idle shuffle and repeat.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int mutedColor = 0xDFFFFFFF;

	/**
	 * Views found lazily with findViewById. seekBar and titleView are cleared in onStop so the
	 * next use looks them up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * Last text passed to setTrackTitle, kept even without a view so it can be saved and compared
	 * with no_track.
	 */
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * serviceBinding is set when bindService is called and serviceBound once the connection
	 * arrives. onStart checks both so a second bind is not issued, and onStop unbinds when either
	 * is set.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	private boolean serviceBinding = false;
	/**
	 * Feature switches read by onTrackContextMenu, onContextItemSelected and onCreateOptionsMenu
	 * to decide which entries appear and act.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Visibility the blink timer applies on its next tick.
	 */
	private boolean blinkOn = false;

	private AudioService audioService;
	private AudioCacheService cacheService;

	/**
	 * Each receiver is non-null exactly while registered: onStart creates and registers it, onStop
	 * unregisters and nulls it.
	 */
	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from
	 * lookup callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheCleanupTask cacheTask;

	/**
	 * Display rotation read once in onCreate; -1 until then.
	 */
	private int screenRotation = -1;

	/**
	 * Completes the bind started in onStart or playTrackAt and brings the seek bar, blink state,
	 * playlist and mode icons in line with the service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder iBinder)
		{
			// The service instance is taken from the binder's serviceReference.
			audioService = (AudioService) ((LocalBinder) iBinder).serviceReference.get();

			serviceBound = true;

			// Runs before the playlist reconciliation below, so the controls first show the
			// service's state as found.
			updateSeekBar();

			// A paused player makes the elapsed time blink until a state broadcast stops the
			// timer.
			if (audioService.getState() == AudioService.PlayerState.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}

			// Reconciles lists. A non-empty service list that matches this one replaces the local
			// object, so both share one instance and the adapter shows it. An empty or missing
			// service list receives this activity's list. A non-empty list that does not match is
			// left alone. In the first two cases resume is switched off with position 0.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.matches(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.resumePosition = 0;
						audioService.setResumeEnabled(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setResumeEnabled(false);
				}

				// A refresh requested before the service was connected is carried out now by
				// starting the first track.
				if (refreshPending)
				{
					playTrackAt(0);
					refreshPending = false;
				}
			}

			// The icons follow the stored preferences rather than the service's own modes.
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Binding makes the cache service load its saved configuration from CACHE_CONFIG_FILENAME. On
	 * disconnect only cacheBound and audioCache are cleared; cacheService keeps its reference.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder iBinder)
		{
			cacheService = (AudioCacheService) ((LocalBinder) iBinder).serviceReference.get();

			cacheBound = true;

			cacheService.loadCache(CACHE_CONFIG_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;

			// A lost cache connection drops the audio cache along with it.
			audioCache = null;
		}
	};

	/**
	 * Each tick flips currentTimeView between visible and invisible, so a paused position blinks.
	 * Stopping the timer does not restore visibility, which is why callers set VISIBLE right after
	 * stop().
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays. Each run shows the position and reposts
	 * itself only while isPlaying is true, so the loop ends by itself on pause or stop.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			int seekPos;

			if (audioService != null)
			{
				if (seekBar != null)
				{
					seekPos = audioService.getPosition();

					// -1 means the service knows no position; the bar gets -1, which it clamps to
					// its minimum, and the label reads 0:00.
					if (seekPos != -1)
					{
						seekBar.setProgress(seekPos);

						setCurrentTimeText(TimeFormatter.format(seekPos));
					}
					else
					{
						seekBar.setProgress(seekPos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text. Example: title "Song", artist "Ann", genre "Rock" and a shareable uri
	 * give "Song (Ann, Rock) <uri>", which is then wrapped in listening_to. With no title only the
	 * uri is used, and a null item, or one with neither title nor uri, gives an empty string.
	 */
	private String describeItem(AudioItem item)
	{
		boolean hasAlbum;
		boolean hasArtist;
		boolean hasGenre;
		String resultString = "";

		if (item != null)
		{
			// A title present means tags and shareable uri are added to it; the else branch uses
			// only the uri.
			resultString = item.title;
			if (resultString != null && resultString.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String genre = item.genre;

				if (artist != null && artist.length() > 0)
				{
					hasArtist = true;
				}
				else
				{
					hasArtist = false;
				}

				if (album != null && album.length() > 0)
				{
					hasAlbum = true;
				}
				else
				{
					hasAlbum = false;
				}

				if (genre != null && genre.length() > 0)
				{
					hasGenre = true;
				}
				else
				{
					hasGenre = false;
				}

				// Tags are joined with ", " in artist, album, genre order, skipping empty ones.
				// Example: title "Song", no artist, album "X", genre "Y" gives "Song (X, Y)".
				if (hasArtist || hasAlbum || hasGenre)
				{
					resultString += " (";

					if (hasArtist)
					{
						resultString += artist;
						if (hasAlbum)
						{
							resultString += ", " + album;
						}

						if (hasGenre)
						{
							resultString += ", " + genre;
						}
					}
					else if (hasAlbum)
					{
						resultString += album;

						if (hasGenre)
						{
							resultString += ", " + genre;
						}
					}
					else if (hasGenre)
					{
						resultString += genre;
					}

					resultString += ")";
				}
				// Only a shareable uri is appended, after one space.
				if (item.hasShareableUrl())
				{
					if (resultString.length() > 0)
					{
						resultString += " ";
					}

					resultString += item.uri;
				}
			}
			else
			{
				// Without a title the raw uri is used whether or not hasShareableUrl would allow
				// it.
				String url = item.uri;

				if (url != null && url.length() > 0)
				{
					resultString = item.uri;
				}
				else
				{
					resultString = "";
				}
			}
		}

		// An empty result skips the listening_to wrapping; both share paths then fall back to a
		// message naming the app.
		if (resultString.length() > 0)
		{
			resultString = getString(R.string.listening_to, resultString);
		}

		return resultString;
	}

	/**
	 * Records the request as pending, then either asks for WRITE_EXTERNAL_STORAGE or, when already
	 * granted, applies the sound at once. The request code is the type itself, so
	 * onRequestPermissionsResult knows which sound to set and reads pendingItemId for the track.
	 */
	private void requestWriteStoragePermission(int type, int itemId)
	{
		pendingType = type;
		pendingItemId = itemId;

		// A rationale dialog comes first when the platform reports the user has already refused
		// once; otherwise the system prompt is shown straight away.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the stored pendingType, so the request code matches
									// whatever request is pending when OK is pressed.
									ActivityCompat.requestPermissions(Audio204292.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
									break;
								// The negative button and any other choice drop the pending
								// request, as does cancelling the dialog.
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingType = -1;
									pendingItemId = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingType = -1;
							pendingItemId = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else
		{
			// Permission already held: the sound is applied now. An unknown type does nothing but
			// still clears the pending state below.
			switch (type)
			{
				case SET_RINGTONE_PERMISSION_REQUEST:
					setSystemSound(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case SET_NOTIFICATION_PERMISSION_REQUEST:
					setSystemSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_ALARM_PERMISSION_REQUEST:
					setSystemSound(itemId, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingType = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved list, passing maxAgeMillis on unchanged:
	 * ONE_DAY normally, or 0 from onCreate while a track info dialog is being restored. The
	 * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylistFromFile(long maxAgeMillis)
	{
		Intent intent = new Intent("com.velvibex.okapi.congo.Audio204292.PlaylistManager.action.LOAD", null, this, Audio204292_PlaylistManager.class);
		intent.putExtra("com.velvibex.okapi.congo.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
		intent.putExtra("com.velvibex.okapi.congo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Ends a live-stream lookup, or is called directly with empty or null metadata. The pending
	 * lookup is cleared at once; the dialog swap and field updates happen on the handler's thread.
	 */
	void showTrackInfo(AudioItem item, TrackMetadata details)
	{
		infoTask = null;
		trackInfoItem = null;

		// Posting keeps removeDialog and showDialog on the UI thread even when the caller is a
		// background callback.
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String eol = System.getProperty("line.separator");

					// A null or empty() result shows only the item title and leaves the stream text
					// empty, which onPrepareDialog then hides.
					if (details != null && details != TrackMetadata.empty())
					{
						// Example: item title "Radio X" and song "Tune" give "Radio X", a blank
						// line, then "Tune".
						if (details.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + eol + eol + details.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// Any nonzero status counts as online. Every line but the last ends
						// with the platform line separator.
						trackInfoShoutcast = (details.status != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)) + eol;
						// The listener figures are formatted through string resources; the bitrate
						// line is the last and has no trailing separator.
						trackInfoShoutcast += getString(R.string.metadata_current_listeners, details.currentListeners, details.uniqueListeners) + eol;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners, details.peakListeners) + eol;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners, details.maxListeners) + eol;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, details.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Stream metadata carries no artist, album or year, so those sections are
					// hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// Each new info dialog opens scrolled to the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * Tints the shuffle button with themeColor when shuffle is on and mutedColor otherwise; only
	 * the sequential branch also resets the drawable.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null)
		{
			switch (shuffleMode)
			{
				case SHUFFLE:
					shuffleIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's list and the service's list, updates the icon, persists
	 * the mode and optionally shows a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		Playlist servicePlaylist = null;

		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			// Switching to shuffle reorders the local list immediately; switching back to
			// sequential only changes the mode field here.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		// The service list is re-shuffled only when hasSameOrder reports it differs from the local
		// list, or when there is no local list.
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist != null)
				{
					if (!servicePlaylist.hasSameOrder(playlist))
					{
						servicePlaylist.shuffle();
					}
				}
				else
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY_MODE_PREFS_NAME, Activity.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored by enum name, which loadShuffleMode turns back with valueOf.
				editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Picks the icon and tint for the repeat button: ONE_TRACK uses the repeat-one icon,
	 * ALL_TRACKS the repeat icon, both in themeColor; OFF and any other value the repeat icon in
	 * mutedColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null)
		{
			switch (repeatMode)
			{
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

					break;
				case OFF:
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);

					break;
			}
		}
	}

	/**
	 * Sends the mode to the service directly and to the local list, updates the icon, persists it
	 * and optionally shows a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
		{
			// The service is told even when it plays a different list.
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY_MODE_PREFS_NAME, Activity.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; back or an
	 * outside touch goes to cancelListener.
	 */
	private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(prompt).
			setPositiveButton(android.R.string.ok, listener).
			setNegativeButton(android.R.string.cancel, listener).
			setOnCancelListener(cancelListener);

		builder.create().show();
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only when playing is true and the service holds this activity's list.
		// Otherwise play shows.
		boolean showing = (playing && isPlayingPlaylist());

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}

		// Exactly one of play and pause is visible; the other is GONE so it takes no space.
		if (playButton != null)
		{
			if (showing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (showing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is connected, the uri is non-empty and a file exists at the
	 * path the cache service gives for that uri.
	 */
	private boolean isCachedFileOnDisk(String uri)
	{
		// Called from CacheCleanupTask's background thread, so it reads no views.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Steps the small track info classes share with showTrackInfo: the lookup is over, the info
	 * dialog opens at the top, and it is built afresh so onPrepareDialog fills it with the new
	 * fields.
	 */
	static void resetTrackInfo(Audio204292 owner)
	{
		owner.infoTask = null;
		owner.trackInfoItem = null;
	}

	/**
	 * Zero scroll means the next info dialog opens at the top.
	 */
	static void prepareTrackInfoDialog(Audio204292 owner)
	{
		owner.trackInfoScrollY = 0;
	}

	/**
	 * removeDialog discards the cached dialog, so the next showDialog calls onCreateDialog again.
	 */
	static void updateTrackInfoViews(Audio204292 owner)
	{
		owner.removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * equals against a null lastBadUrl is false, so every non-null uri differs until one is
	 * recorded.
	 */
	private boolean differsFromLastBadUrl(String url)
	{
		return (url != null && !url.equals(lastBadUrl));
	}

	/**
	 * Explains the need first. On OK it opens the system write-settings screen for this package;
	 * the answer comes back in onActivityResult, which goes on to the storage check using the
	 * pending fields.
	 */
	private void requestWriteSettingsPermission(int type, int itemId)
	{
		pendingType = type;
		pendingItemId = itemId;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							// ACTION_MANAGE_WRITE_SETTINGS is the settings screen for the API 23
							// runtime check done in canWriteSettings.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The data uri must name this app's package so the settings screen
							// opens on its entry.
							intent.setData(Uri.parse("package:com.velvibex.okapi.congo"));
							startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingType = -1;
							pendingItemId = -1;

							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingType = -1;
					pendingItemId = -1;
				}
			});
	}

	/**
	 * Hands a newly loaded or expanded list to the service while keeping the service's current
	 * track. Callers pass the list they just stored in playlist, so the isSame test compares the
	 * service list with the new one.
	 */
	private void updatePlaylistService(Playlist newPlaylist)
	{
		Playlist servicePlaylist = null;

		// With no service or no new list nothing is handed over.
		if (audioService != null && newPlaylist != null)
		{
			servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.sync();

				if (!servicePlaylist.isSame(playlist))
				{
					// A service list that is a different object and does not match the new list is
					// left playing; nothing changes.
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}

					// Keeps the service's place: its current index is reused when it still points
					// at the service's current item.
					int oldServiceIndex = servicePlaylist.getCurrentIndex();

					// Look the current track up in the new playlist when the service's index is not usable
					if (oldServiceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(oldServiceIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							oldServiceIndex = newPlaylist.indexOf(currentItem);
							if (oldServiceIndex == -1)
							{
								oldServiceIndex = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else
						{
							oldServiceIndex = -1;
						}
					}

					// An index outside the new list leaves its current index unchanged, for
					// example -1 when the current item is found neither by item nor by uri.
					if (newPlaylist.isValidIndex(oldServiceIndex))
					{
						newPlaylist.setCurrentIndex(oldServiceIndex);
					}
				}

				// The new list takes the service's player state, so savePosition later stores the
				// actual state.
				newPlaylist.playerState = audioService.getState();
			}

			// Reached whenever the service exists and newPlaylist is non-null, including when the
			// service had no list. resumePosition restarts at 0 with every hand-over.
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Empty or null messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// Created once with empty text, then its text is replaced for each later message.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 asks for the contrast colour of the toolbar style; with no toolbar style themeColor keeps
	 * its previous value. Any other value becomes themeColor as is.
	 */
	private void applyThemeColors(int accentColor)
	{
		if (accentColor == -1)
		{
			int toolbarStyle = ThemeUtils.getStyleAttr(this, R.attr.toolbar_theme);
			if (toolbarStyle != 0)
			{
				themeColor = ThemeUtils.getContrastColor(ThemeUtils.getStyleColor(this, toolbarStyle));
			}
		}
		else
		{
			themeColor = accentColor;
		}

		// mutedColor is the idle tint for shuffle and repeat. With a toolbar style it becomes the
		// muted mix of the toolbar and theme colours.
		mutedColor = themeColor;

		// Example: with a toolbar style, mutedColor becomes ThemeUtils.getMutedColor(toolbar
		// colour, themeColor); without one it equals themeColor.
		int toolbarTheme = ThemeUtils.getStyleAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			int toolbarColor = ThemeUtils.getStyleColor(this, toolbarTheme);

			mutedColor = ThemeUtils.getMutedColor(toolbarColor, themeColor);
		}

		// Play, pause, previous, next, the title and both time labels take themeColor.
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}

		textView = findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}

		imageView = findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start muted; updateShuffleIcon and updateRepeatIcon re-tint them with
		// themeColor when a mode is on.
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, itemId is a valid
	 * index, the item is not a live stream and, for ringtones, the device has telephony. Each
	 * failure shows its own toast; success hands the item, its folder and the type to
	 * SetRingtoneService.
	 */
	private void setSystemSound(int itemId, int type)
	{
		AudioItem item = null;

		// Tested first, so without mounted storage none of the other checks run.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				if (playlist.isValidIndex(itemId))
				{
					item = playlist.getItem(itemId);
				}

				if (item != null)
				{
					if (!item.type.isLiveStream())
					{
						// Only a ringtone needs telephony; notification and alarm sounds go ahead
						// on a device without it.
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).
								show();

						}
						else
						{
							// The result comes back as a RINGTONE_SET or ERROR broadcast to
							// SetRingtoneReceiver.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.velvibex.okapi.congo.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.velvibex.okapi.congo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.velvibex.okapi.congo.SetRingtoneService.RINGTONE_TYPE", type);

							startService(intent);
						}
					}
					else
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
							Toast.LENGTH_LONG).
							show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void playTrackAt(final int index)
	{
		AudioItem item = null;

		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			item = (AudioItem)adapter.getItem(index);
		}

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setResumeEnabled(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.velvibex.okapi.congo.extra.TRACK_INDEX", index);

			startService(intent);

			titleView = null;

			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView  = findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Names the three RingtoneManager types used here for error toasts.
	 */
	private String getSoundTypeName(int type)
	{
		String name;

		switch (type)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			default:
				// Any other type throws IllegalArgumentException.
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}

	/**
	 * Shows a title in the control bar.
	 */
	private void setTrackTitle(String title)
	{
		// Stored before the view check, so the text is kept even when the view is not found.
		statusText = title;

		if (titleView == null)
		{
			titleView = findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	/**
	 * Seeds the manager with a list built from the id, stored modes and this class's name, then
	 * asks it to expand the track resource arrays into that list and save the result to the
	 * playlist file.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.velvibex.okapi.congo.Audio204292.PlaylistManager.action.EXPAND", null, getApplicationContext(),
			Audio204292_PlaylistManager.class);

		// The builder gets no track data here; the resource ids travel in the intent instead.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio204292/playlist_680014_580972_204292";
		builder.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.reference = getClass().getName();

		// The manager reads the list from this shared slot while expanding.
		Audio204292_PlaylistManager.setLoadedPlaylist(builder.build());

		intent.putExtra("com.velvibex.okapi.congo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio204292_track_files);
		intent.putExtra("com.velvibex.okapi.congo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio204292_track_titles);
		intent.putExtra("com.velvibex.okapi.congo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio204292_track_descriptions);
		intent.putExtra("com.velvibex.okapi.congo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio204292_track_types);

		intent.putExtra("com.velvibex.okapi.congo.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
		// With saving requested, onRestart can later find a SAVED or EXPANDED status for this
		// list.
		intent.putExtra("com.velvibex.okapi.congo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		startRefreshAnimation();
	}

	/**
	 * Shows the current list in the RecyclerView, restores the saved scroll position and carries
	 * out a pending refresh.
	 */
	void refreshTrackList()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The adapter is created on first use; later calls only swap its list.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio204292));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Scrolls to the row savePosition stored, or 0 when nothing was stored.
		SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
		if (prefs != null)
		{
			int position = prefs.getInt(LAST_POSITION_KEY, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(position);
			}
		}

		// A pending refresh needs a list and a connected service; otherwise it waits for the
		// connection.
		if (refreshPending && playlist != null && audioService != null)
		{
			boolean servicePlaylistMatches = playlist.matches(audioService.getPlaylist());

			// Track 0 starts when the service is stopped, or paused on a list that does not match
			// this one. A paused matching list is left paused. The flag is cleared either way.
			if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistMatches))
			{
				playTrackAt(0);
			}

			refreshPending = false;
		}
	}

	/**
	 * Reads the stored repeat mode, defaulting to OFF.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY_MODE_PREFS_NAME, Activity.MODE_PRIVATE);
		if (prefs != null)
		{
			// valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
			// constant.
			String name = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}

		// Reached only when no preferences object was returned; then the list's mode, the
		// service's mode or OFF is used in that order.
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Reads the stored shuffle mode, defaulting to SEQUENTIAL, with the same fallbacks as
	 * loadRepeatMode.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode playlistMode = null;

		SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY_MODE_PREFS_NAME, Activity.MODE_PRIVATE);
		if (prefs != null)
		{
			String name = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
			playlistMode = Playlist.ShuffleMode.valueOf(name);
		}

		if (playlistMode == null)
		{
			if (playlist != null)
			{
				playlistMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				playlistMode = audioService.getShuffleMode();
			}
			else
			{
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	/**
	 * Stores the list position, player state and current index in the activity's own preferences;
	 * called from onPause and before a refresh.
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{
			// NO_POSITION (-1) when no row is fully visible, which is stored as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (position == RecyclerView.NO_POSITION)
			{
				position = 0;
			}

			SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(LAST_POSITION_KEY, position);

					// Without a list only the scroll position is written.
					if (playlist != null)
					{
						editor.putString(CURRENT_PLAYER_STATE_KEY, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when a service reference is held and its list matches this one. Most control
	 * updates and all service broadcasts depend on it.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
	/**
	 * Before API 23 (M) writing system settings needs no runtime grant, so it counts as granted.
	 */
	private boolean canWriteSettings()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (Settings.System.canWrite(this))
			{
				return(true);
			}
			else
			{
				return(false);
			}
		}
		else
		{
			return(true);
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony present.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Only PHONE_TYPE_NONE reports a device without telephony.
		return(tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Before the menu exists there is no item to animate, so startProgressWhenReady records the
	 * request and onCreateOptionsMenu replays it.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Stops the spinner if the item exists.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, null);
		}

		// Clears a pending start as well, so a later onCreateOptionsMenu does not restart the
		// spinner.
		startProgressWhenReady = false;
	}

	/**
	 * Brings the seek bar, time labels, title and play/pause buttons in line with the service.
	 */
	private void updateSeekBar()
	{
		// Looked up anew on every call, since onStop nulls the field.
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			// The bar is enabled only while the service plays this activity's list; otherwise it
			// is disabled and nothing else changes.
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);

				int seekPos;

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// titleView is null after onStop, after playTrackAt or on the first call,
					// which triggers a title refresh from the service here.
					if (titleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					seekPos = audioService.getPosition();

					if (seekPos != -1)
					{
						seekBar.setProgress(seekPos);

						setCurrentTimeText(TimeFormatter.format(seekPos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					seekPos = audioService.getDuration();

					if (seekPos != -1)
					{
						setTotalTimeText(TimeFormatter.format(seekPos));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					// Starts the one-second progress loop; a paused or stopped player shows a
					// fixed position.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener replaces the previous one on each call.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// fromUser filters out the setProgress calls made by the progress loop and
						// by broadcasts. The label follows the drag even when the seek is not
						// sent.
						if (fromUser && audioService != null)
						{
							if (isPlayingPlaylist())
							{
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
						// Do nothing
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
						// Do nothing
					}
				});

				// Buttons are synced here only on the matching-list branch.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// A disabled bar ignores drags, so no seek can reach a player on another list.
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Puts the current list into the manager's shared slot and asks it to write that list to the
	 * playlist file; PLAYLIST_SAVED is broadcast when done.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.velvibex.okapi.congo.Audio204292.PlaylistManager.action.SAVE", null, this, Audio204292_PlaylistManager.class);
		intent.putExtra("com.velvibex.okapi.congo.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
		// Set before startService, so the manager finds this list when the save request runs.
		Audio204292_PlaylistManager.setLoadedPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Called by the adapter when a row is tapped.
	 */
	@Override
	public final void onTrackClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position >= 0)
		{
			playTrackAt(position);
		}
	}

	/**
	 * Builds a row's context menu. Each entry carries the row position as its item id.
	 */
	@Override
	public final void onTrackContextMenu(ContextMenu menu, int position)
	{
		// An invalid position or missing list leaves the menu empty.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Only a row with an item gets the track info entry.
				menu.add(CONTEXTMENU_TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, matching the check in setSystemSound.
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(CONTEXTMENU_RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(CONTEXTMENU_NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(CONTEXTMENU_ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(CONTEXTMENU_SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		// Analytics title and type reported for this screen.
		return getString(R.string.Audio204292_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Asks the shared static checker, under the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * After the write-settings screen, a grant resumes the pending sound request with the storage
	 * check; a refusal drops it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST)
		{
			if (canWriteSettings())
			{
				// Both pending fields must be set; either at -1 means no request survives.
				if (pendingType != -1 && pendingItemId != -1)
				{
					requestWriteStoragePermission(pendingType, pendingItemId);
				}
			}
			else
			{
				pendingType = -1;
				pendingItemId = -1;
			}
		}

		// The superclass still sees every result, including this request code.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the control bar buttons.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands this activity's list to the service and starts its current index,
					// or 0 without a list, even if the service was playing a different list.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The track index tells the service where to start; resume position is reset
					// above.
					intent.putExtra("com.velvibex.okapi.congo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.velvibex.okapi.congo.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// With the service on another list, previous and next only move the local current
				// index and redraw the rows; nothing plays.
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					// Same local-only move as next below, without a reason argument.
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.TrackAdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for each.
				if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = loadRepeatMode();

				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
				switch (repeatMode)
				{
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

	/**
	 * The group id picks the action and the item id is the row position.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int itemId = menuItem.getItemId();

		// -1 is a menu item without a row position; the superclass handles it.
		if (itemId == -1)
		{
			return super.onContextItemSelected(menuItem);
		}

		switch (menuItem.getGroupId())
		{
			// Each sound entry first makes sure write-settings access is held, then goes to the
			// storage permission; both paths can end in setSystemSound.
			case CONTEXTMENU_RINGTONE_GROUP:
				if (ringtoneEnabled)
				{
					// With access held, the storage check runs next.
					if (canWriteSettings())
					{
						requestWriteStoragePermission(SET_RINGTONE_PERMISSION_REQUEST, itemId);
					}
					else
					{
						requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST, itemId);
					}
				}
				break;
			case CONTEXTMENU_NOTIFICATION_GROUP:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestWriteStoragePermission(SET_NOTIFICATION_PERMISSION_REQUEST, itemId);
					}
					else
					{
						requestWriteSettingsPermission(SET_NOTIFICATION_PERMISSION_REQUEST, itemId);
					}
				}
				break;
			case CONTEXTMENU_ALARM_GROUP:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestWriteStoragePermission(SET_ALARM_PERMISSION_REQUEST, itemId);
					}
					else
					{
						requestWriteSettingsPermission(SET_ALARM_PERMISSION_REQUEST, itemId);
					}
				}
				break;
			case CONTEXTMENU_SHARE_GROUP:
				if (shareEnabled)
				{
					Intent intent;

					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemId);
						if (item != null)
						{
							String message = describeItem(item);
							// An empty description falls back to listening_to with the app name.
							String shareText = message.length() == 0
								? getString(R.string.listening_to, Utils.getAppName(this, accentColor)) : message;

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			case CONTEXTMENU_TRACK_INFO_GROUP:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemId);
					if (item != null)
					{
						// Setting trackInfoItem before showDialog lets onPrepareDialog find the
						// item and start the lookup.
						trackInfoItem = item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case CONTEXTMENU_DOWNLOAD_PLAY_GROUP:
				if (playlist != null)
				{
					// Download and play: the autoplay flag is true here and false in the plain
					// download case below.
					AudioItem item = playlist.getItem(itemId);
					// Only remote, non-live items are fetched. With no bound cache service
					// the request goes out as an intent instead.
					if (item != null && item.isRemote() && !item.type.isLiveStream())
					{
						if (cacheService != null)
						{
							// The bound service gets the call directly, with the third argument as
							// the autoplay flag.
							cacheService.download(item.uri, false, true);
						}
						else
						{
							Intent intent = new Intent("com.velvibex.okapi.congo.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.velvibex.okapi.congo.extra.FROM_URI", item.uri);
							intent.putExtra("com.velvibex.okapi.congo.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			case CONTEXTMENU_DOWNLOAD_GROUP:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemId);
					if (item != null && item.isRemote() && !item.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.download(item.uri, false, false);
						}
						else
						{
							Intent intent = new Intent("com.velvibex.okapi.congo.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.velvibex.okapi.congo.extra.FROM_URI", item.uri);
							intent.putExtra("com.velvibex.okapi.congo.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case CONTEXTMENU_CANCEL_DOWNLOAD_GROUP:
				if (playlist != null && cacheService != null)
				{
					AudioItem item = playlist.getItem(itemId);
					if (item != null)
					{
						cacheService.cancelDownload(item.uri);
					}
				}
				break;
			case CONTEXTMENU_PLAY_GROUP:
				// Play and stream both start the track the same way; playbackMode is not
				// consulted.
				playTrackAt(itemId);
				break;
			case CONTEXTMENU_STREAM_GROUP:
				playTrackAt(itemId);
				break;
			case CONTEXTMENU_PAUSE_GROUP:
				// Pause and stop act only when the service plays this list and the row is its
				// current track.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.resumePosition = 0;
					audioService.setResumeEnabled(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case CONTEXTMENU_STOP_GROUP:
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.resumePosition = 0;
					audioService.setResumeEnabled(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// Rewind sets the stored position to 0; for the playing row it also seeks the player
			// to 0.
			case CONTEXTMENU_REWIND_GROUP:
				if (audioService != null && playlist != null)
				{
					boolean changed;

					// The row is current in the service, so the player seeks and the cache record
					// is reset too.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.resumePosition = 0;
						audioService.setResumeEnabled(false);
						audioService.seekTo(0);

						if (cacheService != null)
						{
							cacheService.setPosition(playlist.getUri(itemId), 0);
						}

						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setPosition(playlist.getUri(itemId), 0);
						changed = true;
					}
					else
					{
						changed = false;
					}

					// Rows are redrawn only when some position was reset.
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file, directly through the bound service or as a DELETE intent
			// when none is bound.
			case CONTEXTMENU_DELETE_GROUP:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemId);
					if (item != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(item.uri);
						}
						else
						{
							Intent intent = new Intent("com.velvibex.okapi.congo.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.velvibex.okapi.congo.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;
			// Unknown groups go to the superclass; every handled group returns true below even
			// when its guard skipped the work.
			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Sets up the controls and list, restores saved state, decides how the playlist is obtained,
	 * and applies theme colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio204292_activity_title);

		// The music controls come from a stub inflated here, so their buttons can be looked up
		// right after.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id rather than giving it the stub's.
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler; it is used without a null check here and in many
		// handlers.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// accentColor is -1 only before its first resolution.
		if (accentColor == -1)
		{
			accentColor = Utils.getAccentColor(this);
		}

		boolean busyWithTrackInfo;

		// Restores the dialog, spinner, refresh and title state written by onSaveInstanceState.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			lastBadUrl = savedInstanceState.getString(LAST_BAD_HTML_KEY);
			trackInfoItem = savedInstanceState.getParcelable(IS_GETTING_TRACK_INFO_KEY);
			// A pending lookup or an open dialog counts as busy, which makes the file load below
			// pass a max age of 0.
			busyWithTrackInfo = trackInfoItem != null || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_POS_KEY, 0);

			// The saved title is shown before the service connects.
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			// startProgressWhenReady is replayed by onCreateOptionsMenu.
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_CAN_EXPAND_KEY);
		}
		else
		{
			busyWithTrackInfo = false;
		}

		// Cleared on every create; a refresh is never carried over.
		refreshPending = false;

		// When the manager is not loading or expanding, an expandable list is loaded from file, and
		// a fixed one is built here from the resource arrays.
		if (!Audio204292_PlaylistManager.isLoading(this))
		{
			// Expandability is computed from the track type and file arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio204292_track_types,
				R.array.Audio204292_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Example: a fresh start asks for a file no older than ONE_DAY; a restore while a
				// lookup or info dialog is open passes 0.
				loadPlaylistFromFile(!showingTrackInfo && !busyWithTrackInfo ? ONE_DAY : 0L);
			}
			else
			{
				// A fixed list is built here from the four resource arrays and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio204292/playlist_680014_580972_204292";

				builder.fromResources(this, R.array.Audio204292_track_files,
					R.array.Audio204292_track_titles, R.array.Audio204292_track_descriptions,
					R.array.Audio204292_track_types);
				builder.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
				builder.shuffleMode = loadShuffleMode();
				builder.repeatMode = loadRepeatMode();
				builder.reference = getClass().getName();

				playlist = builder.build();

				refreshTrackList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// While the manager is loading or expanding, expandability is recomputed only on a
				// fresh start. A restored state keeps its saved flags.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio204292_track_types,
					R.array.Audio204292_track_files);
			}

			// A running expansion restarts the spinner, deferred until the menu exists.
			if (Audio204292_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The rotation is read once here.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			screenRotation = display.getRotation();
		}

		// -1 makes applyThemeColors derive the colour from the toolbar style until
		// onToolbarSwatchReady supplies an accent.
		applyThemeColors(-1);
	}

	/**
	 * Builds the two managed dialogs; the superclass handles any other id.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
				// fields and scroll view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						// OK and cancel both clear showingTrackInfo, so a later save records the
						// dialog as closed.
						@Override
						public final void onClick(DialogInterface dialogInterface, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// Indeterminate, since the lookup reports no progress.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling during a lookup stops the task and removes the dialog so it
						// is rebuilt next time. Without a running task the dialog just closes and
						// stays cached.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Inflates the list menu and keeps or removes the share and refresh items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// An enabled share item always shows as an action with the share icon.
		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only when needRefreshAction is set. Otherwise refreshItem is null
		// and the animation helpers skip it.
		if (needRefreshAction)
		{
			// refreshItem is set before a deferred animation is replayed, so startRefreshAnimation
			// finds it.
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Cancels a running lookup and drops the lookup item and the service reference.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		trackInfoItem = null;
		audioService = null;
	}

	/**
	 * Handles the options menu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		switch (item.getItemId())
		{
			case R.id.share:
			{
				String message = "";

				// Share prefers the service's now-playing text, unless it is empty or no_track,
				// plus the current item's shareable uri. Without a loaded track the list's current
				// item is described; with nothing at all the message names the app.
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUrl())
					{
						if (message.length() > 0)
						{
							message += " ";
						}

						message += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// describeItem returns an empty string for a null item, which falls through to
					// the app-name message.
					message = describeItem(playlist.getCurrentItem());
				}

				// Example: no track and no current index give listening_to with the app name.
				String shareText = message.length() == 0
					? getString(R.string.listening_to, Utils.getAppName(this, accentColor)) : message;

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);

				handled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				handled = true;
				break;
			// The scroll position is saved first, so refreshTrackList can restore it after the
			// expanded list arrives.
			case R.id.refresh:
				savePosition();
				expandPlaylist();

				handled = true;
				break;
			// Shuffle choices return false, so the superclass also sees the item.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			// Repeat choices need a list; without one the superclass gets the item.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			// Always reports that there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				handled = false;
				break;
		}

		// The superclass is asked only when nothing here handled the item.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position and state on every pause.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePosition();

		// A pause ends the configuration-change marker.
		configChanging = false;
	}

	/**
	 * Runs before each showing of a managed dialog. For the info dialog it writes every field into
	 * trackInfoView; for the progress dialog it starts the lookup for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Fields are written only while showingTrackInfo is set and the view exists.
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// An empty title falls back to track_has_no_title.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleText.setText(trackInfoTitle);
					}
					else
					{
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				// Each optional field hides its heading, divider and text together when empty and
				// shows all three otherwise. Album, year, stream and description below follow the
				// same pattern.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

				// The stream section is filled only by showTrackInfo with real metadata; file
				// lookups set it to "".
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);

				// The description comes from the playlist item for every kind of lookup.
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// trackInfoScrollY is 0 for a new lookup and the saved offset after
						// recreation.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Restore the scroll position once the text has been laid out
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// Starts the lookup for the item chosen in the context menu or restored from instance
			// state.
			final AudioItem item = trackInfoItem;

			if (item != null)
			{
				// Live streams are queried online; assets and other files are read by their own
				// tasks.
				if (item.type.isLiveStream())
				{
					// A live stream whose uri equals lastBadUrl skips the network lookup and
					// opens the dialog with TrackMetadata.empty(). A null uri takes the same path,
					// because differsFromLastBadUrl returns false for null.
					if (differsFromLastBadUrl(item.uri))
					{
						trackInfoItem = item;

						// The listener reports the online result for this item back to this
						// activity.
						OnlineInfoTask.ResultListener listener = new TrackInfoListener(this, item);

						OnlineInfoTask task = new OnlineInfoTask(listener);
						infoTask = task;
						// The uri is the only argument passed to the task.
						task.execute(new String[] { item.uri });
					}
					else
					{
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else
				{
					trackInfoItem = item;

					// Called by the asset or cache task. It clears the pending lookup, fills the
					// fields and switches to the info dialog on the handler's thread. An empty
					// title falls back to the item title and the stream section is blanked.
					ExpandTask.Listener listener = new ExpandTask.Listener()
					{
						@Override
						public void onTrackInfo(String title, String album, String artist, String year)
						{
							infoTask = null;
							trackInfoItem = null;

							// Example: an empty title with item title "Track 1" shows "Track 1".
							trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
							trackInfoArtist = artist;
							trackInfoAlbum = album;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);

										trackInfoScrollY = 0;
										showingTrackInfo = true;

										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};

					// Assets are opened from the playlist's folder inside the APK.
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						infoTask = task;

						try
						{
							String uri = item.uri;
							String folder = playlist.folder;
							// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
							// or empty folder uses the uri alone.
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

							// openFd throws IOException when the asset cannot be opened.
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						}
						catch (IOException e)
						{
							// On failure the info dialog still opens, showing the item title and
							// description.
							e.printStackTrace();

							infoTask = null;
							trackInfoItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										showTrackInfo(item, null);
									}
								});
							}
						}
					}
					else
					{
						// Any other item is looked up by uri through the cache task.
						CacheTrackInfoTask task = new CacheTrackInfoTask(listener);
						infoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			}
			else if (handler != null)
			{
				// No item to look up; removal is posted, so it happens after this prepare call
				// returns.
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				// SEQUENTIAL checks shuffle off; any other mode checks shuffle on.
				MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				// Unknown repeat modes check off.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int checkedId;

				switch (repeatMode)
				{
					case OFF:
						checkedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						checkedId = R.id.repeat_mode_off;
						break;
				}

				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Applies the pending sound only when the first result is a grant, using pendingItemId for the
	 * track.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case SET_RINGTONE_PERMISSION_REQUEST:
				// An empty result array, as when the request is interrupted, does nothing.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSystemSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case SET_NOTIFICATION_PERMISSION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSystemSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case SET_ALARM_PERMISSION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSystemSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared in every case, including codes passed to the superclass.
		pendingType = -1;
		pendingItemId = -1;
	}

	/**
	 * For expandable lists, refreshes ads and resyncs with the manager's last status.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Fixed lists were built from resources in onCreate and need no resync.
		if (playlistExpandable)
		{
			AdHelper.refresh();

			// EXPANDED re-runs the expansion and SAVED reloads the file with ONE_DAY; any other
			// status does nothing.
			PlaylistStatus status = Audio204292_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistFromFile(ONE_DAY);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * The platform calls this only when the activity is torn down for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change in progress; onPause resets it.
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves everything onCreate restores.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// trackInfoItem is parcelled only while a lookup is pending, so a restore restarts only an
		// unfinished lookup.
		if (trackInfoItem != null)
		{
			outState.putParcelable(IS_GETTING_TRACK_INFO_KEY, trackInfoItem);
		}

		outState.putString(LAST_BAD_HTML_KEY, lastBadUrl);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

		// The scroll offset is stored only while the info dialog is showing; otherwise a restore
		// reads the default 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_POS_KEY, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

		outState.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_KEY, needRefreshAction);
		outState.putBoolean(PLAYLIST_CAN_EXPAND_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	/**
	 * Reads the playback mode, binds the player service, registers the three receivers and syncs
	 * the seek bar.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Read on every start, so a changed preference applies on return.
		playbackMode = PodcastPreferences.getPlaybackMode(this);

		// Guarded by both flags so a bind still in progress is not issued twice.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent intent = new Intent("com.velvibex.okapi.congo.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.velvibex.okapi.congo.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, so repeated starts do not
		// register twice.
		if (serviceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.velvibex.okapi.congo.broadcast.STATE_CHANGED");
			filter.addAction("com.velvibex.okapi.congo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.velvibex.okapi.congo.broadcast.POSITION_CHANGED");
			filter.addAction("com.velvibex.okapi.congo.broadcast.TRACK_CHANGED");
			filter.addAction("com.velvibex.okapi.congo.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null)
			{
				registerReceiver(serviceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.velvibex.okapi.congo.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.velvibex.okapi.congo.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.velvibex.okapi.congo.Audio204292.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.velvibex.okapi.congo.Audio204292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.velvibex.okapi.congo.Audio204292.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.velvibex.okapi.congo.Audio204292.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.velvibex.okapi.congo.Audio204292.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Uses any service reference kept from an earlier connection; on a first start the bar
		// stays disabled until onServiceConnected calls this again.
		updateSeekBar();
	}

	/**
	 * Reverses onStart and saves an expandable list.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Expandable lists are saved on stop unless the manager is saving or expanding right now.
		if (playlistExpandable && !Audio204292_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		// A running cleanup pass is cancelled; its loop checks isCancelled between tracks.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A pending bind, or one whose service dropped, is unbound too.
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (serviceReceiver != null)
		{
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropped so the next start looks the views up again.
		titleView = null;
		seekBar = null;

		// Also clears a pending spinner request.
		stopRefreshAnimation();
	}

	/**
	 * Colours chosen for the toolbar, applied to the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int accentColor)
	{
		// -1 means no background colour; the controls keep theirs.
		if (backgroundColor != -1)
		{
			controlsBackgroundColor = backgroundColor;

			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(controlsBackgroundColor);
			}
		}

		// The accent is passed through, so -1 here makes applyThemeColors use the toolbar style's
		// contrast colour.
		applyThemeColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives SetRingtoneService's result broadcasts; both outcomes are ignored.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.velvibex.okapi.congo.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// No action needed
			}
			else if ("com.velvibex.okapi.congo.SetRingtoneService.ERROR".equals(action))
			{
				// No action needed
			}
		}
	}

	/**
	 * Turns the manager's broadcasts into playlist changes. LOADED and EXPANDED take the manager's
	 * shared list, reapply the stored modes, hand it to the service and redraw. LOADED also saves
	 * the list back and restarts blinking when paused. NOT_LOADED falls back to expanding, and an
	 * ERROR with ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.velvibex.okapi.congo.Audio204292.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the local list is replaced: true when the service has no list or
				// one matching the old local list.
				boolean sameList = (audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

				// Replacing the playlist. Reestablish shuffle and repeat modes just in case.

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				// The list the manager read from file, taken from its shared slot.
				Playlist loadedPlaylist = Audio204292_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					// The stored modes override whatever the file held.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Moves the service's current index into the new list before the service is
					// handed it.
					updatePlaylistService(playlist);

					refreshTrackList();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					// Written back through the manager's save action, which ends in
					// PLAYLIST_SAVED.
					savePlaylist();

					// A service that had no list or this one's old list gets the new list
					// outright, with resume position 0.
					if (sameList)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					updateSeekBar();

					// Resumes the paused-time blink that the new views would otherwise not show.
					if (audioService != null && isPlayingPlaylist())
					{
						if (audioService.getState() == AudioService.PlayerState.Paused)
						{
							if (blinkTimer != null)
							{
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.velvibex.okapi.congo.Audio204292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Playlist could not be loaded from file. Expand it again.
				expandPlaylist();
			}
			else if ("com.velvibex.okapi.congo.Audio204292.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Set the playlist again so that any track titles that may have been expanded
				// will show up.

				boolean sameList = (audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

				// Replacing the playlist. Reestablish shuffle and repeat modes just in case.

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				// Expansion uses the same shared slot as loading.
				Playlist expandedPlaylist = Audio204292_PlaylistManager.getLoadedPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updatePlaylistService(playlist);

					refreshTrackList();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					if (sameList)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				// The spinner stops even when no list came back.
				stopRefreshAnimation();
			}
			else if ("com.velvibex.okapi.congo.Audio204292.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// No action needed
			}
			else if ("com.velvibex.okapi.congo.Audio204292.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only a status extra naming ERROR_EXPANDING changes anything; other errors are
				// ignored.
				String status = intent.getStringExtra("com.velvibex.okapi.congo.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus)
					{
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
	 * Ignores every broadcast while the service plays a different list. State changes drive the
	 * title, buttons, seek bar and blinking and then redraw all rows; position and text broadcasts
	 * update the bar and title; errors replace the title with the message.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Checked on every broadcast, so switching lists silences updates without
			// unregistering.
			if (isPlayingPlaylist())
			{
				if ("com.velvibex.okapi.congo.broadcast.STATE_CHANGED".equals(action))
				{
					String playerStateName = intent.getStringExtra("com.velvibex.okapi.congo.extra.STATE");

					// valueOf throws for a null or unknown state name.
					AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateName);

					switch (playerState)
					{
						// Preparing already shows pause and resets the time to 0:00.
						case Preparing:
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}

							// Passing true still shows play when the lists stop matching, since
							// updatePlayPauseButtons checks that too.
							updatePlayPauseButtons(true);

							if (blinkTimer != null && currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");

							break;
						// Playing resyncs the bar, which also restarts the progress loop.
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);

							if (blinkTimer != null && currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							break;
						// Paused starts the blink; the time stays at the last position.
						case Paused:
							updatePlayPauseButtons(false);

							if (blinkTimer != null)
							{
								blinkTimer.start();
							}

							break;
						// Stopped resets the bar and time and stops blinking.
						case Stopped:
							if (seekBar == null)
							{
								seekBar = findViewById(R.id.seekbar);
							}

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);

							if (blinkTimer != null && currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// The title is cleared unless it already reads no_track.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;
						default:
							break;
					}

					// Rows are redrawn after every state change so their playing marks follow the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.velvibex.okapi.congo.broadcast.POSITION_CHANGED".equals(action))
				{
					// Broadcast positions move the bar directly; a missing extra reads as 0.
					if (seekBar != null)
					{
						int position = intent.getIntExtra("com.velvibex.okapi.congo.extra.SEEK_POSITION", 0);

						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.velvibex.okapi.congo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText = intent.getStringExtra("com.velvibex.okapi.congo.extra.NOW_PLAYING_TEXT");

					// Example: an empty text shows no_track; a non-empty text arriving while the
					// player is stopped blanks the title, unless it already reads no_track.
					if (nowPlayingText == null || nowPlayingText.length() == 0)
					{
						nowPlayingText = getString(R.string.no_track);
					}
					else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}

					setTrackTitle(nowPlayingText);
				}
				else if ("com.velvibex.okapi.congo.broadcast.TRACK_CHANGED".equals(action))
				{
					// No action needed
				}
				else if ("com.velvibex.okapi.congo.broadcast.ERROR".equals(action))
				{
					// An error message replaces the title; a missing message leaves it unchanged.
					String errorMessage = intent.getStringExtra("com.velvibex.okapi.congo.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Background pass that reconciles the cache service's records with the files on disk and with
	 * what the player is doing, returning whether any record changed. activity must be set before
	 * execute, since doInBackground reads it right away.
	 */
	final class CacheCleanupTask extends AsyncTask
	{
		/**
		 * The activity whose list, services and views the task reads.
		 */
		Audio204292 activity;

		@Override
		protected final Object doInBackground(Object[] objects)
		{
			int trackCount;
			boolean shouldInvalidate = false;

			// Without a list or a connected cache service the pass changes nothing and returns
			// false.
			if (activity.playlist != null && activity.cacheService != null)
			{
				// With caching off every record marked cached is cleared, whether or not its file
				// exists.
				boolean keepCached = CachePrefs.isCacheEnabled();
				boolean queueDownloads = CachePrefs.isAutoDownloadEnabled();

				// With a service the pass also syncs play states; without one only the disk check
				// runs.
				if (activity.audioService != null)
				{
					boolean audioServiceHasSameTracks = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another list, currentItem is AudioItem.empty() and
					// the audioServiceHasSameTracks checks below keep any track from being treated
					// as playing.
					AudioItem currentItem = (audioServiceHasSameTracks ? activity.audioService.getCurrentItem() : AudioItem.empty());

					// The loop stops early once the task is cancelled.
					trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String path = track.uri;
							CacheItem item;
							boolean isCurrent = track.isSameTrack(currentItem);

							// Only tracks with a cache record are checked against disk and queue
							// state.
							if (activity.cacheService.contains(path))
							{
								item = activity.cacheService.getItem(path);
								if (item.cached)
								{
									// Example: caching on but the file deleted marks the record
									// not downloaded; caching off marks every cached record that
									// way.
									boolean isInvalid = !activity.isCachedFileOnDisk(path);
									boolean shouldNotBeCached = !keepCached || isInvalid;

									if (shouldNotBeCached)
									{
										activity.cacheService.setDownloaded(path, false);
										shouldInvalidate = true;
									}
								}

								// The state is read from the same record fetched above, after any
								// downloaded flag change.
								CacheItem.CacheState cacheState = item.state;

								// Queued items start downloading only when queueing is enabled and
								// the track is remote and not live.
								if (queueDownloads && cacheState == CacheItem.CacheState.QUEUED)
								{
									// Start downloading items that are waiting in the queue

									if (track.isRemote() && !track.type.isLiveStream())
									{
										// The download is queued without autoplay.
										activity.cacheService.download(track.uri, false, false);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING)
								{
									// A record still marked playing or streaming becomes STOPPED
									// once it is no longer the service's current track.
									if (!audioServiceHasSameTracks || !isCurrent)
									{
										// This item is no longer the one being played

										activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);

										shouldInvalidate = true;
									}
								}
							}
							// The current track's record is set from the live player even when the
							// cache had no record for it: STREAMING or PLAYING while playing,
							// PAUSED while paused; a stopped player leaves it alone.
							if (audioServiceHasSameTracks && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);

										shouldInvalidate = true;
									}
									else
									{
										activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);

										shouldInvalidate = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);

									shouldInvalidate = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the on-disk check runs.
					trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String path = track.uri;
							if (activity.cacheService.contains(path))
							{
								CacheItem item = activity.cacheService.getItem(path);
								if (item.cached)
								{
									boolean isInvalid = !activity.isCachedFileOnDisk(path);
									boolean shouldNotBeCached = !keepCached || isInvalid;

									if (shouldNotBeCached)
									{
										activity.cacheService.setDownloaded(path, false);
										shouldInvalidate = true;
									}
								}
							}
						}
					}
				}
			}

			// Boxed for AsyncTask's untyped result.
			return(Boolean.valueOf(shouldInvalidate));
		}

		@Override
		protected final void onCancelled()
		{
			// Do nothing
		}

		@Override
		protected final void onPostExecute(Object object)
		{
			// The Boolean built in doInBackground.
			Boolean shouldInvalidate = (Boolean)object;

			// Rows are redrawn only for an uncancelled run that changed a record and while the
			// list view exists.
			if (!isCancelled() && shouldInvalidate && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
