package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

final class Audio260185$17 implements TrackInfoListener{
		
	final Audio260185 this$0;
	final AudioItem item;

	Audio260185$17(Audio260185 audio, AudioItem audioitem)
	{
		this.this$0 = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is closed first, and dialog 2 is shown only after every track info field is
		// set.
		this$0.removeDialog(3);
		this$0.metadataTask = null;
		this$0.gettingTrackItem = null;
		this$0.trackInfoTitle = item.title;
		// Without track info, artist, album and year are blanked so earlier values do not carry
		// over.
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		}
	  else
		{
		  this$0.trackInfoArtist = "";
		  this$0.trackInfoAlbum = "";
		  this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
