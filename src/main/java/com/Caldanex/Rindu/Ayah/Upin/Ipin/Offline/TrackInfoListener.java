/*
 * A single-method callback interface that delivers a TrackInfo result or null.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

/**
 * Hears a track's tags: null when the track has none or can't be read.
 */
public interface TrackInfoListener {
	void onTrackInfo(TrackInfo trackInfo);
}
