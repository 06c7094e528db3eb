package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio260182 outer;
	final AudioItem item;

	TrackInfoCallback(Audio260182 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	/**
	 * A null trackInfo leaves artist, album and year blank. The flag is set before dialog 2
	 * opens.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
