package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

final class Audio260180$16 implements HtmlFetchTask.ExpansionListener {
	final Audio260180 this$0;
	final AudioItem val$item;


	Audio260180$16(Audio260180 audio260180, AudioItem item) {
		this.this$0 = audio260180;
		this.val$item = item;
	}


	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		this.this$0.showTrackInfo(this.val$item, metadata);
	}


	@Override
	public final void onFailure(String url, int displayCode) {
		// Only display codes -3 and -1 store the stream's address, so its status page is not fetched
		// again. Any other code keeps the previously stored value.
		switch (displayCode) {
			case -3:
			case -1:
				this.this$0.lastTrackInfoHtml = url;
				break;
			default:
				return;
		}

	}

}
