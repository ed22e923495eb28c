package com.velvibex.okapi.congo;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the cache map from the app file FILENAME on a worker thread, then broadcasts LOADED with
 * FILENAME and the map as AUDIO_CACHE, or ERROR with FILENAME. A file not yet saved loads as an
 * empty map.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.velvibex.okapi.congo.extra.FILENAME");
		Intent notifyIntent = new Intent("com.velvibex.okapi.congo.AudioCacheLoader.broadcast.LOADED");
		try (ObjectInputStream in = new ObjectInputStream(openFileInput(filename))) {
			notifyIntent.putExtra("com.velvibex.okapi.congo.extra.AUDIO_CACHE", new AudioCacheMap((HashMap<String, CacheItem>) in.readObject()));
		}
		catch (FileNotFoundException e) {
			notifyIntent.putExtra("com.velvibex.okapi.congo.extra.AUDIO_CACHE", new AudioCacheMap());
		}
		catch (IOException | ClassNotFoundException e) {
			notifyIntent.setAction("com.velvibex.okapi.congo.AudioCacheLoader.broadcast.ERROR");
		}
		notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notifyIntent.putExtra("com.velvibex.okapi.congo.extra.FILENAME", filename);
		sendBroadcast(notifyIntent);
	}
}
