/*
 * Relays an HTML fetch result for one audio item to the activity: loaded metadata is shown as
 * track info, and only failure codes -3 and -1 store the URL in the activity's lastHtml field.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

final class Audio260184$16 implements HtmlFetchTask.ExpansionListener
{
	final Audio260184 activity;
	final AudioItem audioItem;

	Audio260184$16(Audio260184 activity, AudioItem audioItem)
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata data)
	{
		activity.showTrackInfo(audioItem, data);
	}
	
	@Override
	public final void onFailure(String url, int result)
	{
		// Remember the address only for these two failure codes
		switch (result)
		{
		case -3:
		case -1:
			activity.lastHtml = url;
			break;
		default:
			break;
		}
	}
}
