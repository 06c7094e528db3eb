/*
 * Static helpers that turn theme attributes into resource ids or colours, with fallbacks for
 * themes that leave an attribute out. resolveTheme wraps a context so that the colour helpers read
 * a chosen theme's values. getTextColor and getInactiveColor both go through color, which always
 * returns its typed array to the pool.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from the screen's theme.
 */
final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The resource that a theme attribute names, or 0 when the theme doesn't set it. */
	static int getAttrResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Because resolveRefs is false, a reference attribute leaves the referenced resource id in
		// data instead of following it.
		return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
	}

	static int getAttrColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		// References are followed here, so data holds the final colour. If the attribute is
		// missing, the fresh TypedValue keeps data at 0.
		context.getTheme().resolveAttribute(attr, value, true);
		return value.data;
	}

	/** The context styled by the theme resource. */
	static Context resolveTheme(Context context, int themeId) {
		return new ContextThemeWrapper(context, themeId);
	}

	/** The theme's primary text colour. */
	static int getTextColor(Context themed) {
		return color(themed, android.R.attr.textColorPrimary, 0xFFFFFFFF);
	}

	/** The theme's secondary text colour, or the active colour half transparent. */
	static int getInactiveColor(Context themed, int activeColor) {
		// The fallback keeps the RGB of activeColor and sets alpha to 0x80, e.g. 0xFF2196F3
		// becomes 0x802196F3.
		return color(themed, android.R.attr.textColorSecondary, (activeColor & 0x00FFFFFF) | 0x80000000);
	}

	private static int color(Context themed, int attr, int fallback) {
		TypedArray array = themed.obtainStyledAttributes(new int[] {attr});
		try {
			return array.getColor(0, fallback);
		} finally {
			// The array is recycled even if getColor throws.
			array.recycle();
		}
	}
}
