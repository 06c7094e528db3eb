package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.util.Log;

/**
 * Hears that the analytics session started.
 */
final class FlurrySetup$1 implements Runnable {
	@Override
	public final void run() {
		Log.d("FlurrySetup", "analytics session started");
	}
}
