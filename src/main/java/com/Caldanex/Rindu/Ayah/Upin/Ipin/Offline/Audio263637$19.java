package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.widget.Toast;

// Reports that the track info
// could not be fetched.
final class Audio263637$19 implements Runnable {

	final Audio263637 audio;

	Audio263637$19(Audio263637 audio) {
		this.audio = audio;
	}

	// Handle download failed.
	@Override
	public final void run() {
		// The dialog is removed and a long toast shown; playback is not started here.
		audio.removeDialog(Audio263637.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
