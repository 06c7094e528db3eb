package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

final class Audio260180$16 implements HtmlFetchTask.ExpansionListener {
	final Audio260180 activity;
	final AudioItem item;


	Audio260180$16(Audio260180 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}


	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		this.activity.showTrackInfo(this.item, metadata);
	}


	@Override
	public final void onFailure(String url, int displayCode) {
		// Only display codes -3 and -1 store the stream's address, so its status page is not fetched
		// again. Any other code keeps the previously stored value.
		switch (displayCode) {
			case -3:
			case -1:
				this.activity.lastTrackInfoHtml = url;
				break;
			default:
				return;
		}

	}

}
