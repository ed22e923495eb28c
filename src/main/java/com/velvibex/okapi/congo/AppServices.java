package com.velvibex.okapi.congo;

/**
 * The app's services, one instance made at start-up.
 */
public class AppServices {

	static final class Holder {
		static final AppServices INSTANCE = new AppServices();
	}
}
