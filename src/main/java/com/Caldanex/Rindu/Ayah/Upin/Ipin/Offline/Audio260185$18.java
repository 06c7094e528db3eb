/*
 * Opens the item's info dialog without fetched metadata. It closes dialog 3 and clears the pending
 * fetch. It sets title and description from the item, blanks the other fields, resets scrolling
 * and shows dialog 2.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

final class Audio260185$18
	implements Runnable
{
	final Audio260185 activity;
	final AudioItem item;
	
	Audio260185$18(Audio260185 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.metadataTask = null;
		activity.gettingTrackItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
