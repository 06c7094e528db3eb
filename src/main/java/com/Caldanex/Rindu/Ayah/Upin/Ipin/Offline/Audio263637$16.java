package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

// Receives the call-backs of an HtmlFetchTask
// for the given item.
final class Audio263637$16 implements HtmlFetchTask.ExpansionListener {
	
	final Audio263637 audio;

	final AudioItem item;
	
	Audio263637$16(Audio263637 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	// Handle fetch completed.
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	// Handle interruptions during fetch
	@Override
	public final void onFailure(String fileName, int status) {
		// Only these statuses store the file name in lastBadUri; any other status leaves
		// the earlier value unchanged.
		switch (status) {
			case HtmlFetchTask.HTTP_ERROR:
			case HtmlFetchTask.NOT_A_STATUS_PAGE:
				// Keep the file name for these statuses.
				audio.lastBadUri = fileName;
				break;
			default:
				break;
		}
	}
}
