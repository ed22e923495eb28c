package com.velvibex.okapi.congo;

public class TimeFormatter {

	/** Milliseconds as minutes and seconds, e.g. 75000 gives "1:15". */
	public static String format(int millis) {
		int seconds = millis / 1000;
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}
}
