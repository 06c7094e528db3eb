package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

final class ItemLoadListener implements TrackMetadataLoader.ExpansionListener {
	final Audio260182 outer;
	final AudioItem item;

	ItemLoadListener(Audio260182 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onComplete(TrackMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onFailure(String html, int code) {
		// Only codes -1 and -3 keep the returned HTML; any other failure code is ignored.
		switch (code) {
			case -1:
			case -3:
				{
					outer.lastHtml = html;
				}
		}
	}
}
