package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.widget.Toast;

final class Audio260185$19
	implements Runnable
{
	final Audio260185 this$0;
	
	Audio260185$19(Audio260185 audio)
	{
		this$0 = audio;
	}
		
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Dialog 3 is closed first, and duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
