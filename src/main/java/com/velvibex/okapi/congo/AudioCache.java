package com.velvibex.okapi.congo;

import com.velvibex.okapi.congo.CacheItem.CacheState;

/**
 * The cache of downloaded files: one {@link CacheItem} for each name (the uri a file is
 * downloaded from), with where its file is kept and what state it is in.
 */
public interface AudioCache {
	void setStatusListener(StatusListener callback);

	boolean isDownloaded(String name);

	boolean contains(String name);

	void setDownloaded(String name, boolean assumeDownloaded);

	CacheItem getItem(String name);

	CacheState getStatus(String name);

	void setStatus(String name, int downloadProgress, CacheState status);

	void setProgress(String name, int downloadProgress);

	void setStatus(String name, CacheState status);

	String getFilePath(String name);

	String getFileName(String name);

	String createFileName(String name);

	void setFileName(String name, String fileName);

	String getCacheDirectory();
}
