/*
 * Plain int codes rather than an enum; the private constructor keeps the class from being
 * instantiated.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

/**
 * When an interstitial's caller action runs: before the ad, after it, or when the screen
 * pauses (or stops).
 */
final class InterstitialState {
	static final int BEFORE_SHOW = 0;
	static final int AFTER_SHOW = 1;
	static final int ON_PAUSE = 2;
	static final int ON_PAUSE_OR_STOP = 3;

	private InterstitialState() {
	}
}
