package com.squareup.a;

/**
 * Stand-in for the leak watcher's reference watcher. The watcher can't be had here; this one
 * watches nothing.
 */
public class a {
	/** The watcher that the app reads at start. */
	public static final a a = new a();
}
