/*
 * Background worker that loads a saved playlist from a file, expands the in-memory playlist with
 * tracks from string-array resources, and saves it back, reporting each outcome by broadcast.
 * Intents are queued and handled one at a time on the IntentService worker thread. A CANCEL intent
 * is acted on at once in onStartCommand on the main thread, which flags the running store or
 * builder. Every status change is also committed to private SharedPreferences, so static helpers
 * such as isLoading can read it from any context. The static loadedPlaylist carries a load or
 * expand result to a later expand, a save, and callers.
 */
package com.velvibex.okapi.congo;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio204292_PlaylistManager extends IntentService {
	/**
	 * These fields are volatile because the main thread writes them in onStartCommand and
	 * onDestroy while the worker thread reads them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent and never cleared in this instance, so any later LOAD or EXPAND
	 * handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives service instances; it is replaced on a successful load or expand, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist loadedPlaylist;

	public Audio204292_PlaylistManager() {
		super("Audio204292_PlaylistManager");
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Returns the playlist only when it is fresh; otherwise it returns null and leaves the reason
	 * in status. The store goes into the field before loading so that a cancel can reach it
	 * mid-load. If the store reports cancelled, status stays LOADING and the caller detects the
	 * cancel.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist result = null;
		
		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
				long now = System.currentTimeMillis();
				
				store.load(this, fileName);
				if (!store.isCancelled() && !store.isFailed()) {
					// The age is measured from a time taken before the load. Example: with the
					// default 86,400,000 ms and a file saved 30 hours earlier, the age is
					// 108,000,000, which means STALE and no playlist. A maxAgeMillis of 0 or less
					// skips the check; a negative age counts as stale.
					long age = now - store.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (store.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Returns UNKNOWN when no STATUS key is stored. The preferences name must match the one in
	 * setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.velvibex.okapi.congo.Audio204292.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs != null && prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty name, gives ERROR_SAVING plus an ERROR broadcast.
	 * Success gives SAVED and a PLAYLIST_SAVED broadcast carrying the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		store = new Playlist.PlaylistStore(playlist);
		if (store != null) {
			try {
				store.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction("com.velvibex.okapi.congo.Audio204292.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.velvibex.okapi.congo.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * The field is set first, then commit() writes synchronously, so readStatus sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.velvibex.okapi.congo.Audio204292.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status field, so setStatus must be called before this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.velvibex.okapi.congo.Audio204292.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velvibex.okapi.congo.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.velvibex.okapi.congo.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.velvibex.okapi.congo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * isLoading counts EXPANDING as loading, and isSaving below counts it as saving too.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A store that is running or pending is marked cancelled unless a save is under way; a
		// builder that is pending or running is cancelled.
		if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending())) {
			store.state = Playlist.PlaylistStore.State.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.velvibex.okapi.congo.Audio204292.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra("com.velvibex.okapi.congo.PlaylistManager.extra.FILENAME");
				// The default maximum age is 24*60*60*1000 = 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra("com.velvibex.okapi.congo.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
				
				// Cancellation is checked after the load returns. expander may still be left from
				// an earlier EXPAND handled by this instance.
				if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction("com.velvibex.okapi.congo.Audio204292.PlaylistManager.broadcast.PLAYLIST_LOADED");
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The static is set before the broadcast, so receivers calling
						// getLoadedPlaylist see the new playlist.
						loadedPlaylist = playlist;
						
						playlistLoadedIntent.putExtra("com.velvibex.okapi.congo.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(playlistLoadedIntent);
					}
				} else {
					Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction("com.velvibex.okapi.congo.Audio204292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Status can be STALE, NOT_FOUND or ERROR_LOADING.
					playlistNotLoadedIntent.putExtra("com.velvibex.okapi.congo.PlaylistManager.extra.STATUS", status.name());
					playlistNotLoadedIntent.putExtra("com.velvibex.okapi.congo.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(playlistNotLoadedIntent);
				}
			} else if ("com.velvibex.okapi.congo.Audio204292.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Reading the static once keeps a single source for the whole expansion.
				Playlist sourcePlaylist = loadedPlaylist;
				if (sourcePlaylist != null) {
					final String sourcePlaylistId = sourcePlaylist.id;
					
					// Each of these extras defaults to 0 and goes straight to getStringArray, so
					// every one must name a string-array resource.
					final int fileResId = intent.getIntExtra("com.velvibex.okapi.congo.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titleResId = intent.getIntExtra("com.velvibex.okapi.congo.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionResId = intent.getIntExtra("com.velvibex.okapi.congo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.velvibex.okapi.congo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.velvibex.okapi.congo.PlaylistManager.extra.FILENAME");
					// An empty name turns saving off. A null name passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.velvibex.okapi.congo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else {
						if (sourcePlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The builder goes into the field before building so that a CANCEL
								// in onStartCommand can call cancel() on it during addTracks or
								// build.
								expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
								if (expander != null) {
									String[] files = resources.getStringArray(fileResId);
									String[] titles = resources.getStringArray(titleResId);
									String[] descriptions = resources.getStringArray(descriptionResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									// The result keeps the source's id, title and these four
									// fields; tracks are added only from the four arrays.
									expander.annotation = sourcePlaylist.annotation;
									expander.info = sourcePlaylist.info;
									expander.creator = sourcePlaylist.creator;
									expander.image = sourcePlaylist.image;

									playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// A cancel seen before building has been reported above.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction("com.velvibex.okapi.congo.Audio204292.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Set before the broadcast for the same reason as after a load.
							loadedPlaylist = playlist;
							
							playlistExpandedIntent.putExtra("com.velvibex.okapi.congo.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(playlistExpandedIntent);
						}
						
						// The save runs after the PLAYLIST_EXPANDED broadcast, so receivers get
						// that broadcast first and then a SAVED or ERROR broadcast.
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				} else {
					// Without a loaded playlist there is no id to report, so the ERROR broadcast
					// carries neither a name nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.velvibex.okapi.congo.Audio204292.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again; a null loadedPlaylist ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.velvibex.okapi.congo.PlaylistManager.extra.FILENAME"));
			} else if ("com.velvibex.okapi.congo.Audio204292.PlaylistManager.action.CANCEL".equals(action)) {
				// Deliberately empty. Handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// CANCEL is handled here because onHandleIntent would only reach it after the current
			// job. super still queues the intent, and onHandleIntent then ignores it.
			if ("com.velvibex.okapi.congo.Audio204292.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistStore.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
