package com.velvibex.okapi.congo;

/**
 * The audio cache settings. The app offers no download of tracks, so nothing is kept cached and
 * no queued download starts.
 */
public class CachePrefs {

	public static boolean isCacheEnabled() {
		return false;
	}

	public static boolean isAutoDownloadEnabled() {
		return false;
	}
}
