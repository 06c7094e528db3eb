/*
 * Every open goes through openExternalUrl, a VIEW intent in a new task. Store links are first
 * rewritten for the device's store using the link's id query parameter. A missing handler shows up
 * as ActivityNotFoundException or as a false result.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Opens links in other apps: web addresses, and store links in the store that the device uses.
 */
final class LinkOpener {
	private static final String PLAY_STORE = "com.android.vending";
	private static final String AMAZON_STORE = "com.amazon.venezia";

	private LinkOpener() {
	}

	static boolean isAmazonDevice() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/** True when the app was installed by a store other than Google Play or Amazon's. */
	static boolean isAlternateStore() {
		Context context = AndromoApplication.getAppContext();
		if (context == null) {
			return false;
		}
		String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
		// A null installer, as for an app not installed from a store, also gives false.
		return installer != null && !installer.equals(PLAY_STORE) && !installer.equals(AMAZON_STORE);
	}

	/** The app id of a store link such as "details?id=com.example.app&hl=en" or "market://details?id=...", or "" if it has none. */
	static String extractAppId(String link) {
		String appId = Uri.parse(link).getQueryParameter("id");
		return appId == null ? "" : appId;
	}

	/** The store link for the installing store, or null when the link names no app. */
	static String resolveStoreLink(Context context, String link) {
		String appId = extractAppId(link);
		// The context is not used, and the result is always the market scheme details link.
		return appId.length() > 0 ? "market://details?id=" + appId : null;
	}

	static boolean isMarketLink(String url) {
		return url.startsWith("market://") || url.startsWith("http://play.google.com/store/")
				|| url.startsWith("https://play.google.com/store/");
	}

	/** Opens a store link in the store; false when no store app could open it. */
	static boolean handleMarketLink(Context context, String url) {
		String appId = extractAppId(url);
		// On an Amazon device with an id, the link becomes the amzn scheme with p set to the id.
		// Elsewhere a store web link becomes a market details link, and a link without an id is
		// opened as given.
		if (isAmazonDevice() && appId.length() > 0) {
			url = "amzn://apps/android?p=" + appId;
		} else if (!url.startsWith("market://") && appId.length() > 0) {
			url = "market://details?id=" + appId;
		}
		try {
			openExternalUrl(context, url);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/** Opens the address in another app; throws ActivityNotFoundException when none can. */
	static void openExternalUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_ACTIVITY_NEW_TASK lets a context that isn't an activity, such as the application,
		// start the activity.
		context.startActivity(intent);
	}

	/** Opens the address, or the alternate address when no app can open the first. */
	static void openLink(Context context, String uri, String alternateUri) {
		try {
			openExternalUrl(context, uri);
		} catch (ActivityNotFoundException e) {
			// If the alternate also has no handler, the exception reaches the caller.
			openExternalUrl(context, alternateUri);
		}
	}
}
