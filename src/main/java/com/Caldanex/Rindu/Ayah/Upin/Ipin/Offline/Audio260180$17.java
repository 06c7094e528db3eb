/*
 * Track-info callback for Audio260180: on a result it clears trackInfoTask and gettingTrackInfo,
 * fills the track-info fields from the item's title and description and from the metadata's
 * artist, album and year, resets the scroll position, sets showingTrackInfo and shows
 * DIALOG_TRACK_INFO.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

final class Audio260180$17 implements TrackInfoListener {
	final Audio260180 activity;
	final AudioItem item;


	Audio260180$17(Audio260180 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}


	@Override
	public final void onTrackInfo(TrackInfo trackMetadata) {
		// The progress dialog is closed before the track info dialog is shown.
		this.activity.removeDialog(Audio260180.DIALOG_TRACK_INFO_PROGRESS);
		this.activity.trackInfoTask = null;
		this.activity.gettingTrackInfo = null;
		this.activity.trackInfoTitle = this.item.title;
		// Null metadata still opens the dialog, with an empty artist, album and year.
		if (trackMetadata != null) {
			this.activity.trackInfoArtist = trackMetadata.artist;
			this.activity.trackInfoAlbum = trackMetadata.album;
			this.activity.trackInfoYear = trackMetadata.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}

		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(Audio260180.DIALOG_TRACK_INFO);
	}

}
