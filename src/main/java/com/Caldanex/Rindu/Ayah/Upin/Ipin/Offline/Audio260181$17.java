/*
 * Turns fetched track info for one item into the owner's info fields and shows dialog 2 after
 * removing dialog 3 and ending the fetch; title and description always come from the item, and a
 * null trackInfo leaves artist, album and year blank.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

final class Audio260181$17 implements TrackInfoListener {
	final Audio260181 owner;
	final AudioItem item;

	Audio260181$17(Audio260181 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.endTrackInfoFetch();
		owner.infoTitle = item.title;
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoYear = trackInfo.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		// The comment is blank whether or not trackInfo arrived.
		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.prepareInfoTagFields();
		owner.trackInfoShown = true;
		owner.updateFavoritesMenuItem();
		owner.showDialog(2);
	}
}
