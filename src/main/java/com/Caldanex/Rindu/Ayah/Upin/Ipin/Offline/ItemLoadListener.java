package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

final class ItemLoadListener implements HtmlFetchTask.ExpansionListener {
	final Audio260182 activity;
	final AudioItem item;

	ItemLoadListener(Audio260182 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onFailure(String url, int code) {
		// Only these codes keep the stream's address; any other failure code is ignored.
		switch (code) {
			case HtmlFetchTask.NOT_A_STATUS_PAGE:
			case HtmlFetchTask.HTTP_ERROR:
				{
					activity.lastHtml = url;
				}
		}
	}
}
