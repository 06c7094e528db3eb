/*
 * A callback that receives the from string and the new cache state on each change.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

/**
 * Hears each change of a cached track's state.
 */
public interface StatusListener {
	void onStatusChanged(String from, CacheItem.CacheState state);
}
