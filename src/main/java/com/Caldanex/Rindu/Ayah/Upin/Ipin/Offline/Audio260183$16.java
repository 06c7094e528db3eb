package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

final class Audio260183$16 implements HtmlFetchTask.ExpansionListener {
	final Audio260183 owner;
	final AudioItem item;

	Audio260183$16(final Audio260183 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		this.owner.showTrackInfo(this.item, metadata);
	}

	/**
	 * Only error codes -3 and -1 store the stream's address on the owner, so its status page is not
	 * fetched again; any other code leaves lastInfoUrl unchanged.
	 */
	@Override
	public final void onFailure(String url, int error) {
		switch (error) {
		case -3:
		case -1:

			this.owner.lastInfoUrl = url;
			break;

		default:
			break;
		}
	}
}
