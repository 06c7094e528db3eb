/*
 * Shows the track info dialog for one audio item with only its title and description, after
 * clearing the spinner and the pending lookup state; it sets the same fields as the null-result
 * case of the track info listener.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

final class Audio260184$18 implements Runnable
{
	final Audio260184 activity;
	final AudioItem audioItem;

	Audio260184$18(Audio260184 activity, AudioItem audioItem)
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);	// spinner dialog
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;

		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);	// track info dialog
	}
}
