/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast on the owner.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.widget.Toast;

final class Audio260183$19 implements Runnable {
	final Audio260183 owner;

	Audio260183$19(final Audio260183 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
