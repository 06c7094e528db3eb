/*
 * Runs playlist jobs one at a time on the worker thread of an IntentService: LOAD reads a file
 * into the static currentPlaylist, EXPAND rebuilds currentPlaylist with tracks taken from four
 * string-array resources and can save it afterwards, and SAVE writes currentPlaylist to a file.
 * Each step records a PlaylistStatus both in a field and in private SharedPreferences, where the
 * static readStatus and is* helpers can read it, and ends with a broadcast. CANCEL is acted on in
 * onStartCommand on the main thread, reaching the running job through the volatile fileHandler,
 * expander and cancelled fields. EXPAND and SAVE need a playlist already set by LOAD or
 * setPlaylist.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio260180_PlaylistManager extends IntentService {
	public Audio260180_PlaylistManager() {
		// The name given to IntentService names its worker thread.
		super("Audio260180_PlaylistManager");
	}

	/*
	 * Loads the playlist stored in the given file. Returns null if the file is
	 * missing, older than max_age (when max_age is positive) or could not be read.
	 */
	private Playlist loadPlaylist(String filename, long max_age) {
		Playlist pl = null;

		// Kept in a field so that a CANCEL handled on the main thread can set its cancel mode
		// while load runs here.
		fileHandler = new Playlist.PlaylistFile();
		if (fileHandler != null) {
			try {
				// Read before the load, so the age is measured from when reading began.
				long current_time = System.currentTimeMillis();
				fileHandler.load(this, filename);
				// If load was cancelled or failed, null is returned. A cancel leaves the status as
				// the caller left it, normally LOADING; a failure is ERROR_LOADING.
				if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
					// Example: with max_age 86400000 and a timestamp 90000000 ms old, age exceeds
					// max_age and the result is STALE with null; a timestamp in the future gives a
					// negative age, also STALE; max_age of 0 or less turns the check off.
					long age = current_time - fileHandler.timestamp;
					if (max_age > 0 && (age < 0 || age > max_age)) {
						// stale
						this.setStatus(PlaylistStatus.STALE);
					} else {
						// not stale
						pl = fileHandler.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				} else if (fileHandler.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return pl;
	}

	/**
	 * Reads the value written by setStatus from the same preferences file, giving UNKNOWN when no
	 * status was ever stored; valueOf throws if the stored text names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260180.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (Audio260180_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so callers see the service busy
	 * during an expansion.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = Audio260180_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = Audio260180_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The playlist lives only in static process memory and is shared by every instance of the
	 * service and its callers.
	 */
	static Playlist getPlaylist() {
		return Audio260180_PlaylistManager.currentPlaylist;
	}

	static void setPlaylist(Playlist pl) {
		Audio260180_PlaylistManager.currentPlaylist = pl;
	}

	/**
	 * Invalid input ends with ERROR_SAVING and an error broadcast; success ends with SAVED and a
	 * PLAYLIST_SAVED broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		// Kept in the field so onDestroy and a CANCEL can see the handler; onDestroy leaves it
		// alone while the status is SAVING.
		fileHandler = new Playlist.PlaylistFile(pl);
		if (fileHandler == null) {
			return;
		}
		try {
			fileHandler.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			Intent result = new Intent();
			result.setAction("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260180.PlaylistManager.broadcast.PLAYLIST_SAVED");
			result.addCategory(Intent.CATEGORY_DEFAULT);
			result.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME", filename);
			this.sendBroadcast(result);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	/**
	 * The field feeds broadcastError and onDestroy; commit writes synchronously, so once this
	 * returns readStatus in another component sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260180.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status, so callers set the error status before calling
	 * this.
	 */
	private void broadcastError(String filename, String id) {
		Intent result = new Intent();
		result.setAction("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260180.PlaylistManager.broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			result.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			result.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		this.sendBroadcast(result);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260180.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (fileHandler != null) {
					fileHandler.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which cancels any handler or builder still running.
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; other reads or writes are cancelled.
		if (status != PlaylistStatus.SAVING && fileHandler != null && (fileHandler.isReading() || fileHandler.isWriting())) {
			fileHandler.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260180.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, twenty-four hours.
				long max_age = intent.getLongExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPl = this.loadPlaylist(filename, max_age);
					// Checked before the result, because a cancelled load also returns null and
					// would otherwise be reported as PLAYLIST_NOT_LOADED.
					if (cancelled || (fileHandler != null && fileHandler.isCancelled()) || (expander != null && expander.isCancelled())) {
						// cancelled while loading
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
						return;
					}
					if (loadedPl != null) {
						if (loadedPl != null) {
							Intent result = new Intent();
							result.setAction("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260180.PlaylistManager.broadcast.PLAYLIST_LOADED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only when a load succeeds.
							Audio260180_PlaylistManager.currentPlaylist = loadedPl;
							result.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(result);
						}
					} else {
						// the file is absent, stale or could not be read
						Intent result = new Intent();
						result.setAction("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries NOT_FOUND, STALE or ERROR_LOADING.
						result.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.STATUS", this.status.name());
						result.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast(result);
					}
				} else {
					// error in arguments (null or empty filename)
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if ("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260180.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Without a current playlist the job ends with ERROR_EXPANDING and an error
				// broadcast with no id.
				Playlist origPl = Audio260180_PlaylistManager.currentPlaylist;
				Playlist result = null;
				String playlist_id = null;
				if (origPl != null) {
					playlist_id = origPl.id;
					// Callers must pass all four ids; a missing one defaults to 0, which
					// getStringArray cannot resolve.
					int filesId = intent.getIntExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsId = intent.getIntExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveAsFile = intent.getStringExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME");
					// Needs both the flag and a non-empty name; a null name passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(saveAsFile) && intent.getBooleanExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, origPl.id);
						return;
					} else if (origPl != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// id, title, author and link are copied from the current playlist. Only the
							// tracks come from the four arrays.
							this.expander =  new Playlist.PlaylistBuilder(origPl.id, origPl.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descs = resources.getStringArray(descsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);
								this.expander.author = origPl.author;
								this.expander.link = origPl.link;
								result = this.expander.addTracks(files, titles, descs, trackTypes).build();
							}
						}
					}

					// A builder cancelled mid-build reports CANCELLED_EXPANDING with the original
					// playlist id.
					if ((expander != null && expander.isCancelled())) {
						// cancelled while expanding
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist_id);
						return;
					} else if (result != null) {
						// EXPANDED is set and broadcast first; a following save then moves the
						// status on to SAVING and SAVED or ERROR_SAVING.
						this.setStatus(PlaylistStatus.EXPANDED);
						if (result != null) {
							Intent r = new Intent();
							r.setAction("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260180.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							r.addCategory(Intent.CATEGORY_DEFAULT);
							Audio260180_PlaylistManager.currentPlaylist = result;
							r.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.PLAYLIST_ID", result.id);
							this.sendBroadcast(r);
						}
						if (saveAfterExpanding) {
							this.savePlaylist(result, saveAsFile);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlist_id);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if ("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260180.PlaylistManager.action.SAVE".equals(action)) {
				// Set again inside savePlaylist, but only after its argument checks pass.
				this.setStatus(PlaylistStatus.SAVING);
				Playlist pl = Audio260180_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME");
				this.savePlaylist(pl, filename);
			} else if ("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260180.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread writes it and onStartCommand and onDestroy read it on the
	 * main thread.
	 */
	private volatile Playlist.PlaylistFile fileHandler;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Mirror of the stored status, read by broadcastError and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by CANCEL and read by the worker between steps.
	 */
	private volatile boolean cancelled;
}
