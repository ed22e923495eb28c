package com.velvibex.okapi.congo;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.velvibex.okapi.congo.CacheItem.CacheState;

import java.io.File;
import java.util.HashMap;

/**
 * The cache items by name. Setting anything on a name not yet in the map adds an item for it;
 * reading a missing name gives neutral values.
 */
public class AudioCacheMap implements AudioCache, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	final HashMap<String, CacheItem> items;
	private StatusListener statusListener;

	public AudioCacheMap() {
		this(new HashMap<String, CacheItem>());
	}

	AudioCacheMap(HashMap<String, CacheItem> items) {
		this.items = items;
	}

	private CacheItem item(String name) {
		CacheItem item = items.get(name);
		if (item == null) {
			item = new CacheItem();
			items.put(name, item);
		}
		return item;
	}

	@Override
	public void setStatusListener(StatusListener callback) {
		this.statusListener = callback;
	}

	@Override
	public boolean isDownloaded(String name) {
		return items.containsKey(name) && items.get(name).cached;
	}

	@Override
	public boolean contains(String name) {
		return items.containsKey(name);
	}

	@Override
	public void setDownloaded(String name, boolean assumeDownloaded) {
		item(name).cached = assumeDownloaded;
	}

	@Override
	public CacheItem getItem(String name) {
		return items.containsKey(name) ? items.get(name) : CacheItem.empty();
	}

	@Override
	public CacheState getStatus(String name) {
		return getItem(name).state;
	}

	@Override
	public void setStatus(String name, int downloadProgress, CacheState status) {
		item(name).progress = downloadProgress;
		setStatus(name, status);
	}

	@Override
	public void setProgress(String name, int downloadProgress) {
		item(name).progress = downloadProgress;
	}

	/**
	 * The listener hears only real changes, so setting the state an item already has is quiet.
	 */
	@Override
	public void setStatus(String name, CacheState status) {
		CacheItem item = item(name);
		if (item.state != status) {
			item.state = status;
			if (statusListener != null) {
				statusListener.onStatusChanged(name, status);
			}
		}
	}

	/**
	 * The path of the item's file in the cache directory, or "" while it has no file name.
	 */
	@Override
	public String getFilePath(String name) {
		String fileName = getFileName(name);
		return fileName.length() > 0 ? new File(getCacheDirectory(), fileName).getPath() : "";
	}

	@Override
	public String getFileName(String name) {
		return getItem(name).fileName;
	}

	/**
	 * A file name for the download of the given uri: its last path segment, made safe, with a
	 * number added before the extension while that name is taken in the cache directory.
	 */
	@Override
	public String createFileName(String name) {
		String fileName = Uri.parse(name).getLastPathSegment();
		if (fileName == null || fileName.length() == 0) {
			fileName = "audio";
		}
		fileName = fileName.replaceAll("[^\\w.-]", "_");
		int dot = fileName.lastIndexOf('.');
		String base = dot > 0 ? fileName.substring(0, dot) : fileName, extension = dot > 0 ? fileName.substring(dot) : "";
		for (int i = 1; new File(getCacheDirectory(), fileName).exists(); i++) {
			fileName = base + "-" + i + extension;
		}
		return fileName;
	}

	@Override
	public void setFileName(String name, String fileName) {
		item(name).fileName = fileName;
	}

	/** This app's cache directory on external storage. */
	@Override
	public String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.velvibex.okapi.congo/cache").getPath();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(items);
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@SuppressWarnings("unchecked")
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			return new AudioCacheMap((HashMap<String, CacheItem>) in.readSerializable());
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
