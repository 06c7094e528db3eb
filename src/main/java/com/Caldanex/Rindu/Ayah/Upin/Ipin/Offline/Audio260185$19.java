/*
 * Closes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.widget.Toast;

final class Audio260185$19
	implements Runnable
{
	final Audio260185 activity;
	
	Audio260185$19(Audio260185 activity)
	{
		this.activity = activity;
	}
		
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
