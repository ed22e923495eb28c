package com.velvibex.okapi.congo;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences {
	static final String PLAYBACK_MODE_KEY = "playback_mode";

	/** The playback mode set in the app's preferences, STREAM when none is set. */
	public static PlaybackMode getPlaybackMode(Context context) {
		return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
			.getString(PLAYBACK_MODE_KEY, PlaybackMode.STREAM.name()));
	}
}
