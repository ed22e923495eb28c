package com.velvibex.okapi.congo;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AUDIO_CACHE map to the app file FILENAME on a worker thread, then broadcasts SAVED,
 * CANCELLED (no map to write) or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.velvibex.okapi.congo.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.velvibex.okapi.congo.extra.AUDIO_CACHE");
		String result = "SAVED";
		if (cache == null) {
			result = "CANCELLED";
		}
		else {
			try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(filename, MODE_PRIVATE))) {
				out.writeObject(cache.items);
			}
			catch (IOException e) {
				result = "ERROR";
			}
		}
		Intent notifyIntent = new Intent("com.velvibex.okapi.congo.AudioCacheSaver.broadcast." + result);
		notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notifyIntent.putExtra("com.velvibex.okapi.congo.extra.FILENAME", filename);
		sendBroadcast(notifyIntent);
	}
}
