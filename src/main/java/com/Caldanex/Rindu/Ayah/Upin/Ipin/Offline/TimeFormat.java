package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import java.util.Locale;

/**
 * Shows a time in milliseconds as "m:ss", or "h:mm:ss" from an hour on.
 */
final class TimeFormat {
	private TimeFormat() {
	}

	static String format(int milliseconds) {
		int seconds = Math.max(milliseconds, 0) / 1000;
		int hours = seconds / 3600;
		// e.g. 3725000 ms is 3725 s, giving "1:02:05", while 59999 ms gives "0:59".
		return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
				: String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
