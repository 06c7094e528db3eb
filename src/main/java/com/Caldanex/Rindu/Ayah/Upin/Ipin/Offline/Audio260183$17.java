/*
 * Handles a track-info result. It closes dialog 3, clears the pending task and track, fills the
 * owner's track-info fields from the item and the returned info, resets the scroll, and shows
 * dialog 2.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

final class Audio260183$17 implements TrackInfoListener {
	final Audio260183 owner;
	final AudioItem item;

	Audio260183$17(final Audio260183 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.pendingTrack = null;
		this.owner.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			// A null result leaves artist, album and year as empty strings rather than null.
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
