/*
 * Runnable that tells the user a track-info lookup failed, using the activity as context and the
 * unable_to_get_track_info string resource.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final AndromoActivity activity;

	TrackInfoErrorRunnable(AndromoActivity activity) {
		this.activity = activity;
	}

	/**
	 * Closes dialog 3, then shows a long toast.
	 */
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
