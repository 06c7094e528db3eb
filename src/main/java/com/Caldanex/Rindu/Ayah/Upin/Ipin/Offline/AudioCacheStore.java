/*
 * Declares the cache bookkeeping that AudioCacheMap implements: getters and setters per source
 * uri, the cache directory, and the link between a source uri and its file path in both
 * directions.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

/**
 * What the audio cache keeps for each track, keyed by the track's source uri.
 */
public interface AudioCacheStore {
	CacheItem getItem(String from);
	void setProgress(String from, int progress);
	void setProgressStatus(String from, int progress, CacheItem.CacheState status);
	void setStatus(String from, CacheItem.CacheState status);
	void setFilePath(String from, String to);
	void setFileAvailable(String from, boolean available);
	boolean hasItem(String from);
	boolean isCached(String from);
	CacheItem.CacheState getStatus(String from);
	String getFilePath(String from);
	String getCachePath();
	/**
	 * The reverse lookup, from a cached file path back to its source uri.
	 */
	String getSourceUri(String to);
	/**
	 * Builds the file path a source uri is cached under.
	 */
	String createTargetPath(String from);
	void setListener(StatusListener listener);
}
