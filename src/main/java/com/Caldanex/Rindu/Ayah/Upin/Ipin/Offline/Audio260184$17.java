/*
 * Handles the track info lookup result for one audio item: clears the pending lookup and task
 * references, fills the activity's track info fields from the result and the item, then opens the
 * dialog that shows them.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

final class Audio260184$17 implements TrackInfoListener
{
	final Audio260184 activity;
	final AudioItem audioItem;

	Audio260184$17(Audio260184 activity, AudioItem audioItem)
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);	// spinner dialog
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTitle = audioItem.title;

		// A null result still opens the dialog, with empty artist, album and year instead of
		// values left from an earlier item.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;

		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;

		activity.showDialog(2);	// track info dialog
	}
}
