/*
 * Runs on the IntentService worker thread, one intent at a time, and turns a cache file back into
 * an AudioCacheMap through a Parcel, the reverse of AudioCacheSaver.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache map from the named file in the app's files (as AudioCacheSaver wrote it) and
 * broadcasts LOADED with the map, or ERROR, with the file name. No file yet loads an empty map.
 */
public class AudioCacheLoader extends IntentService {
	/**
	 * Prefix for the extras and broadcast actions shared with AudioCacheSaver.
	 */
	private static final String P = "com.sampledev.Rindu.Ayah.Upin.Ipin.Offline";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(P + ".extra.FILENAME");
		// Resolves the name inside the app's private files directory.
		File file = getFileStreamPath(filename);
		// Starts as LOADED; the catch switches the action to ERROR.
		Intent done = new Intent(P + ".AudioCacheLoader.broadcast.LOADED");
		Parcel parcel = Parcel.obtain();
		try {
			AudioCacheMap map = new AudioCacheMap();
			if (file.exists()) {
				// The file's length sizes the buffer, and the whole file is read in one go.
				byte[] bytes = new byte[(int) file.length()];
				DataInputStream in = new DataInputStream(new FileInputStream(file));
				try {
					in.readFully(bytes);
				} finally {
					in.close();
				}
				parcel.unmarshall(bytes, 0, bytes.length);
				// unmarshall leaves the position at the end, so it is reset to 0 for
				// createFromParcel to read from the first field.
				parcel.setDataPosition(0);
				map = AudioCacheMap.CREATOR.createFromParcel(parcel);
			}
			// Reached only when reading succeeds, so an ERROR broadcast carries no map.
			done.putExtra(P + ".extra.AUDIO_CACHE", map);
		} catch (IOException | RuntimeException e) {
			// a file that can't be read, or bytes that are not a cache map
			done.setAction(P + ".AudioCacheLoader.broadcast.ERROR");
		} finally {
			parcel.recycle();
		}
		done.addCategory(Intent.CATEGORY_DEFAULT);
		// The file name goes out on both outcomes, so receivers can tell which file the result is
		// for.
		done.putExtra(P + ".extra.FILENAME", filename);
		sendBroadcast(done);
	}
}
