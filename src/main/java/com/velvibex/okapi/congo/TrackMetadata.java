package com.velvibex.okapi.congo;

/**
 * A live stream's statistics as its server reports them. The one instance empty() returns stands
 * for "no statistics", and the screens compare with it by reference.
 */
final class TrackMetadata {
	private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** Nonzero while the stream is up. */
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	/** In kbit/s. */
	final int bitrate;
	private final String songTitle;

	TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The song now playing, or "" when the server names none. */
	String getSongTitle() {
		return songTitle;
	}

	static TrackMetadata empty() {
		return EMPTY;
	}
}
