package com.velvibex.okapi.congo;

/** The player service that the audio screens bind and hand their playlist to. */
public class AudioService {

	public enum PlayerState {
		Stopped,
		Preparing,
		Playing,
		Paused
	}
}
