package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ads service. No ad network can be reached here: it shows no ad, and its
 * interstitial never has an ad loaded.
 */
public final class AdManager {
	private AdManager() {
	}

	/** Sets the ads service up; there is nothing to set up here. */
	public static void init() {
	}

	/** Shows a banner ad in the layout; there is none, so the layout stays empty. */
	public static void showBanner(Activity activity, LinearLayout layout) {
	}
}
