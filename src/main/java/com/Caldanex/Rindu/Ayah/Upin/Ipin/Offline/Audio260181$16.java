/*
 * Listens to one expansion for a single AudioItem: failure codes -3 and -1 record the failing url
 * in owner.lastInfoUrl, other codes are ignored, and loaded metadata goes to
 * owner.applyTrackMetadata along with the item.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

final class Audio260181$16 implements HtmlFetchTask.ExpansionListener {
	final Audio260181 owner;
	final AudioItem item;

	Audio260181$16(Audio260181 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onFailure(String url, int resultCode) {
		switch (resultCode) {
		case -3:
		case -1:
			this.owner.lastInfoUrl = url;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		this.owner.applyTrackMetadata(item, metadata);
	}
}
