/*
 * A plain mutable holder for three tag strings, which readTags fills in.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

/**
 * A track's tags.
 */
public class TrackInfo {
	public String artist;
	public String album;
	public String year;
}
