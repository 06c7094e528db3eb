/*
 * Holds a track's text fields and kind, compares tracks by kind, uri and title, and sorts them
 * into asset, remote and downloadable. It travels in intents as one string array.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a file at an address, a live stream, or a playlist
 * file whose entries become tracks when the playlist is expanded.
 */
public class AudioItem implements Parcelable {
	/** The kinds of track, as the screens' R.array.*_track_types name them. */
	public enum Type {
		ASSET, FILE, STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** "asset", "file", "stream" or "playlist"; anything else is a file. */
		static Type parse(String name) {
			// Case is ignored, so "Stream" parses as STREAM; null matches no name and falls to
			// FILE.
			for (Type type : values()) {
				if (type.name().equalsIgnoreCase(name)) {
					return type;
				}
			}
			return FILE;
		}
	}

	/**
	 * empty() returns this same object every time, so it can be compared by identity.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

	public String title;
	public String description;
	public String uri;
	/**
	 * Tag fields start as "" and stay so unless set.
	 */
	public String artist = "";
	public String album = "";
	public String year = "";
	public Type type;

	public AudioItem(String title, String description, String uri, Type type) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.type = type;
	}

	/** The item that stands for no track. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean areSame(AudioItem first, AudioItem second) {
		// Two nulls are the same; a null and an item are not; otherwise isSameAs decides.
		return first == second || (first != null && first.isSameAs(second));
	}

	public boolean isSameAs(AudioItem other) {
		// Description, artist, album and year are not compared.
		return other != null && type == other.type && uri.equals(other.uri) && title.equals(other.title);
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	public boolean isRemote() {
		return uri.startsWith("http://") || uri.startsWith("https://");
	}

	/** A remote file, not a stream, can be downloaded into the cache. */
	public boolean isDownloadable() {
		return type == Type.FILE && isRemote();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Array order is title, description, uri, artist, album, year, type name; CREATOR reads by
		// these indexes.
		out.writeStringArray(new String[] {title, description, uri, artist, album, year, type.name()});
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String[] fields = in.createStringArray();
			// valueOf needs the exact enum name, which writeToParcel wrote with name().
			AudioItem item = new AudioItem(fields[0], fields[1], fields[2], Type.valueOf(fields[6]));
			item.artist = fields[3];
			item.album = fields[4];
			item.year = fields[5];
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
