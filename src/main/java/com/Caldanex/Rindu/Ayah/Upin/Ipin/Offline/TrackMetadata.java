/*
 * Turns a stream server's comma-separated status text into listener counts, a bitrate and a song
 * title. parse returns null for anything malformed, while empty() returns one shared zero instance
 * for streams that give no status.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

/**
 * A live stream's status, as its server's status page (7.html) gives it:
 * "current listeners,online,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class TrackMetadata {
	/**
	 * Every empty() call returns this same object, so writing its public fields would change it
	 * for all callers.
	 */
	private static final TrackMetadata EMPTY = new TrackMetadata();

	public int currentListeners;
	public int online;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	/**
	 * Starts as an empty string so that getSongTitle never returns null; parse only ever stores a
	 * trimmed string.
	 */
	private String songTitle = "";

	/** The status of a stream that gave none. */
	public static TrackMetadata empty() {
		return EMPTY;
	}

	/** The status in the page, or null when the page holds none. */
	public static TrackMetadata parse(String html) {
		// Markup tags are stripped first. The split limit of 7 keeps commas inside the title, e.g.
		// "1,1,5,100,3,128,A, B" gives the title "A, B".
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// Text with fewer than six commas cannot fill all fields.
		if (fields.length < 7) {
			return null;
		}
		TrackMetadata metadata = new TrackMetadata();
		try {
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.online = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		metadata.songTitle = fields[6].trim();
		return metadata;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
