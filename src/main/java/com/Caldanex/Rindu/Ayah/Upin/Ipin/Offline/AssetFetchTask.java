/*
 * Works off the main thread: it reads tags from the asset's own slice of its file and hands the
 * result, or null on failure, to the listener on the main thread.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads a bundled track's tags.
 */
public class AssetFetchTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoListener listener;

	public AssetFetchTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length confine the reader to this asset inside the packed file; only the
			// first descriptor is used.
			retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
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
