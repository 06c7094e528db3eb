package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast saying the track info could not be obtained.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio263635 owner;

    TrackInfoErrorRunnable(Audio263635 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
