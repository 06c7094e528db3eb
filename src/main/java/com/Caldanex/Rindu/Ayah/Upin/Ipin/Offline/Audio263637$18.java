package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

// Shows the given item
// without any fetched track info.
final class Audio263637$18 implements Runnable {

	final Audio263637 audio;

	final AudioItem item;

	Audio263637$18(Audio263637 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	// Proceed without track details.
	@Override
	public final void run() {
		audio.removeDialog(Audio263637.DIALOG_GETTING_TRACK_INFO);
		audio.trackInfoTask = null;
		audio.gettingTrackInfoItem = null;
		// Every field but title and description is left empty.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio263637.DIALOG_TRACK_INFO);
	}
}
