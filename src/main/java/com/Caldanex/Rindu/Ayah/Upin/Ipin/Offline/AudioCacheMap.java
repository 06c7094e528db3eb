/*
 * Keeps one CacheItem per source uri in a HashMap. Setters create the entry on first write, while
 * getters never create one and fall back to CacheItem.empty(). Only state changes reach the
 * listener. writeToParcel and CREATOR share one field order, which is also the file format
 * AudioCacheSaver writes and AudioCacheLoader reads, so changing either side changes what stored
 * files mean.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache's items by source uri. It travels in intents and is stored as its Parcel bytes;
 * the listener does not travel with it.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<>();
	private StatusListener listener;

	/**
	 * A lookup that inserts a fresh CacheItem for an unknown uri; every setter and CREATOR use it.
	 */
	private CacheItem item(String from) {
		CacheItem item = items.get(from);
		if (item == null) {
			item = new CacheItem();
			items.put(from, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String from) {
		CacheItem item = items.get(from);
		// For an unknown uri, returns the shared empty item and adds nothing, so hasItem stays
		// false.
		return (item != null) ? item : CacheItem.empty();
	}

	@Override
	public void setProgress(String from, int progress) {
		item(from).progress = progress;
	}

	@Override
	public void setProgressStatus(String from, int progress, CacheItem.CacheState status) {
		// Progress is set first, so a listener hearing the status sees the new progress already in
		// place.
		setProgress(from, progress);
		setStatus(from, status);
	}

	/** The listener hears only a state that differs from the one before. */
	@Override
	public void setStatus(String from, CacheItem.CacheState status) {
		CacheItem item = item(from);
		// Setting the same state twice notifies once; a new uri's first call notifies unless the
		// state equals a fresh item's default.
		if (item.state == status)
			return;
		item.state = status;
		if (listener != null)
			listener.onStatusChanged(from, status);
	}

	@Override
	public void setFilePath(String from, String to) {
		item(from).filePath = to;
	}

	@Override
	public void setFileAvailable(String from, boolean available) {
		item(from).fileAvailable = available;
	}

	@Override
	public boolean hasItem(String from) {
		return items.containsKey(from);
	}

	@Override
	public boolean isCached(String from) {
		return getItem(from).fileAvailable;
	}

	@Override
	public CacheItem.CacheState getStatus(String from) {
		return getItem(from).state;
	}

	@Override
	public String getFilePath(String from) {
		return getItem(from).filePath;
	}

	@Override
	public String getCachePath() {
		// Resolved through the app context on each call.
		return AndromoApplication.getAppContext().getExternalFilesDir("audio_cache").getPath();
	}

	@Override
	public String getSourceUri(String to) {
		// A linear search by file path that returns "" when no item has that path.
		for (Map.Entry<String, CacheItem> e : items.entrySet())
			if (e.getValue().filePath.equals(to))
				return e.getKey();
		return "";
	}

	/** One file per source uri, named by the uri's hash. */
	@Override
	public String createTargetPath(String from) {
		// Example: a uri whose hashCode is -1 maps to the file "ffffffff" in the cache directory.
		return new File(getCachePath(), Integer.toHexString(from.hashCode())).getPath();
	}

	@Override
	public void setListener(StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The count comes first, then for each entry: key, state name, availability as 1 or 0,
		// path and progress; CREATOR reads in the same order.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeString(e.getKey());
			out.writeString(item.state.name());
			out.writeInt(item.fileAvailable ? 1 : 0);
			out.writeString(item.filePath);
			out.writeInt(item.progress);
		}
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			// Loops as many times as the stored count; an unknown state name makes valueOf throw,
			// which AudioCacheLoader turns into ERROR.
			for (int n = in.readInt(); n > 0; n--) {
				CacheItem item = map.item(in.readString());
				item.state = CacheItem.CacheState.valueOf(in.readString());
				item.fileAvailable = in.readInt() != 0;
				item.filePath = in.readString();
				item.progress = in.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
