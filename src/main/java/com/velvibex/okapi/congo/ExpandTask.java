package com.velvibex.okapi.congo;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info lookups a screen keeps while one runs, so that it can cancel it. A
 * cancelled lookup calls no listener.
 */
abstract class ExpandTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/** Receives a track's tags; a tag the source lacks is "". */
	interface Listener {
		void onTrackInfo(String title, String album, String artist, String year);
	}

	/**
	 * Reads the title, album, artist and year tags of the source set on the retriever, in that
	 * order, and releases the retriever. A retriever whose source could not be set has no tags,
	 * which gives "" for each.
	 */
	static String[] readTags(MediaMetadataRetriever retriever) {
		int[] keys = {
			MediaMetadataRetriever.METADATA_KEY_TITLE,
			MediaMetadataRetriever.METADATA_KEY_ALBUM,
			MediaMetadataRetriever.METADATA_KEY_ARTIST,
			MediaMetadataRetriever.METADATA_KEY_YEAR
		};
		String[] tags = new String[keys.length];
		for (int i = 0; i < keys.length; i++) {
			String tag = retriever.extractMetadata(keys[i]);
			tags[i] = tag != null ? tag : "";
		}
		try {
			retriever.release();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return tags;
	}
}
