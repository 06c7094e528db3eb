/*
 * doInBackground reads only the first address, with empty request headers. Any runtime failure
 * gives null, which onPostExecute passes to the listener on the main thread.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at an address.
 */
public class FileInfoTask extends TrackInfoTask<String, TrackInfo> {
	private final TrackInfoListener listener;

	public FileInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
