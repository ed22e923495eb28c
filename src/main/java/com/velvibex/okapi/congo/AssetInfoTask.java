package com.velvibex.okapi.congo;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track, opened as an AssetFileDescriptor, which it then closes. */
final class AssetInfoTask extends ExpandTask<AssetFileDescriptor, String[]> {
	private final Listener listener;

	AssetInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor asset = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		}
		catch (RuntimeException e) {
			// An unreadable source still goes on, to empty tags
			e.printStackTrace();
		}
		// The retriever keeps its own copy of the descriptor
		try {
			asset.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return readTags(retriever);
	}

	@Override
	protected void onPostExecute(String[] tags) {
		listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
	}
}
