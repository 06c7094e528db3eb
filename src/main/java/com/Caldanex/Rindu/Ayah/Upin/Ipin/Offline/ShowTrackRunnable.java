package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

final class ShowTrackRunnable implements Runnable {
	final Audio260182 outer;
	final AudioItem item;

	ShowTrackRunnable(Audio260182 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	/**
	 * This shows only the item's title and description.
	 */
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.trackInfoTask = null;
		this.outer.pendingItem = null;
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
