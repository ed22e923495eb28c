package com.velvibex.okapi.congo;

/**
 * The app's settings, one instance made at start-up.
 */
public class AppSettings {

	static final class Holder {
		static final AppSettings INSTANCE = new AppSettings();
	}
}
