package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

final class Audio260180$18 implements Runnable {
	final Audio260180 this$0;
	final AudioItem val$item;


	Audio260180$18(Audio260180 audio260180, AudioItem item) {
		this.this$0 = audio260180;
		this.val$item = item;
	}


	@Override
	public final void run() {
		// Path with no metadata: every detail field except title and description is blanked so
		// that no earlier track's values remain.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.gettingTrackInfo = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}

}
