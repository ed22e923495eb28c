package com.velvibex.okapi.congo;

import android.os.Handler;

/**
 * Runs a runnable every half second on the thread that made the timer, from start() until stop().
 */
public class BlinkTimer {
	private static final int INTERVAL = 500;

	private final Handler handler = new Handler();
	private final Runnable tick;

	public BlinkTimer(final Runnable runnable) {
		tick = new Runnable() {
			@Override
			public void run() {
				runnable.run();
				handler.postDelayed(this, INTERVAL);
			}
		};
	}

	public void start() {
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
