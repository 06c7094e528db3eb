/*
 * When track info arrives for one item, this callback closes dialog 3 and clears the activity's
 * pending fetch. It fills the activity's track-info fields and opens dialog 2. Title and
 * description always come from the item. A null result leaves artist, album and year blank.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

final class Audio260185$17 implements TrackInfoListener{
		
	final Audio260185 activity;
	final AudioItem item;

	Audio260185$17(Audio260185 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		activity.metadataTask = null;
		activity.gettingTrackItem = null;
		activity.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
