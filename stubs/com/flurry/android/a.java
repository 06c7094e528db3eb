package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the analytics SDK's agent, with the members that AndromoApplication calls. The
 * analytics service can't be reached here, so the agent starts no session, tells its listener
 * nothing and sends nothing.
 */
public final class a {
	/** Sets the version of the app that reports. */
	public static void a(String versionName) {
	}

	/** Would start a session for the key: no session starts here. */
	public static void a(Runnable listener, boolean logEnabled, int logLevel, Object d, Object e, Object f,
			Object g, Object h, Context context, String key) {
	}

	/** The agent's builder settings. */
	public static class a_2 {
		public static Runnable a;
		public boolean b;
		public int c;
		public Object d, e, f, g, h;
	}
}
