package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

final class Audio260180$17 implements TrackInfoListener {
	final Audio260180 this$0;
	final AudioItem val$item;


	Audio260180$17(Audio260180 audio260180, AudioItem item) {
		this.this$0 = audio260180;
		this.val$item = item;
	}


	@Override
	public final void onTrackInfo(TrackInfo trackMetadata) {
		// Dialog 3 is closed before dialog 2 is shown.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.gettingTrackInfo = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		// Null metadata blanks artist, album and year, so no details from an earlier track are
		// shown.
		if (trackMetadata != null) {
			this.this$0.trackInfoArtist = trackMetadata.artist;
			this.this$0.trackInfoAlbum = trackMetadata.album;
			this.this$0.trackInfoYear = trackMetadata.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}

		// This value is always cleared on this path.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}

}
