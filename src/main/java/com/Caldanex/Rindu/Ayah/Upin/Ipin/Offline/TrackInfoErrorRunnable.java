package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio260182 outer;

	TrackInfoErrorRunnable(Audio260182 activity) {
		this.outer = activity;
	}

	/**
	 * Closes dialog 3, then shows a long toast; a duration of 1 equals Toast.LENGTH_LONG.
	 */
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
