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
		audio.removeDialog(3);
		audio.cancelTrackInfoService();
		// Here playback is sought before the info fields are filled, and every field but title and
		// path is left empty.
		audio.seekTrackSetPositionAndPlay();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoPath = item.path;
		audio.showTrackInfoDialog();
		audio.trackInfoReady = true;
		audio.showDialog(2);
	}
}
