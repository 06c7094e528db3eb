package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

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
}
