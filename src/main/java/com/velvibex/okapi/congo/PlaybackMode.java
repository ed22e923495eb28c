package com.velvibex.okapi.congo;

/** How a remote track is played: streamed, or downloaded first. */
public enum PlaybackMode {
	STREAM,
	DOWNLOAD
}
