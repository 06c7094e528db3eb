package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

final class ItemLoadListener implements HtmlFetchTask.ExpansionListener {
	final Audio260182 outer;
	final AudioItem item;

	ItemLoadListener(Audio260182 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onFailure(String url, int code) {
		// Only codes -1 and -3 keep the stream's address; any other failure code is ignored.
		switch (code) {
			case -1:
			case -3:
				{
					outer.lastHtml = url;
				}
		}
	}
}
