/*
 * When run, replaces the activity's track-info fields with one audio item's title and description
 * and then opens dialog 2.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

final class ShowTrackRunnable implements Runnable {
	final Audio260182 activity;
	final AudioItem item;

	ShowTrackRunnable(Audio260182 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	/**
	 * This shows only the item's title and description.
	 */
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.pendingItem = null;
		this.activity.trackInfoTitle = this.item.title;
		// Artist, album, year and shoutcast are set to empty strings so that values from an
		// earlier item do not carry over into the dialog.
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
