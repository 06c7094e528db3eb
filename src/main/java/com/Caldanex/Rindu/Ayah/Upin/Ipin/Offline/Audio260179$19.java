package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.widget.Toast;

final class Audio260179$19 implements Runnable {
	final Audio260179 this$0;


	Audio260179$19(Audio260179 audio260179) {
		this.this$0 = audio260179;
	}


	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// Closes dialog 3. A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}

}
