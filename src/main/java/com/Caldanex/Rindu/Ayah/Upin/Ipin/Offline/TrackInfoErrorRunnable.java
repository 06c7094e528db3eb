package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final AndromoActivity outer;

	TrackInfoErrorRunnable(AndromoActivity activity) {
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
