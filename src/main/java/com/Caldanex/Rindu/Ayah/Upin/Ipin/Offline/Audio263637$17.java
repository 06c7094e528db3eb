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
		audio.removeDialog(Audio263637.DIALOG_GETTING_TRACK_INFO);
		audio.trackInfoTask = null;
		audio.gettingTrackInfoItem = null;
		audio.trackInfoTitle = item.title;
		// A null info still opens the dialog, with empty artist, album and year.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio263637.DIALOG_TRACK_INFO);
	}
}
