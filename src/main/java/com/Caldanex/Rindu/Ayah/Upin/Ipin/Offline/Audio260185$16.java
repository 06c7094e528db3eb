package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

/**
 * Tied to one item. Only error codes -1 and -3 keep the stream's address, in lastHtml, so its
 * status page is not fetched again.
 */
final class Audio260185$16 implements HtmlFetchTask.ExpansionListener{
		
	final Audio260185 activity;
	final AudioItem item;

	Audio260185$16(Audio260185 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		activity.showTrackInfo(item, metadata);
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
			activity.lastHtml = url;
			break;
		}
	
	}
}
