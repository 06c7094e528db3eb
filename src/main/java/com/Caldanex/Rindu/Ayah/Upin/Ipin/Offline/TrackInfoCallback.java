/*
 * Receives the result of a track-info lookup for one audio item, copies it into the activity's
 * track-info fields and opens dialog 2.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio260182 activity;
	final AudioItem item;

	TrackInfoCallback(Audio260182 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	/**
	 * A null trackInfo leaves artist, album and year blank. The flag is set before dialog 2
	 * opens.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingItem = null;
		// The title always comes from the item, never from trackInfo.
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		// Shoutcast text is blanked and the scroll position reset to 0 whichever branch ran above.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
