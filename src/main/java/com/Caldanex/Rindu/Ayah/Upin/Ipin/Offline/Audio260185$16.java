package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

/**
 * Tied to one item. Only error codes -1 and -3 keep the stream's address, in lastHtml, so its
 * status page is not fetched again.
 */
final class Audio260185$16 implements HtmlFetchTask.ExpansionListener{
		
	final Audio260185 this$0;
	final AudioItem item;

	Audio260185$16(Audio260185 audio, AudioItem audioitem)
	{
		this.this$0 = audio;
		item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		this$0.showTrackInfo(item, metadata);
	}

	@Override
	public final void onFailure(String url, int errorCode)
	{
		switch (errorCode)
		{
		default:
			break;

		case -1:
		case -3:
			this$0.lastHtml = url;
			break;
		}
	
	}
}
