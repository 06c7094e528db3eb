package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the analytics SDK's agent. The analytics service can't be reached here, so the
 * agent sends nothing: it keeps the version and key it is given and starts the session at once,
 * telling the listener.
 */
public final class a {
	static String version;
	static String apiKey;

	/** Sets the version of the app that reports. */
	public static void a(String versionName) {
		version = versionName;
	}

	/** Starts a session for the key; the listener hears that it started. */
	public static void a(Runnable listener, boolean logEnabled, int logLevel, Object d, Object e, Object f,
			Object g, Object h, Context context, String key) {
		apiKey = key;
		if (listener != null) {
			listener.run();
		}
	}

	/** The agent's builder settings. */
	public static class a_2 {
		public static Runnable a;
		public boolean b;
		public int c;
		public Object d, e, f, g, h;
	}
}
