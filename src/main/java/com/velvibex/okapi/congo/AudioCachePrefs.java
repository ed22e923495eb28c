package com.velvibex.okapi.congo;

import android.os.Environment;

/**
 * Settings and conditions for keeping downloaded audio.
 */
public class AudioCachePrefs {
	/** True when external storage, where the cache directory is, is mounted for writing. */
	public static boolean isStorageWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
