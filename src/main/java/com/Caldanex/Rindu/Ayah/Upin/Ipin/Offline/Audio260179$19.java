/*
 * Failure path of the Audio260179 track-info lookup, ending with the unable_to_get_track_info
 * message in a long toast.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.widget.Toast;

final class Audio260179$19 implements Runnable {
	final Audio260179 activity;


	Audio260179$19(Audio260179 activity) {
		this.activity = activity;
	}


	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// Closes dialog 3.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
