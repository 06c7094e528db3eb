/*
 * A plain holder of one track's cache status that other code fills and reads; its public fields
 * aren't checked, and they start at NONE, an empty path and 0 percent.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

/**
 * What the audio cache knows of one track: its state, whether its file is there, where that file
 * is and how far its download has come (percent).
 */
public class CacheItem {
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, STOPPED, STREAMING, PLAYING, PAUSED
	}

	public CacheState state = CacheState.NONE;
	public boolean fileAvailable;
	public String filePath = "";
	public int progress;

	/** An item for a track that the cache doesn't hold. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
