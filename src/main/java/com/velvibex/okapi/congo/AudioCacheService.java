package com.velvibex.okapi.congo;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.velvibex.okapi.congo.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Service that manages a collection/map of file download information ({@link CacheItem}, embedded
 * within {@link AudioCacheMap}), including downloading files, stopping downloads, determining if files
 * have been downloaded, and deleting files.
 */
public class AudioCacheService extends Service implements AudioCache {
	private AudioCache cache = new AudioCacheMap();
	
	private boolean saving;
	private String savingFileName;
	private boolean loading;
	private String loadingFileName;
	
	private StatusListener statusListener;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	
	/**
	 * These start as empty strings, so the equals checks against them never compare with null.
	 */
	private String loadedFileName = "", queuedLoadFileName = "";
	
	private final Handler handler = new Handler();
	
	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<AudioCacheService>(this);
	}
	
	@Override
	public void onCreate() {
		// A null or EMPTY map is replaced by a fresh one, so the listener set below always has a
		// real map to attach to.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		// Every status change in the cache is broadcast first and then forwarded to the optional
		// local listener.
		cache.setStatusListener(new StatusListener() { @Override	public void onStatusChanged(String file, CacheState status) {
			broadcastStatusChange(file, status);
			if (statusListener != null) {
				statusListener.onStatusChanged(file, status);
			}
		}});
		
		// Connect to the FileDownloader to now listen for broadcast updates from anything it does.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.velvibex.okapi.congo.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.velvibex.okapi.congo.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.velvibex.okapi.congo.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.velvibex.okapi.congo.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		
		// Now also connect to the AudioCacheSaver so can listen for broadcast updates from anything it does (because it lets us know when safe to launch AudioCacheLoader).
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.velvibex.okapi.congo.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.velvibex.okapi.congo.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.velvibex.okapi.congo.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// No save or load is running when the receivers are first registered.
				saving = false;
				savingFileName = "";
			}
		}
		
		// Now also connect to the AudioCacheLoader so can listen for broadcast updates from anything it does.
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.velvibex.okapi.congo.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.velvibex.okapi.congo.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.velvibex.okapi.congo.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}
		}
	}

	/**
	 * Registers a receiver for broadcasts sent from within this app only.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From API 33 the receiver is registered as not exported, so only broadcasts from this app
		// reach it. Older releases have no such flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.velvibex.okapi.congo.AudioCache.action.START")) {
			// Just leave us running as a service in the background, for future commands
		}
		else if (action.equals("com.velvibex.okapi.congo.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.velvibex.okapi.congo.extra.FILENAME");
			// A missing or empty FILENAME extra falls back to the default cache file. LOAD_CACHE
			// below does the same.
			if (filename == null || filename.length() == 0) {
				filename = "com.velvibex.okapi.congo_cache.dat";
			}
			saveCache(filename);
		}
		else if (action.equals("com.velvibex.okapi.congo.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.velvibex.okapi.congo.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = "com.velvibex.okapi.congo_cache.dat";
			}
			loadCache(filename);
		}
		else if (action.equals("com.velvibex.okapi.congo.AudioCache.action.SET_ITEM")) {
			// Not handled
		}
		else if (action.equals("com.velvibex.okapi.congo.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.velvibex.okapi.congo.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.velvibex.okapi.congo.extra.OVERWRITE", false),
					autoplay = intent.getBooleanExtra("com.velvibex.okapi.congo.extra.AUTOPLAY", false);
			download(fromUri, overwrite, autoplay);
		}
		else if (action.equals("com.velvibex.okapi.congo.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.velvibex.okapi.congo.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}
		// The service is not restarted with these commands if the system kills it.
		return Service.START_NOT_STICKY;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return true; // allows onRebind when clients bind again
	}
	
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null; // release our listener to the FileDownloader
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null; // release our listener to the AudioCacheSaver
			// Clearing savingFileName here means the final saveCache below will always start, even
			// if a save of the same file was still in progress.
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null; // release our listener to the AudioCacheLoader
			loading = false;
			loadingFileName = "";
		}
		// This save must run before cache is set to null, because saveCache does nothing once
		// cache is null. The saver receiver is already unregistered at this point, so the result
		// of this last save is not handled here.
		saveCache(loadedFileName);
		if (cache != null) {
			cache.setStatusListener(null); // explicitly release our listener to the cache
		}
		cache = null;
	}
	
	/**
	 * Switches to the cache stored in the given file. If no cache is loaded yet, loads it directly; otherwise saves
	 * the currently loaded cache first and loads the new one once saving has finished.
	 * @param toFilename
	 */
	public void switchCache(String toFilename) {
		// An empty name does nothing.
		if (toFilename.length() > 0) {
			if (loadedFileName == null || loadedFileName.length() == 0) {
				loadCache(toFilename);
			}
			else if (!toFilename.equals(loadedFileName)) {
				// The load is queued instead of started so the current cache is saved before it is
				// replaced. The queued load starts from the AudioCacheSaverReceiver when SAVED,
				// CANCELLED or ERROR arrives for the file being saved. If that file is already
				// being saved, saveCache starts nothing and the queue waits for the save already
				// running.
				queuedLoadFileName = toFilename;
				saveCache(loadedFileName); // only saves if conditions right: not null/empty, cache exists, and filename not currently being saved.
			}
			else {
				// Switching to the file that is already loaded drops any switch still queued.
				queuedLoadFileName = "";
			}
		}
	}
	
	/**
	 * Starts the AudioCacheLoader for the given file, unless that file is already being loaded.
	 * @param filename
	 */
	void loadCache(final String filename) {
		// A load of the file already being loaded is not started twice. Empty names and a missing
		// cache are ignored.
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFileName)) {
			// Start up a new loading service
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.velvibex.okapi.congo.extra.FILENAME", filename);
			loading = true;
			loadingFileName = filename;
			startService(intent);
			// Clearing the queue here stops the saver receiver from starting a second load of the
			// same file.
			if (filename.equals(queuedLoadFileName)) {
				queuedLoadFileName = "";
			}
		}
	}
	
	/**
	 * Starts the AudioCacheSaver for the given file, unless that file is already being saved.
	 * @param filename
	 */
	private void saveCache(final String filename) {
		// A null or empty name, a missing cache, or a save already running for this same name
		// starts nothing. A save of a different name replaces savingFileName, so only that name's
		// result is handled afterwards.
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
			// Start up a new saving service
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// cache must be an AudioCacheMap here, since it travels to the saver as a parcelable
			// extra.
			intent.putExtra("com.velvibex.okapi.congo.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			intent.putExtra("com.velvibex.okapi.congo.extra.FILENAME", filename);
			saving = true;
			savingFileName = filename;
			startService(intent);
		}
	}
	
	/**
	 * Starts downloading the given cache item. If it is already downloaded and its file exists (and overwrite is off),
	 * nothing is downloaded and an "already in cache" broadcast is sent instead.
	 * @param name the cache item's name
	 * @param overwrite When true, downloads again even if the file is already in the cache
	 * @param autoplay When true, auto-opens (auto-plays)
	 * @return true if a download was started or the file was already in the cache
	 */
	public boolean download(String name, boolean overwrite, boolean autoplay) {
		// Null or empty names and a missing cache return false without any broadcast.
		if (cache != null && name != null && name.length() > 0) {
			// Short-circuit order: the file's existence is checked only for items already marked
			// downloaded. An item marked downloaded whose file is gone is downloaded again.
			if (overwrite || !cache.isDownloaded(name) || !new File(cache.getFilePath(name)).exists()) { // also re-download if the file went missing
				// When storage is not writable, nothing is queued and the method falls through to
				// return false.
				if (AudioCachePrefs.isStorageWritable()) {
					cache.setStatus(name, CacheState.QUEUED);
					new File(cache.getCacheDirectory()).mkdirs(); // make sure the cache directory exists
					// The new file name is stored before getFilePath is read below, so TO_PATH
					// points at the new file.
					String newFilename = cache.createFileName(name);
					cache.setFileName(name, newFilename);
					
					// Startup the download
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.velvibex.okapi.congo.extra.FROM_URI", name);
					intent.putExtra("com.velvibex.okapi.congo.extra.TO_PATH", cache.getFilePath(name));
					intent.putExtra("com.velvibex.okapi.congo.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.velvibex.okapi.congo.extra.AUTOPLAY", autoplay);
					// The downloader is always told not to overwrite. The overwrite argument only
					// decides here whether a download starts at all.
					intent.putExtra("com.velvibex.okapi.congo.extra.OVERWRITE", false);
					ArrayList<String> mimeTypes = new ArrayList<String>();
					// Responses of type text/html are listed as unacceptable for the downloader.
					mimeTypes.add("text/html");
					intent.putStringArrayListExtra("com.velvibex.okapi.congo.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
					startService(intent);
					return true;
				}
			}
			else {
				// Nothing is downloaded. The item is marked READY and listeners get
				// ALREADY_IN_CACHE with the existing path.
				cache.setStatus(name, CacheState.READY);
				Intent intent = new Intent();
				intent.setAction("com.velvibex.okapi.congo.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.velvibex.okapi.congo.extra.FROM_URI", name);
				intent.putExtra("com.velvibex.okapi.congo.extra.TO_PATH", cache.getFilePath(name));
				intent.putExtra("com.velvibex.okapi.congo.extra.AUTOPLAY", autoplay);
				sendBroadcast(intent);
				return true;
			}
		}
		return false;
	}
	
	public void cancelDownload(String name) {
		if (cache != null && name != null && name.length() > 0) {
			CacheState status = cache.getStatus(name);
			// Only a running download is cancelled. QUEUED and every other state are left alone.
			if (status != CacheState.QUEUED) {
				if (status == CacheState.DOWNLOADING) {
					Intent intent = new Intent("com.velvibex.okapi.congo.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.velvibex.okapi.congo.extra.FROM_URI", name);
					startService(intent);
				}
			}
		}
	}
	
	/**
	 * Deletes the downloaded file of the given cache item and marks the item as not downloaded.
	 * @param name the cache item's name
	 * @return whether deleting is allowed
	 */
	public boolean deleteCachedFile(String name) {
		// The return value only says whether deletion was allowed. When there is a file to delete,
		// the outcome arrives later as a DELETED or ERROR broadcast from the callback.
		boolean deletable = cache != null && name != null && name.length() > 0
				&& AudioCachePrefs.isStorageWritable() && cache.isDownloaded(name);
		if (deletable) {
			final String fpath = cache.getFilePath(name);
			// With an empty path, nothing changes, yet true is still returned.
			if (fpath != null && fpath.length() > 0) {
				if (new File(fpath).exists()) {
					// Deletion runs through FileDeleter, and the cache item is updated only in its
					// callback, after the delete has finished.
					new FileDeleter(new FileDeleter.DeleteCallback() { @Override
							public void onComplete(boolean success) {
								if (success) {
									cache.setDownloaded(name, false);
									cache.setStatus(name, CacheState.READY);
									Intent intent = new Intent();
									intent.setAction("com.velvibex.okapi.congo.AudioCache.broadcast.DELETED");
									intent.addCategory(Intent.CATEGORY_DEFAULT);
									intent.putExtra("com.velvibex.okapi.congo.extra.FROM_URI", name);
									intent.putExtra("com.velvibex.okapi.congo.extra.TO_PATH", fpath);
									sendBroadcast(intent);
								}
								else { // report the failed deletion
									String message = getString(R.string.unable_to_delete_file, fpath);
									Intent intent = new Intent();
									intent.setAction("com.velvibex.okapi.congo.AudioCache.broadcast.ERROR");
									intent.addCategory(Intent.CATEGORY_DEFAULT);
									intent.putExtra("com.velvibex.okapi.congo.extra.ERROR_MESSAGE", message);
									intent.putExtra("com.velvibex.okapi.congo.extra.FILE", name);
									sendBroadcast(intent);
								}
							}}).execute(fpath);
				}
				else { // file already gone, just update the cache
					// A file that is already gone gets no DELETED broadcast. Only the cache item
					// is reset.
					cache.setDownloaded(name, false);
					cache.setStatus(name, CacheState.READY);
				}
			}
		}
		return deletable;
	}
	
	@Override
	public void setStatusListener(StatusListener callback) {
		this.statusListener = callback;
	}
	
	/**
	 * These methods forward to the cache and return neutral values (false, NONE, empty strings, an
	 * empty item) once cache is null after onDestroy.
	 */
	@Override
	public boolean isDownloaded(String name) {
		if (cache != null) {
			return cache.isDownloaded(name);
		}
		return false;
	}
	
	@Override
	public boolean contains(String name) {
		if (cache != null) {
			return cache.contains(name);
		}
		return false;
	}

	@Override
	public void setDownloaded(String name, boolean assumeDownloaded) {
		if (cache != null) {
			cache.setDownloaded(name, assumeDownloaded);
		}
	}

	@Override
	public CacheItem getItem(String name) {
		if (cache != null) {
			return cache.getItem(name);
		}
		return CacheItem.empty();
	}

	@Override
	public CacheState getStatus(String name) {
		if (cache != null) {
			return cache.getStatus(name);
		}
		return CacheState.NONE;
	}

	@Override
	public void setStatus(String name, int downloadProgress, CacheState status) {
		if (cache != null) {
			cache.setStatus(name, downloadProgress, status);
		}
	}
	
	@Override
	public void setProgress(String name, int downloadProgress) {
		if (cache != null) {
			cache.setProgress(name, downloadProgress);
		}
	}
	
	@Override
	public void setStatus(String name, CacheState status) {
		if (cache != null) {
			cache.setStatus(name, status);
		}
	}

	@Override
	public String getFilePath(String name) {
		if (cache != null) {
			return cache.getFilePath(name);
		}
		return "";
	}

	@Override
	public String getFileName(String name) {
		if (cache != null) {
			return cache.getFileName(name);
		}
		return "";
	}

	@Override
	public String createFileName(String name) {
		if (cache != null) {
			return cache.createFileName(name);
		}
		return "";
	}

	@Override
	public void setFileName(String name, String fileName) {
		if (cache != null) {
			cache.setFileName(name, fileName);
		}
	}

	/**
	 * Sets the saved play position of the given cache item.
	 */
	public void setPosition(String name, int position) {
		if (cache != null) {
			cache.getItem(name).position = position;
		}
	}

	@Override
	public String getCacheDirectory() {
		if (cache != null) {
			return cache.getCacheDirectory();
		}
		return "";
	}

	/**
	 *  Broadcast a message to notify anyone who is interested about the new status of a file.
	 */
	void broadcastStatusChange(String file, CacheState status) {
		Intent intent = new Intent();
		intent.setAction("com.velvibex.okapi.congo.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velvibex.okapi.congo.extra.STATUS", status.name());
		intent.putExtra("com.velvibex.okapi.congo.extra.FILE", file);
		sendBroadcast(intent);
	}
	
	void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.velvibex.okapi.congo.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velvibex.okapi.congo.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
	
	/**
	 * The error is sent with an empty FILE extra, so receivers cannot tell which file it concerns.
	 */
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.velvibex.okapi.congo.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velvibex.okapi.congo.extra.FILE", "");
		sendBroadcast(intent);
	}
	
	/**
	 * Receives broadcasts from the FileDownloader.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			// Handle messages the FileDownloader sends us
			if ("com.velvibex.okapi.congo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String file = intent.getStringExtra("com.velvibex.okapi.congo.extra.FROM_URI");
				// Broadcasts for names that are not in the current cache are ignored. For example,
				// after a cache switch, a download started for the old map does not alter the new
				// one.
				if (file != null && file.length() > 0 && cache.contains(file)) {
					String toPath = intent.getStringExtra("com.velvibex.okapi.congo.extra.TO_PATH");
					cache.setStatus(file, CacheState.DOWNLOADING);
					Intent notifyIntent = new Intent();
					notifyIntent.setAction("com.velvibex.okapi.congo.AudioCache.broadcast.DOWNLOADING");
					notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notifyIntent.putExtra("com.velvibex.okapi.congo.extra.FROM_URI", file);
					notifyIntent.putExtra("com.velvibex.okapi.congo.extra.TO_PATH", toPath);
					sendBroadcast(notifyIntent);
				}
			}
			if ("com.velvibex.okapi.congo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String file = intent.getStringExtra("com.velvibex.okapi.congo.extra.FROM_URI");
				if (file != null && file.length() > 0 && cache.contains(file)) {
					String toPath = intent.getStringExtra("com.velvibex.okapi.congo.extra.TO_PATH");
					// The downloaded flag is set before the status, so listeners told about
					// DOWNLOADED already see isDownloaded return true.
					cache.setDownloaded(file, true);
					cache.setStatus(file, CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.velvibex.okapi.congo.extra.AUTOPLAY", false);
					
					Intent notifyIntent = new Intent();
					notifyIntent.setAction("com.velvibex.okapi.congo.AudioCache.broadcast.DOWNLOADED");
					notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notifyIntent.putExtra("com.velvibex.okapi.congo.extra.FROM_URI", file);
					notifyIntent.putExtra("com.velvibex.okapi.congo.extra.TO_PATH", toPath);
					notifyIntent.putExtra("com.velvibex.okapi.congo.extra.AUTOPLAY", autoplay);
					sendBroadcast(notifyIntent);
				}
			}
			else if ("com.velvibex.okapi.congo.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("com.velvibex.okapi.congo.extra.FROM_URI");
				if (file != null && file.length() > 0 && cache.contains(file)) {
					cache.setStatus(file, CacheState.CANCELLED);
				}
			}
			else if ("com.velvibex.okapi.congo.FileDownloader.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("com.velvibex.okapi.congo.extra.FROM_URI");
				if (file != null && file.length() > 0 && cache.contains(file)) {
					cache.setStatus(file, CacheState.ERROR);
					String errorMessage = intent.getStringExtra("com.velvibex.okapi.congo.extra.ERROR_MESSAGE");
					// Without a message, the generic error broadcast is sent instead.
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent notifyIntent = new Intent();
						notifyIntent.setAction("com.velvibex.okapi.congo.AudioCache.broadcast.ERROR");
						notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notifyIntent.putExtra("com.velvibex.okapi.congo.extra.ERROR_MESSAGE", errorMessage);
						notifyIntent.putExtra("com.velvibex.okapi.congo.extra.FILE", file);
						sendBroadcast(notifyIntent);
					}
					else {
						broadcastError();
					}
				}
			}
		}
	}
	
	/**
	 * Receives broadcasts from the AudioCacheSaver, and if matches filename being saved, then starts the AudioCacheLoader for any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.velvibex.okapi.congo.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String file = intent.getStringExtra("com.velvibex.okapi.congo.extra.FILENAME");
				// Results for any name other than savingFileName are ignored, so broadcasts from
				// an earlier, replaced save do not clear the current state or start the queued
				// load.
				if (file != null && file.equals(savingFileName)) {
					Intent notifyIntent = new Intent();
					notifyIntent.setAction("com.velvibex.okapi.congo.AudioCache.broadcast.SAVED");
					notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notifyIntent.putExtra("com.velvibex.okapi.congo.extra.FILENAME", file);
					sendBroadcast(notifyIntent);
					saving = false;
					savingFileName = "";
					// The queued load starts only after the save has finished, whatever the
					// outcome. The same happens after CANCELLED and ERROR below.
					if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
						loadCache(queuedLoadFileName);
						queuedLoadFileName = "";
					}
				}
			}
			else if ("com.velvibex.okapi.congo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("com.velvibex.okapi.congo.extra.FILENAME");
				if (file != null && file.equals(savingFileName)) {
					broadcastCancelled(file);
					saving = false;
					savingFileName = "";
					if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
						loadCache(queuedLoadFileName);
						queuedLoadFileName = "";
					}
				}
			}
			else if ("com.velvibex.okapi.congo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("com.velvibex.okapi.congo.extra.FILENAME");
				if (file != null && file.equals(savingFileName)) {
					broadcastError();
					saving = false;
					savingFileName = "";
					if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
						loadCache(queuedLoadFileName);
						queuedLoadFileName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Receives broadcasts from the AudioCacheLoader, and if matches filename being loaded, takes over the loaded cache.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.velvibex.okapi.congo.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String file = intent.getStringExtra("com.velvibex.okapi.congo.extra.FILENAME");
				// Only the result for the file currently being loaded is taken. A result from an
				// earlier, replaced load is ignored.
				if (file != null && file.equals(loadingFileName)) {
					loadedFileName = file;
					// The loaded map replaces the current one outright. Its status listener is set
					// just below, and status changes reach the broadcasts and statusListener only
					// through that listener.
					cache = intent.getParcelableExtra("com.velvibex.okapi.congo.extra.AUDIO_CACHE");
					if (file.equals(queuedLoadFileName)) {
						queuedLoadFileName = "";
					}
					cache.setStatusListener(new StatusListener() { @Override	public void onStatusChanged(String file, CacheState status) {
						broadcastStatusChange(file, status);
						if (statusListener != null) {
							statusListener.onStatusChanged(file, status);
						}
					}});
					Intent notifyIntent = new Intent();
					notifyIntent.setAction("com.velvibex.okapi.congo.AudioCache.broadcast.LOADED");
					notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notifyIntent.putExtra("com.velvibex.okapi.congo.extra.FILENAME", file);
					sendBroadcast(notifyIntent);
					// loadingFileName stays set until after the LOADED broadcast is sent, so a new
					// loadCache of the same file during that time is not started.
					loading = false;
					loadingFileName = "";
				}
			}
			else if ("com.velvibex.okapi.congo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("com.velvibex.okapi.congo.extra.FILENAME");
				if (file != null && file.equals(loadingFileName)) {
					broadcastCancelled(file);
					loading = false;
					loadingFileName = "";
				}
			}
			else if ("com.velvibex.okapi.congo.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("com.velvibex.okapi.congo.extra.FILENAME");
				if (file != null && file.equals(loadingFileName)) {
					broadcastError();
					loading = false;
					loadingFileName = "";
				}
			}
		}
	}
}
