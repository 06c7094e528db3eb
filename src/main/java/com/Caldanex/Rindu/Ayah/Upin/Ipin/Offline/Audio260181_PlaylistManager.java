package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * This class will run in a background thread and do all the work of loading, expanding
 * and saving playlist files
 */
public class Audio260181_PlaylistManager extends IntentService {
	/* The file currently being loaded or saved */
	private volatile Playlist.PlaylistFile loader;
	/**
	 * The volatile fields are written by onStartCommand on the main thread while onHandleIntent
	 * reads them on the worker thread, so a CANCEL must be seen while a job is running.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared by all instances. It is set after a successful load or expand, and read by EXPAND and
	 * SAVE.
	 */
	private static Playlist currentPlaylist;
	
	public Audio260181_PlaylistManager() {
		super("Audio260181_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist; 
	}
	
	/**
	 * Returns null when the file is missing, unreadable, failed, cancelled or stale. A cancelled
	 * open sets no status here, so the status stays LOADING; a failed one is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
    	loader = new Playlist.PlaylistFile();
    	if (loader != null) {
    		try {
    			long now = System.currentTimeMillis();
    			// Try to open the playlist
    			loader.load(this, filename);
    			
    			// Did we succeed?
    			if (!loader.hasFailed() && !loader.isCancelled()) {
    				long fileAge = now - loader.timestamp;
        			// A maxAgeMillisecs of zero or less turns off the age check, and a negative
        			// age counts as stale. Example: with a limit of 86400000, a file 90000000 ms
        			// old gives STALE.
        			if (maxAgeMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisecs)) {
        				// Parse the playlist
    	    			playlist = loader.getPlaylist(this);           			
        				setStatus(PlaylistStatus.FRESH);	    			
        			}
        			else {
        				setStatus(PlaylistStatus.STALE);
        			}
    			}    			
    			else if (loader.hasFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		}
    		catch(FileNotFoundException e) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch(IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return playlist;
		
	}
	
	
	/**
	 * Reads the status from shared preferences so any component can query it, and gives UNKNOWN if
	 * none was stored. valueOf throws if a stored name no longer matches a constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			context.getSharedPreferences("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260181.PlaylistManager",
					Context.MODE_PRIVATE);
					
		if (prefs != null && 
				prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, ends in ERROR_SAVING and an ERROR broadcast
	 * with no playlist id.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
	    	setStatus(PlaylistStatus.SAVING);
	    	loader = new Playlist.PlaylistFile(playlist);
	    	if (loader != null) {
	    		try {
	    			loader.save(this, filename);
	    			
	    			// Mark the status SAVED before sending out the broadcast that broadcasts
	    			// the saved playlist filename, etc.
	    			setStatus(PlaylistStatus.SAVED);
	    			
	    			// Send a PLAYLIST_SAVED broadcast message to the activity, passing along the
	    			// filename under that the file was written
	    			Intent playlistSavedIntent = new Intent();
	    			playlistSavedIntent.setAction("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260181.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    			playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			playlistSavedIntent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME", 
	    					filename);
	    			sendBroadcast(playlistSavedIntent);
	    			success = true;
	    										
	    		} catch (IOException e) {
					e.printStackTrace();
	    		}
	    	}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus newStatus) {
    	// Keep track of our status internally, for "in-process" queries, and
    	// put it in our shared preferences so anyone can query it
		status = newStatus;			
		SharedPreferences prefs =
			getSharedPreferences("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260181.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a receiver of the next broadcast reads the new
				// status from preferences.
				prefsEditor.commit();
			}
		}
	}
	
    private void broadcastError(String filename, String playlistId) {
		Intent playlistErrorIntent = new Intent();
		playlistErrorIntent.setAction(
			"com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260181.PlaylistManager.broadcast.ERROR");
		playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries the status field as it stands, so callers must call setStatus first.
		playlistErrorIntent.putExtra(
			"com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.STATUS", 
				status.name());
		if (filename != null) {
			playlistErrorIntent.putExtra(
					"com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME", 
					filename);
		}
		if (playlistId != null) {
			playlistErrorIntent.putExtra(
					"com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.PLAYLIST_ID", 
					playlistId);
		}
		sendBroadcast(playlistErrorIntent);		
    }
	
    static boolean isExpanding(ContextWrapper context) {
    	boolean expanding = false;
    	
    	PlaylistStatus status = getStatus(context);
    	expanding = (status == PlaylistStatus.EXPANDING);
    	
    	return expanding;
    }

    static boolean isLoading(ContextWrapper context) {
    	boolean loading = false;
    	
    	PlaylistStatus status = getStatus(context);
    	// EXPANDING counts as loading here, and isSaving counts it as saving too.
    	loading = (status == PlaylistStatus.LOADING ||
    			status == PlaylistStatus.EXPANDING);
    	
    	return loading;
    }

    static boolean isSaving(ContextWrapper context) {
    	boolean saving = false;
    	
    	PlaylistStatus status = getStatus(context);
    	saving = (status == PlaylistStatus.SAVING ||
    			status == PlaylistStatus.EXPANDING);
    	
    	return saving;
    }

    @Override
	public void onCreate() {
		super.onCreate();
	}

    /**
     * A running write is not cancelled while the status is SAVING, so teardown does not cut a save
     * short.
     */
    @Override
	public void onDestroy() {
    	// Cancel the parser if one is running
    	if (status != PlaylistStatus.SAVING &&
    			loader != null && 
    			(loader.isReading() || 
    			 loader.isWriting()))		{
			loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
		}
    	// Cancel any running expanders
    	if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {				
				expander.cancel();
			}
		}
    	// Tear down service
		super.onDestroy();
	}

	/**
	 * IntentService handles one intent at a time on a worker thread, so LOAD, EXPAND and SAVE
	 * never overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action = null;        
		if (intent != null) {
			action = intent.getAction();
			if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260181.PlaylistManager.action.LOAD".equals(action)) {     
				setStatus(PlaylistStatus.LOADING);
			
				// Get parameters for loading a file
				String filename = 
					intent.getStringExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 hours.
				long maxAgeMillisecs = 
					intent.getLongExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
							86400000);
			    
			    // Try to load the playlist file
			    Playlist playlist = null;	    	
			    if (filename != null && !"".equals(filename)) {
			    	playlist = loadPlaylist(filename, maxAgeMillisecs);
			    
					// expander is not cleared between intents, so this check also reflects the
					// last EXPAND run.
					if (cancelled || 
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						// If the user cancelled our spawning activity or the file load was cancelled,
						// send an error, and don't bother reporting the playlist to the UI
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							// Send a PLAYLIST_LOADED intent to the activity
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260181.PlaylistManager.broadcast.PLAYLIST_LOADED");
				    		playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);	    		
				    		// This is set before the broadcast so receivers can fetch it through
				    		// getCurrentPlaylist.
				    		currentPlaylist = playlist;
							playlistLoadedIntent.putExtra(
									"com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME", 
									filename);
							sendBroadcast(playlistLoadedIntent);	    	
					    }
		    		}
		    		else {
		    			// Send PLAYLIST_NOT_LOADED intent to activity
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(
							"com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
						playlistNotLoadedIntent.putExtra(
								"com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.STATUS", 
								status.name());
						playlistNotLoadedIntent.putExtra(
								"com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME", 
								filename);
						sendBroadcast(playlistNotLoadedIntent);	    	
		    		}
			    }
			    else {
			    	// No filename given
			    	setStatus(PlaylistStatus.ERROR_LOADING);
			    	broadcastError(filename, null);
			    }
			}
			else if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260181.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				
				if (playlist != null) {
					String playlistId = playlist.id;
					
					// Get the resource IDs for the string arrays that contain the expansion data: files, titles,
					// descriptions, and file types
					int filesResId = 
						intent.getIntExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = 
						intent.getIntExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = 
						intent.getIntExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = 
						intent.getIntExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(
								"com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						// Get resource provider and process the entry data to expand this playlist
						Resources res = getResources();
						if (res != null) {
							// The builder takes only the id and name, so the other properties are
							// copied below.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Carry over the link property
								expander.link = playlist.link;
								// Use the entries that we got from the string arrays to
								// expand the playlist
								expandedPlaylist =
									expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						// User cancelled playlist expansion
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						// Success, inform the UI
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							// Send a PLAYLIST_EXPANDED intent to the activity
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260181.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				    		playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);	    		
				    		// This is replaced before the broadcast and the optional save, so
				    		// receivers and the save see the expanded version.
				    		currentPlaylist = expandedPlaylist;
				    		playlistExpandedIntent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.PLAYLIST_ID", 
									expandedPlaylist.id);
							sendBroadcast(playlistExpandedIntent);	    	
					    }					
						// The status moves on from EXPANDED to SAVING, then to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
		    		}
					else {
						// Failed to expand, inform the UI
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// No playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260181.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Get the filename to save to
				String filename = 
					intent.getStringExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME");
				
			    // Save the current playlist
			    Playlist playlist = currentPlaylist;
			    // This saves whatever currentPlaylist holds, and null gives ERROR_SAVING.
			    savePlaylist(playlist, filename);	    			    
			    
			}
			else if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260181.PlaylistManager.action.CANCEL".equals(action)) {
				// Do nothing here, we recognize the action in onStartCommand
			}			
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// CANCEL is acted on here, on the main thread, because onHandleIntent would only see
			// it after the running job finished.
			if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260181.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
