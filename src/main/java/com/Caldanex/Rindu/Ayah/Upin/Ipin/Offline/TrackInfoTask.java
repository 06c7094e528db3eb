/*
 * An abstract AsyncTask base; subclasses supply the background work and the result type. Its
 * shared readTags reads three tags and then releases the retriever, so it must be the last use of
 * that retriever.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches what is known of a track in the background: a file's tags, or a live stream's status.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/** The tags that the retriever, set to a track, reads; null when it reads none. */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		// Releasing comes after all three reads because the retriever cannot be used afterwards.
		try {
			retriever.release();
		} catch (IOException e) {
			// the tags are read
		}
		// Missing tags were stored as empty strings, so the sum is zero only when all three are
		// absent. For example, a track with only a year still returns info.
		return info.artist.length() + info.album.length() + info.year.length() > 0 ? info : null;
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}
}
