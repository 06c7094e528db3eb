/*
 * Static helpers only; the private constructor keeps the class from being created.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.content.Context;

/**
 * The app's label, as the screens show it ("Listening to <label>").
 */
final class AppLabels {
	private AppLabels() {
	}

	/** The string resource of the app's label. */
	static int getDefaultId(Context context) {
		// labelRes is the resource id the manifest gives the label.
		return context.getApplicationInfo().labelRes;
	}

	static String getLabel(Context context, int labelId) {
		return context.getString(labelId);
	}
}
