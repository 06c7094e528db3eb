/*
 * Failure path of the track-info lookup: removes DIALOG_TRACK_INFO_PROGRESS and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.widget.Toast;

final class Audio260180$19 implements Runnable {
	final Audio260180 activity;


	Audio260180$19(Audio260180 activity) {
		this.activity = activity;
	}


	@Override
	public final void run() {
		this.activity.removeDialog(Audio260180.DIALOG_TRACK_INFO_PROGRESS);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
