/*
 * Track-info callback for Audio260179: on a result it removes dialog 3, clears trackInfoTask and
 * pendingTrackItem, fills the track-info fields from the item's title and description and the
 * metadata's artist, album and year, resets the scroll position and shows dialog 2.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

final class Audio260179$17 implements TrackInfoListener {
	final Audio260179 activity;
	final AudioItem item;


	Audio260179$17(Audio260179 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}


	@Override
	public final void onTrackInfo(TrackInfo trackMetadata) {
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.pendingTrackItem = null;
		this.activity.trackInfoTitle = this.item.title;
		// Null metadata still opens dialog 2, with an empty artist, album and year.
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
		this.activity.showDialog(2);
	}

}
