/*
 * Runnable that opens DIALOG_TRACK_INFO from the item alone: after removing
 * DIALOG_TRACK_INFO_PROGRESS and clearing trackInfoTask and gettingTrackInfo, it takes the title
 * and description from the item and leaves artist, album, year and shoutcast text empty.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

final class Audio260180$18 implements Runnable {
	final Audio260180 activity;
	final AudioItem item;


	Audio260180$18(Audio260180 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}


	@Override
	public final void run() {
		this.activity.removeDialog(Audio260180.DIALOG_TRACK_INFO_PROGRESS);
		this.activity.trackInfoTask = null;
		this.activity.gettingTrackInfo = null;
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(Audio260180.DIALOG_TRACK_INFO);
	}

}
