package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ads service. No ad network can be reached here: it shows no ad, and its
 * interstitial never has an ad loaded.
 */
public final class AdManager {
	/** The interstitial, created by init. */
	static Interstitial interstitial;

	private AdManager() {
	}

	/** Sets the interstitial up, listening to the player's state. */
	public static void init() {
		InterstitialHelperBase.registerStateReceiver(AndromoApplication.getAppContext());
		interstitial = new Interstitial(InterstitialState.AFTER_SHOW);
	}

	/** Shows a banner in the layout; there is none to show. */
	public static void showBanner(Activity activity, LinearLayout layout) {
	}

	/** Loads fresh ads when a screen comes back; there are none to load. */
	public static void refresh() {
	}

	/** An interstitial is done with; there is nothing to reload. */
	public static void onInterstitialFinished() {
	}

	/** An interstitial that never has an ad loaded, so its caller's action runs at once. */
	static final class Interstitial extends InterstitialHelperBase {
		private final int state;

		Interstitial(int state) {
			this.state = state;
		}

		@Override
		protected int getState() {
			return state;
		}

		@Override
		protected boolean canShow(Activity activity) {
			return false;
		}

		@Override
		protected boolean isLoaded() {
			return false;
		}

		@Override
		protected boolean tryShow(Activity activity) {
			return false;
		}

		@Override
		protected void load() {
		}
	}
}
