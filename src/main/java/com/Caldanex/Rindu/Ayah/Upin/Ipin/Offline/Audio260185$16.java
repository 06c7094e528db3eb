package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

/**
 * Tied to one item. Only error codes -1 and -3 keep the detail text, in lastHtml.
 */
final class Audio260185$16 implements Fetcher.ExpansionListener{
		
	final Audio260185 this$0;
	final AudioItem item;

	Audio260185$16(Audio260185 audio, AudioItem audioitem)
	{
		this.this$0 = audio;
		item = audioitem;
	}

	@Override
	public final void onFetchComplete(FetchResult fetchresult)
	{
		Audio260185.insertAutoFixItems(this$0, item, fetchresult);
	}

	@Override
	public final void onFetchError(String detail, int errorCode)
	{
		switch (errorCode)
		{
		default:
			break;

		case -1:
		case -3:
			this$0.lastHtml = detail;
			break;
		}
	
	}
}
