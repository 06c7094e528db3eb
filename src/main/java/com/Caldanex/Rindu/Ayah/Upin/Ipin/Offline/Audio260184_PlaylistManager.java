/*
 * Runs playlist load, expand, save and cancel requests for the app in the background and reports
 * each outcome by broadcast. Every step's status is written to shared preferences, so the static
 * helpers can read it from other components even after this service is gone. A playlist that is
 * loaded or expanded is kept in a static field; expand and save read that field, so they depend on
 * an earlier load or on setCurrentPlaylist. Cancel requests are caught in onStartCommand on the
 * main thread and set flags that the worker thread checks after each step.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;



public class Audio260184_PlaylistManager extends IntentService {

	/**
	 * This preference file holds only the status key, so the last status outlives each service
	 * instance and any component with a context can read it.
	 */
	private static final String PREFS_NAME = "com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260184.PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";
	static final String BROADCAST_PLAYLIST_LOADED = "com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.Audio260184.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.Audio260184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.Audio260184.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.Audio260184.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.Audio260184.PlaylistManager.broadcast.ERROR";
	static final String EXTRA_FILENAME = "com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = "com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.STATUS";
	private static final String ACTION_LOAD = "com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.Audio260184.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.Audio260184.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.Audio260184.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.Audio260184.PlaylistManager.action.EXPAND";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 86400000 ms is 24 hours. A load intent with no max-age extra uses this value.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	public Audio260184_PlaylistManager() {
		super("Audio260184_PlaylistManager");
	}
	
	/**
	 * These are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by both loading and saving, so a cancel or onDestroy acts on whichever file operation
	 * started last.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only by a cancel request. Load and expand check it to choose a CANCELLED status.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist stays in memory when the service stops and is shared with callers of
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when the preference file or key is missing. A stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			String statusName = PlaylistStatus.UNKNOWN.name();
			if (prefs.contains(PREFS_STATUS_KEY)) statusName = prefs.getString(PREFS_STATUS_KEY, statusName);
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reads the persisted status, so it reflects the last step written even when no service is
	 * running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Returns a playlist only if the load succeeded and the file is fresh. On a cancel the caller's
	 * LOADING status is left as is; a failure without an exception is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// The time is taken before reading, so age is measured from when the load began,
				// not from when it finished.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				boolean success = !playlistLoader.isCancelled() && !playlistLoader.hasFailed();
				if (success) {
					long age = now - playlistLoader.timestamp;
					// A maxAge of zero or less skips the check. A future timestamp gives a
					// negative age and counts as stale. For example, a file written 25 h ago has
					// an age of 90000000, which exceeds 86400000, so the result is STALE and null.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else setStatus(PlaylistStatus.STALE);
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// The file doesn't exist
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
	 * broadcast. On success the early return skips that error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader left from a load, so a later cancel reaches this writer.
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader == null) return;
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so getStatus in another component sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so each caller sets the failure status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A read or write in progress is told to cancel, except when the status is SAVING, so
		// destroying the service does not cut a save short.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
			if (playlistLoader.isReading() || playlistLoader.isWriting()) playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
		}
		if ((playlistExpander != null)) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on one worker thread, one queued intent at a time.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A value of zero or less turns off the freshness check in loadPlaylist.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename != null) && !("".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist returned while a
					// cancel arrived is thrown away and reported as CANCELLED_LOADING.
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							resultIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(resultIntent);
						}
					} else {
						// The status extra is NOT_FOUND, STALE or ERROR_LOADING, depending on why
						// nothing was returned.
						Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra(EXTRA_STATUS, status.name());
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(resultIntent);
					}
				} else {
					// A missing or empty filename is reported as a load error without touching any
					// file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion adds tracks to the current playlist. With none set, it ends in
				// ERROR_EXPANDING with neither filename nor id in the broadcast.
				Playlist playlist, playlistToExpand = getCurrentPlaylist();
				String playlistId = null;
				if (playlistToExpand != null) {
					playlist = null;
					playlistId = playlistToExpand.id;
					// If an extra is absent its id defaults to 0, which names no resource.
					int filesResIdToExpand = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResIdToExpand = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResIdToExpand = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResIdToExpand = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test because "".equals(null) is false. If the
					// flag is set, savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new builder keeps the current playlist's id and title. The four
							// resource arrays are passed to addTracks as parallel lists.
							playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
							if (playlistExpander != null) {
								String[] filesToExpand = resources.getStringArray(filesResIdToExpand);
								String[] titlesToExpand = resources.getStringArray(titlesResIdToExpand);
								String[] descriptionsToExpand = resources.getStringArray(descriptionsResIdToExpand);
								String[] trackTypesToExpand = resources.getStringArray(trackTypesResIdToExpand);
								playlist = playlistExpander.addTracks(filesToExpand, titlesToExpand,
										descriptionsToExpand, trackTypesToExpand).build();
							}
						}
					}
					// A cancel that arrives while building wins over a built playlist.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// The status moves from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING when a save follows. The expanded broadcast is sent before
						// the save starts.
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(resultIntent);
						}
						if (saveAfterExpanding) savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when its inputs are valid; otherwise the
				// status goes from SAVING to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches a loader or builder while the worker is busy. The cancel intent is still
			// passed to super and queued, and onHandleIntent ignores it. stopSelf then leads to
			// onDestroy.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
				if (playlistExpander != null) playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
