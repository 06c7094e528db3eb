/*
 * Ends a track info lookup without data: dismisses the spinner dialog and shows a long toast
 * saying the track info could not be fetched.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.widget.Toast;

final class Audio260184$19 implements Runnable
{
	final Audio260184 activity;

	Audio260184$19(Audio260184 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);	// spinner dialog
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
