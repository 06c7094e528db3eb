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
		// Only statuses -3 and -1 store the file name in lastBadUri; any other status leaves
		// the earlier value unchanged.
		switch (status) {
			case -3:
			case -1:
				// Keep the file name for these statuses.
				audio.lastBadUri = fileName;
				break;
			default:
				break;
		}
	}
}
