/*
 * Static answers worked out on each call: caching follows the external storage state at that
 * moment, so it can turn off and on again while the app runs.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.os.Environment;

/**
 * Settings of the audio cache.
 */
public class CachePreferences {
	/** Cached tracks are kept on external storage, so it must be there and writable. */
	public static boolean isWriteAllowed() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Tracks are cached while the cache can be written. */
	public static boolean isCacheEnabled() {
		return isWriteAllowed();
	}

	/** Queued downloads are started again; no setting turns this off. */
	public static boolean isAutoDownloadEnabled() {
		return true;
	}
}
