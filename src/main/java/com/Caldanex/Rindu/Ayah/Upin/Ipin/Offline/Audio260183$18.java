/*
 * Closes dialog 3, clears the pending task and track, and shows dialog 2 with only the item's
 * title and description. Artist, album, year and the shoutcast field are set to empty strings.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

final class Audio260183$18 implements Runnable {
	final Audio260183 owner;
	final AudioItem item;

	Audio260183$18(final Audio260183 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.pendingTrack = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
