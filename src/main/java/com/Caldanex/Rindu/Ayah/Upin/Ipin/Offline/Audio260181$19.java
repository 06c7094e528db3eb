/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.widget.Toast;

final class Audio260181$19 implements Runnable {
	final Audio260181 owner;

	Audio260181$19(Audio260181 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
