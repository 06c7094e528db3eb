package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the support library's obfuscated menu-item helper (this name is not in the real
 * library): starts and stops a menu item's refresh spinner, an indeterminate progress bar shown
 * as the item's action view.
 */
public final class g {
	private g() {
	}

	/** Starts the spinner. */
	public static void b(MenuItem item) {
		item.setActionView(com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.R.layout.refresh_progress);
	}

	/** Stops the spinner. */
	public static void a(MenuItem item) {
		item.setActionView(null);
	}
}
