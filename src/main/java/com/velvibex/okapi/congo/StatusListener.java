package com.velvibex.okapi.congo;

import com.velvibex.okapi.congo.CacheItem.CacheState;

/**
 * Told when the status of a cache item changes.
 */
public interface StatusListener {
	void onStatusChanged(String file, CacheState status);
}
