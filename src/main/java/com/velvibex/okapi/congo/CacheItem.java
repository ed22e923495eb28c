package com.velvibex.okapi.congo;

import java.io.Serializable;

/**
 * What the cache knows of one file: whether it is downloaded, its state, its file name in the
 * cache directory, the download progress and the saved play position.
 */
public class CacheItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	public boolean cached;
	public CacheState state = CacheState.NONE;
	public String fileName = "";
	public int progress;
	public int position;

	/** A new item that is in no cache. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
