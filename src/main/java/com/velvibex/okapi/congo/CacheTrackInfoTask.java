package com.velvibex.okapi.congo;

import android.media.MediaMetadataRetriever;

/** Reads the tags of a track that is not an asset, from its uri. */
final class CacheTrackInfoTask extends ExpandTask<String, String[]> {
	private final Listener listener;

	CacheTrackInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(String... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(params[0]);
		}
		catch (RuntimeException e) {
			// An unreadable source still goes on, to empty tags
			e.printStackTrace();
		}
		return readTags(retriever);
	}

	@Override
	protected void onPostExecute(String[] tags) {
		listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
	}
}
