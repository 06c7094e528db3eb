/*
 * A Runnable posts itself again after each tick, so the first tick comes half a second after start
 * and ticks go on until stop removes it.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start and stop.
 */
final class BlinkTimer {
	private static final long INTERVAL = 500L;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable repeat = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, INTERVAL);
		}
	};

	BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	void start() {
		// Removing first means a second start restarts the wait, so two chains never run at once.
		handler.removeCallbacks(repeat);
		handler.postDelayed(repeat, INTERVAL);
	}

	void stop() {
		handler.removeCallbacks(repeat);
	}
}
