package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

final class Audio260185$18
	implements Runnable
{
	final Audio260185 this$0;
	final AudioItem item;
	
	Audio260185$18(Audio260185 audio, AudioItem audioitem)
	{
		this.this$0 = audio;
		item = audioitem;
	}
	
	@Override
	public final void run()
	{
		// Same display path without a lookup. Every field except title and description is blanked.
		this$0.removeDialog(3);
		this$0.metadataTask = null;
		this$0.gettingTrackItem = null;
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
