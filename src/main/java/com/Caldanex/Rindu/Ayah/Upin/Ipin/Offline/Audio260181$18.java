/*
 * Shows the same info dialog as the track info listener but with no fetched data, so artist,
 * album, year and comment are blank; the favorites menu item is updated before the fields are
 * filled.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

final class Audio260181$18 implements Runnable {
	final Audio260181 owner;
	final AudioItem item;

	Audio260181$18(Audio260181 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		owner.endTrackInfoFetch();
		owner.updateFavoritesMenuItem();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.prepareInfoTagFields();
		owner.trackInfoShown = true;
		owner.showDialog(2);
	}
}
