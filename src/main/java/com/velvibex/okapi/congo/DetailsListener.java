package com.velvibex.okapi.congo;

/** Receives a track's details; null when there are none. */
interface DetailsListener {
	void onDetailsLoaded(TrackDetails details);
}
