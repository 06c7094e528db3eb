package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

// Receives the track info fetched
// for the given item.
final class Audio263637$17 implements TrackInfoListener {
	
	final Audio263637 audio;

	final AudioItem item;
	
	Audio263637$17(Audio263637 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	// Handle download completed
	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.cancelTrackInfoService();
		audio.infoTitle = item.title;
		// A null info still opens the dialog, with empty artist, album and genre.
		if (info != null) {
			audio.infoArtist = info.artist;
			audio.infoAlbum = info.album;
			audio.infoGenre = info.genre;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		audio.infoComment = "";
		audio.infoPath = item.path;
		audio.showTrackInfoDialog();
		// trackInfoReady is set after the info dialog is prepared and before playback is sought.
		audio.trackInfoReady = true;
		audio.seekTrackSetPositionAndPlay();
		audio.showDialog(2);
	}
}
