/*
 * Works on the IntentService worker thread and writes the format that AudioCacheLoader reads back.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map it is given to the named file in the app's files, as the map's Parcel
 * bytes, and broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
	private static final String P = "com.sampledev.Rindu.Ayah.Upin.Ipin.Offline";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(P + ".extra.FILENAME");
		// The map arrives as a Parcelable extra, rebuilt through AudioCacheMap.CREATOR.
		AudioCacheMap map = intent.getParcelableExtra(P + ".extra.AUDIO_CACHE");
		Parcel parcel = Parcel.obtain();
		String result = "SAVED";
		try {
			// The file holds exactly the bytes writeToParcel produces, so it loads back only with
			// the same field order.
			map.writeToParcel(parcel, 0);
			// MODE_PRIVATE replaces any earlier file of that name.
			FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
			try {
				out.write(parcel.marshall());
			} finally {
				out.close();
			}
		} catch (IOException e) {
			result = "ERROR";
		} finally {
			parcel.recycle();
		}
		// The action ends in SAVED or ERROR, according to the result.
		Intent done = new Intent(P + ".AudioCacheSaver.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra(P + ".extra.FILENAME", filename);
		sendBroadcast(done);
	}
}
