package com.velvibex.okapi.congo;

/** A track's artist, album and year, as a DetailsListener receives them. */
final class TrackDetails {
	String artist;
	String album;
	String year;
}
