package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Helper service to perform long-running tasks such as loading and saving the
 * Playlist and expanding the basic track data into a full list.
 */
public class Audio260183_PlaylistManager extends IntentService
{
	/**
	 * The last status is written to these preferences so that the static helpers below can query
	 * it from any component without binding to the service.
	 */
	static final String PREFS_NAME = "com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260183.PlaylistManager";
	static final String PREF_STATUS = "STATUS";

	static final String ACTION_LOAD = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260183.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260183.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260183.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260183.PlaylistManager.action.CANCEL";

	static final String BCAST_PLAYLIST_LOADED = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260183.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BCAST_PLAYLIST_NOT_LOADED = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BCAST_PLAYLIST_EXPANDED = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260183.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BCAST_PLAYLIST_SAVED = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260183.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BCAST_ERROR = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260183.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// One day
	static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so the playlist outlives this service instance and is shared with the UI through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and cancel requests must be seen across them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;
	
	public Audio260183_PlaylistManager()
	{
		super("Audio260183_PlaylistManager");
	}
	
	/**
	 * @return this class's copy of the playlist, if any. This may not be the
	 * version last saved to file.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Read the last playlist status saved to shared preferences, or default to
	 * UNKNOWN if none exists.
	 * @param context this application's context
	 * @return status that was last saved, or UNKNOWN
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// Get the corresponding shared preferences file...
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS))
		{
			// A stored name that matches no PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			result = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Shortcut for whether the current status is EXPANDING. Mainly useful for
	 * (re-)connecting the UI with the currently executing command.
	 * @param context this application's context
	 * @return true only if we are in the process of expanding.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return PlaylistStatus.EXPANDING.equals(readStatus(context));
	}

	/**
	 * Shortcut for whether the current status is LOADING or EXPANDING. Mainly
	 * useful for (re-)connecting the UI with the currently executing command.
	 * @param context this application's context
	 * @return true only if we are in the process of loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return PlaylistStatus.LOADING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
	}

	/**
	 * Shortcut for whether the current status is SAVING or EXPANDING. Mainly
	 * useful for (re-)connecting the UI with the currently executing command.
	 * @param context this application's context
	 * @return true only if we are in the process of saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return PlaylistStatus.SAVING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
	}

	/**
	 * Set the current playlist.
	 * @param playlist current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/*
	 * Handlers and methods from Service class
	 */
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// Cancel any pending file operation, but not while saving.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting()))
		{
			playlistStore.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/*
	 * Overrides from base IntentService class
	 */

	/**
	 * Process the intent and send a message to the caller when the process is
	 * complete. Note that this always runs on its own thread so there's no need
	 * to handle asynchronous processing.
	 * @param intent message object specifying the desired action
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// With no intent there is no action to run.
		if (intent == null)
		{
			return;
		}

		String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			// Load a serialized playlist file...
			setStatus(PlaylistStatus.LOADING);	// ensure synchronous activity
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A value of zero or less turns off the age check in loadPlaylist.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else
			{
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// The loaded result is discarded if cancel was requested, the store was cancelled,
				// or a builder was cancelled. The cancelled flag is never cleared, so every later
				// load on this instance takes this branch.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					// Successful load...
					Intent successIntent = new Intent();
					successIntent.setAction(BCAST_PLAYLIST_LOADED);
					successIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Assigned before the broadcast so that receivers calling getCurrentPlaylist
					// see the new playlist. The status stays FRESH as set by loadPlaylist.
					currentPlaylist = playlist;	// success!
					successIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(successIntent);
				}
				else
				{
					// Missing, stale or unreadable file: report the status.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(notLoadedIntent);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			// Expand the Playlist after loading the basic settings from a small file...
			setStatus(PlaylistStatus.EXPANDING);	// ensure synchronous activity
			Playlist expanded = null;
			// A local reference keeps a concurrent setCurrentPlaylist from swapping the playlist
			// during expansion.
			Playlist basic = currentPlaylist;	// local reference to the current playlist
			String dataSetId = null;
			if (basic != null)
			{
				// Get all the parameters for the operation...
				String playlistId = basic.id;
				dataSetId = playlistId;	// for broadcasting failure, provide ID of basic playlist
				// Each of the four IDs defaults to 0, and getStringArray(0) throws
				// Resources.NotFoundException, so callers must supply all of them.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check, but savePlaylist then rejects it and reports
				// ERROR_SAVING.
				boolean autoSave = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basic.id);
				}
				else if (basic != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// A new builder is made for each request. onStartCommand and onDestroy
						// cancel through this field.
						playlistExpander = new Playlist.PlaylistBuilder(basic.id, basic.title);
						if (playlistExpander != null)
						{
							String[] filesFull = resources.getStringArray(filesResId);
							String[] titlesFull = resources.getStringArray(titlesResId);
							String[] descFull = resources.getStringArray(descResId);
							String[] trackTypesFull = resources.getStringArray(trackTypesResId);
							playlistExpander.link = basic.link;
							playlistExpander.description = basic.description;
							playlistExpander.title = basic.title;
							// Center of operation: take basic playlist and expand
							// it using the resource IDs provided above...
							expanded = playlistExpander.addTracks(filesFull, titlesFull, descFull, trackTypesFull).build();
						}
					}
				}
				// This is checked after build because cancel() may arrive from the main thread
				// while building. A cancelled builder wins even if a result was produced.
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, dataSetId);
				}
				else if (expanded != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// Broadcast success, pass the playlist ID
					Intent successIntent = new Intent();
					successIntent.setAction(BCAST_PLAYLIST_EXPANDED);
					successIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast and before the auto-save. The status then moves
					// EXPANDED to SAVING to SAVED or ERROR_SAVING, so a listener may already read
					// SAVING.
					currentPlaylist = expanded;	// success!
					successIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					sendBroadcast(successIntent);
					if (autoSave)
					{
						savePlaylist(expanded, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, dataSetId);
				}
			}
			else
			{
				// No playlist to expand!
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);	// ensure synchronous activity
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// This saves whatever playlist is current when the intent is handled, not when it was
			// sent.
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancelling is handled in onStartCommand
		}
	}
	
	/*
	 * Overrides from base Service class
	 */
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs before the intent is queued, so a cancel reaches the job that is
		// running instead of waiting behind it. The CANCEL intent is still queued and ignored by
		// onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistStore != null)
			{
				playlistStore.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/*
	 * Methods for internal implementation
	 */
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;
		playlistStore = new Playlist.PlaylistFile();
		if (playlistStore != null)
		{
			try
			{
				// The time is taken before open so the time spent opening doesn't count toward the
				// file's age.
				long currentTime = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// When cancelled, result stays null and the status stays LOADING. The caller's
				// cancel check then reports CANCELLED_LOADING.
				if (playlistStore.isCancelled())
				{
					// Cancelled while loading...
				}
				// A "stale" (out-of-date) file gives the same result as if the
				// file doesn't exist at all...
				else if (!playlistStore.hasFailed())
				{
					// No exception when opening a file implies it exists.
					// Now is it too old?
					long ageMillis = currentTime - playlistStore.timestamp;
					// Example: with a max of 86400000 and a file modified 25 hours ago, the age is
					// 90000000, so it is STALE. A negative age, a timestamp in the future, is also
					// stale.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Return the last modified Playlist object...
						result = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// Doesn't exist; so assume nothing to load -- not an error...
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// Don't save null playlists, or without a filename specified...
		if (playlist != null && filename != null && !"".equals(filename))
		{
			// Set here as well because the expand path calls this without going through
			// ACTION_SAVE.
			setStatus(PlaylistStatus.SAVING);
			// Create a PlaylistFile wrapper to manage the save...
			playlistStore = new Playlist.PlaylistFile(playlist);
			if (playlistStore == null)
			{
				// out of memory!
				return;
			}
			try
			{
				playlistStore.save(this, filename);
				// If completely finished (and not cancelled) then broadcast the result...
				setStatus(PlaylistStatus.SAVED);
				Intent successIntent = new Intent();
				successIntent.setAction(BCAST_PLAYLIST_SAVED);
				successIntent.addCategory(Intent.CATEGORY_DEFAULT);
				successIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(successIntent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		// If we didn't reach the code above, then broadcast the error.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Every status change goes through here so that readStatus matches the in-memory status.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		// Save the status to shared preferences...
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so the status is on disk before the next step or
				// broadcast.
				editor.commit();
			}
		}
	}

	/**
	 * This reads the status field, so setStatus must be called first for listeners to get the
	 * right cause.
	 */
	private void broadcastError(String filename, String dataSetId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Ensure any information about the cause of the error makes it to the
		// listener: status is most important but filename and/or playlist ID
		// may also exist...
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (dataSetId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, dataSetId);
		}
		sendBroadcast(errorIntent);
	}
}
