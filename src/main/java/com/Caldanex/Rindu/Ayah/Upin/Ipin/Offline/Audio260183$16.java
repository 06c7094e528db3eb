package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

final class Audio260183$16 implements HtmlFetchTask.ExpansionListener {
	final Audio260183 owner;
	final AudioItem item;

	Audio260183$16(final Audio260183 audio,final AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataParsed(TrackMetadata metadata) {
		Audio260183.access$3100(this.owner,this.item, metadata);
	}

	/**
	 * Only error codes -3 and -1 store the html on the owner; any other code leaves lastLoadedHtml
	 * unchanged.
	 */
	@Override
	public final void onPageLoaded(String html, int error) {
		switch (error) {
		case -3:
		case -1:

			this.owner.lastLoadedHtml = html;
			break;

		default:
			break;
		}
	}
}
