/*
 * Only writes a debug log line when the session starts; nothing else in the app is told.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.util.Log;

import com.flurry.android.FlurryAgentListener;

/**
 * Hears that the analytics session started.
 */
final class FlurrySetup$1 implements FlurryAgentListener {
	@Override
	public final void onSessionStarted() {
		Log.d("FlurrySetup", "analytics session started");
	}
}
