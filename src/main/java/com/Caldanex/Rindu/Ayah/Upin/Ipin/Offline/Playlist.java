/*
 * Tracks sit in items in their listed order, and order holds the item positions that advance and
 * previous walk. In SEQUENTIAL mode a position is the item index itself; in SHUFFLE mode order is
 * a permutation searched with indexOf. currentIndex always names an item index, never an order
 * position, and -1 means no track. PlaylistBuilder gathers tracks, from resource arrays or with
 * M3U files expanded, and build adds them all at once; PlaylistFile stores a playlist as JSON and
 * reads it back. Nothing here locks, and checkState throws when it is called off the main thread.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, a shuffle order and a repeat mode.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** MANUAL is the user's next or previous; AUTOMATIC is the move when a track ends. */
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	/** AUTOMATIC: bundled tracks live in the asset folder named by the playlist id's first part. */
	public enum PlaylistFolderMode { AUTOMATIC }

	public String id;
	public String title;
	public String description;
	public String imageUrl;
	public String author;
	public String link;
	/** The asset folder of the bundled tracks, or "" for the top of the assets. */
	public String folder = "";
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Set by the service's setPlaybackState, so screens can read the player's state from the
	 * playlist.
	 */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	/**
	 * Tracks should enter only through add, which extends order at the same time.
	 */
	final List<AudioItem> items = new ArrayList<AudioItem>();
	/** The play order: positions into items. */
	private final List<Integer> order = new ArrayList<Integer>();
	/**
	 * -1 until setCurrentIndex or a move picks a track.
	 */
	private int currentIndex = -1;
	/** True once a shuffled order is drawn: a mode set after loading draws it on first use. */
	private boolean shuffled;

	/** True when one of the tracks is a playlist file, which the playlist manager expands. */
	public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesArrayId);
		String[] files = resources.getStringArray(filesArrayId);
		// Stops at the shorter array, so types without a matching file are ignored.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.Type.parse(types[i]) == AudioItem.Type.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	/** Playlists are shared by the screen and the service without locks: they must be on the main thread. */
	public static void checkState() {
		// Compares loopers, so a thread without a looper fails too.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("Playlist used off the main thread");
		}
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : "";
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// An invalid index is ignored and the current track stays as it was.
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public boolean isCurrentIndex(int index) {
		// -1 never counts as current, even when nothing is selected.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// When a track appears twice the first match wins; -1 when there is none.
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The same playlist: the same id and the same tracks. */
	public boolean matches(Playlist other) {
		// Ids compare as the strings of their values, so two null ids match each other, while a
		// null id and a real one don't.
		if (other == null || items.size() != other.items.size() || !String.valueOf(id).equals(String.valueOf(other.id))) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** This very playlist object. */
	public boolean isSame(Playlist other) {
		return this == other;
	}

	public boolean hasSameOrder(Playlist other) {
		// Compares the play orders position by position, so two unshuffled lists of the same
		// length count as equal.
		return other != null && order.equals(other.order);
	}

	/** Draws a new random play order, starting from the current track. */
	public void shuffle() {
		Collections.shuffle(order);
		// Setting shuffled keeps order from drawing again on the next move.
		shuffled = true;
		if (currentIndex != -1) {
			// Integer.valueOf makes remove take the value, not a position. The current track goes
			// to the front: order [0,1,2] drawn as [2,0,1] with track 1 current becomes [1,2,0].
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
	}

	/**
	 * Moves to the next track in play order. A track repeats only when it ends by itself; at the
	 * end of the order the list starts again when all tracks repeat. Returns false when there is
	 * no next track.
	 */
	public boolean advance(AdvanceMode mode) {
		if (items.isEmpty()) {
			return false;
		}
		// One-track repeat needs a selected track; with none, it falls through and picks the first
		// track in order.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return true;
		}
		// With no current track order(-1) is -1 in both modes, so the move lands on the first
		// position in play order.
		int position = order(currentIndex) + 1;
		// With 3 tracks and the current one at position 2, position 3 is past the end, so
		// ALL_TRACKS wraps to 0 and the other modes return false with the track unchanged.
		if (position >= order.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = order.get(position);
		return true;
	}

	/** Moves to the previous track in play order; before the first, the last when all tracks repeat. */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		// With no current track the position is -2, so only ALL_TRACKS moves, to the last track in
		// order.
		int position = order(currentIndex) - 1;
		if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = order.size() - 1;
		}
		currentIndex = order.get(position);
		return true;
	}

	private int order(int index) {
		if (shuffleMode == ShuffleMode.SHUFFLE && !shuffled) {
			shuffle();
		}
		// In shuffle mode the result is where the index sits in order; in sequential mode the
		// index is its own position.
		return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
	}

	void add(AudioItem item) {
		// The new item's index is appended before the item itself, so order stays a list of item
		// indexes.
		order.add(items.size());
		items.add(item);
	}

	/**
	 * Builds a playlist: a screen's from its resource arrays, or the playlist manager's with the
	 * playlist files among the tracks expanded into their entries.
	 */
	public static class PlaylistBuilder {
		public String path;
		public String title;
		public String description;
		public String imageUrl;
		public String author;
		public String link;
		public String activityClassName;
		public PlaylistFolderMode folderMode = PlaylistFolderMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		/**
		 * Volatile because addTracks may run on one thread while another reads these flags or
		 * cancels.
		 */
		private volatile boolean running;
		private volatile boolean started;
		private volatile boolean cancelled;

		/**
		 * The context is not kept, and path and title stay null until set.
		 */
		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String path, String title) {
			this.path = path;
			this.title = title;
		}

		/** Adds the tracks of the four arrays as they are. */
		public PlaylistBuilder fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesId);
			String[] titles = resources.getStringArray(titlesId);
			String[] descriptions = resources.getStringArray(descriptionsId);
			String[] types = resources.getStringArray(typesId);
			// titles, descriptions and types must be at least as long as files, which sets the
			// count.
			for (int i = 0; i < files.length; i++) {
				tracks.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.Type.parse(types[i])));
			}
			return this;
		}

		/** Adds the tracks, each playlist file (M3U) replaced by the tracks that it lists. */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// started stays set for good; running lasts only while tracks are being added.
			started = true;
			running = true;
			try {
				// A cancel is noticed between tracks here, and between lines inside expand.
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.Type type = AudioItem.Type.parse(types[i]);
					if (type == AudioItem.Type.PLAYLIST) {
						expand(files[i], descriptions[i]);
					} else {
						tracks.add(new AudioItem(titles[i], descriptions[i], files[i], type));
					}
				}
			} finally {
				running = false;
			}
			return this;
		}

		private void expand(String file, String description) {
			String entryTitle = null;
			try {
				// An entry with :// is fetched from the network; anything else is an asset in the
				// folder taken from path.
				InputStream in = file.contains("://") ? new URL(file).openStream()
						: AndromoApplication.getAppContext().getAssets().open(assetPath(folder(), file));
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				try {
					for (String line = reader.readLine(); line != null && !cancelled; line = reader.readLine()) {
						line = line.trim();
						// The text after the first comma of an #EXTINF line titles the next entry:
						// #EXTINF:120,Morning gives Morning. An #EXTINF line with no comma is
						// skipped.
						if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
							entryTitle = line.substring(line.indexOf(',') + 1).trim();
						} else if (line.length() > 0 && !line.startsWith("#")) {
							AudioItem.Type type = line.contains("://") ? AudioItem.Type.FILE : AudioItem.Type.ASSET;
							tracks.add(new AudioItem(entryTitle != null ? entryTitle : line, description, line, type));
							// A title applies to one entry only.
							entryTitle = null;
						}
					}
				} finally {
					reader.close();
				}
			} catch (IOException e) {
				// a playlist file that can't be read adds no tracks
			}
		}

		private String folder() {
			// The part of path before its first slash: abc/def.m3u gives abc, while a path with no
			// slash, or one that starts with a slash, gives an empty folder.
			return path != null && path.indexOf('/') > 0 ? path.substring(0, path.indexOf('/')) : "";
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = path;
			playlist.title = title;
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.author = author;
			playlist.link = link;
			playlist.folder = folder();
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			for (AudioItem track : tracks) {
				playlist.add(track);
			}
			// A shuffled build draws its order here, and since no track is current yet the whole
			// order is random.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		public boolean isPending() {
			// Pending means addTracks hasn't begun and no cancel has come; build doesn't change
			// it.
			return !started && !cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public void cancel() {
			cancelled = true;
		}
	}

	/** A bundled track's asset path: its file inside the playlist's folder. */
	static String assetPath(String folder, String file) {
		// Folder abc and file x.mp3 give abc/x.mp3; a null or empty folder gives the file alone.
		return folder != null && !"".equals(folder) ? folder + "/" + file : file;
	}

	/** Reads and writes a playlist as JSON in the app's files, with the time it was written. */
	public static class PlaylistFile {
		public enum CancelMode { CANCEL }

		/**
		 * Set only when a file is loaded, from its saved time in milliseconds; save writes the
		 * current time to the file but leaves this field alone.
		 */
		public long timestamp;
		/**
		 * Set from another thread to stop a load between reads.
		 */
		public volatile CancelMode cancelMode;
		private Playlist playlist;
		private volatile boolean reading;
		private volatile boolean writing;
		/**
		 * Set only for a file whose content isn't a valid saved playlist; a missing file throws
		 * IOException instead.
		 */
		private boolean failed;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; a file that holds no playlist fails without throwing. */
		public void load(Context context, String filename) throws IOException {
			reading = true;
			try {
				InputStream in = context.openFileInput(filename);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					// A cancel stops the reading and skips parsing, which leaves any earlier
					// playlist in place.
					for (int count; (count = in.read(buffer)) > 0 && !isCancelled(); ) {
						bytes.write(buffer, 0, count);
					}
				} finally {
					in.close();
				}
				if (!isCancelled()) {
					fromJson(new JSONObject(bytes.toString("UTF-8")));
				}
			} catch (JSONException e) {
				failed = true;
			} finally {
				reading = false;
			}
		}

		private void fromJson(JSONObject json) throws JSONException {
			// timestamp, folder, items, currentIndex and every track field are required: a missing
			// one throws JSONException and the load fails.
			timestamp = json.getLong("timestamp");
			Playlist result = new Playlist();
			// The top-level text fields are optional and come back null when absent.
			result.id = json.optString("id", null);
			result.title = json.optString("title", null);
			result.description = json.optString("description", null);
			result.imageUrl = json.optString("imageUrl", null);
			result.author = json.optString("author", null);
			result.link = json.optString("link", null);
			result.folder = json.getString("folder");
			JSONArray tracks = json.getJSONArray("items");
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				AudioItem item = new AudioItem(track.getString("title"), track.getString("description"),
						track.getString("uri"), AudioItem.Type.valueOf(track.getString("type")));
				item.artist = track.getString("artist");
				item.album = track.getString("album");
				item.year = track.getString("year");
				result.add(item);
			}
			// A saved index that is out of range leaves currentIndex at -1.
			result.setCurrentIndex(json.getInt("currentIndex"));
			// Assigned last, so a failed parse leaves the earlier playlist untouched.
			playlist = result;
		}

		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		public void save(Context context, String filename) throws IOException {
			writing = true;
			try {
				JSONObject json = new JSONObject();
				json.put("timestamp", System.currentTimeMillis());
				json.put("id", playlist.id).put("title", playlist.title).put("description", playlist.description)
						.put("imageUrl", playlist.imageUrl).put("author", playlist.author).put("link", playlist.link)
						.put("folder", playlist.folder).put("currentIndex", playlist.currentIndex);
				JSONArray tracks = new JSONArray();
				// Only track fields are stored. The shuffle order, the shuffle and repeat modes
				// and the player state are not, so a loaded playlist starts sequential with repeat
				// off.
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
							.put("uri", item.uri).put("artist", item.artist).put("album", item.album)
							.put("year", item.year).put("type", item.type.name()));
				}
				json.put("items", tracks);
				// MODE_PRIVATE replaces any earlier file of the same name.
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
			} catch (JSONException e) {
				// JSON failures come out as IOException, the only checked exception callers
				// handle.
				throw new IOException(e);
			} finally {
				writing = false;
			}
		}

		public boolean isCancelled() {
			return cancelMode == CancelMode.CANCEL;
		}

		public boolean hasFailed() {
			return failed;
		}

		public boolean isReading() {
			return reading;
		}

		public boolean isWriting() {
			return writing;
		}
	}
}
