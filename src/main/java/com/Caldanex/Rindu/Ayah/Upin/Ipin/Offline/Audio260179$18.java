/*
 * Runnable that opens dialog 2 from the item alone: it removes dialog 3, clears trackInfoTask and
 * pendingTrackItem, takes the title and description from the item and leaves artist, album, year
 * and shoutcast text empty.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

final class Audio260179$18 implements Runnable {
	final Audio260179 activity;
	final AudioItem item;


	Audio260179$18(Audio260179 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}


	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.pendingTrackItem = null;
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}

}
