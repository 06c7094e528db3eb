/*
 * Runs as a background service that handles load, expand and save requests one intent at a time on
 * a worker thread, keeping the result in a static playlist shared by every instance. Each step
 * records a status both in memory and in shared preferences, so other components can check
 * progress through the static helpers without binding to the service. Results go out as
 * broadcasts. A cancel request is handled in onStartCommand on the main thread, so it can stop
 * work already running in onHandleIntent.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Processes requests to load, expand and save playlists in the background.
 *
 */
public class Audio260182_PlaylistManager extends IntentService {
	
	/**
	 * Set by a CANCEL request on the main thread and read on the worker thread, hence volatile;
	 * nothing shown clears it, so any later LOAD or EXPAND handled by this instance ends as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * The builder and file store currently in use are kept in fields so onDestroy and
	 * onStartCommand can cancel whichever one the worker thread is running.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistFile fileStore;
	/**
	 * Shared by every instance and by callers of the static accessors: LOAD and EXPAND replace it,
	 * EXPAND reads it as input, and SAVE writes it out.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the last status passed to saveStatus; broadcastError and the not-loaded
	 * broadcast send its name, so saveStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio260182_PlaylistManager() {
		super("Audio260182_PlaylistManager");
	}
	
	/**
	 * Static accessors let code outside the service read or replace the shared playlist directly.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the playlist only when it loaded and is young enough, otherwise null with the reason
	 * left in the status. A maxAgeMillis of zero or less turns the age check off, and a negative
	 * age (timestamp later than now) counts as stale. For example, with the default limit of
	 * 86,400,000 ms, a file written 90,000,000 ms ago is STALE. A load that is cancelled without
	 * failing records no status here, leaving LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(String filename,long maxAgeMillis) {
		Playlist playlist = null;
		fileStore = new Playlist.PlaylistFile();
		if (fileStore != null) {
			try {
				// The time is taken before loading, so the time spent reading is not added to the
				// file's age.
				long now = System.currentTimeMillis();
				fileStore.load(this,filename);
				if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
					long fileAge = now - fileStore.timestamp;
					if (maxAgeMillis <= 0L || (fileAge >= 0L && fileAge <= maxAgeMillis)) {
						playlist = fileStore.getPlaylist(this);
						saveStatus(PlaylistStatus.FRESH);
					}
					else {
						saveStatus(PlaylistStatus.STALE);					
					}
				}
				else if (fileStore.hasFailed()) {
					saveStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				saveStatus(PlaylistStatus.NOT_FOUND);					
			} catch (IOException e) {
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);					
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the status written by saveStatus from the same preferences file and gives UNKNOWN when
	 * none is stored; valueOf needs the stored text to be an exact constant name, which saveStatus
	 * provides by writing name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.Audio260182.PlaylistManager",MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) 
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast with the filename. Only a completed save returns early,
	 * with SAVED and a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist,String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			saveStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistFile(playlist);
			if (fileStore != null) {
				try {
					fileStore.save(this,filename);
					saveStatus(PlaylistStatus.SAVED);					
				    Intent broadcastIntent = new Intent();
				    broadcastIntent.setAction("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.Audio260182.PlaylistManager.broadcast.PLAYLIST_SAVED");
				    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    broadcastIntent.putExtra("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME",filename);
				    sendBroadcast(broadcastIntent);				
				    return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		saveStatus(PlaylistStatus.ERROR_SAVING);					
		broadcastError(filename,null);				
	}
	
	/**
	 * The field is updated first, then the name is persisted with commit, which writes
	 * synchronously, so a readStatus call from another component sees the new value once this
	 * returns.
	 */
	private void saveStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.Audio260182.PlaylistManager",MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the ERROR broadcast with the current status name; the filename and playlist id extras
	 * are added only when non-null, so receivers must treat them as optional.
	 */
	private void broadcastError(String filename,String playlistId) {
	    Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.Audio260182.PlaylistManager.broadcast.ERROR");
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.STATUS",status.name());
	    if (filename != null) 
	    	broadcastIntent.putExtra("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME",filename);
	    if (playlistId != null)
	    	broadcastIntent.putExtra("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.PLAYLIST_ID",playlistId);
	    sendBroadcast(broadcastIntent);					
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so they work from any
	 * component that has only a context.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus ps = Audio260182_PlaylistManager.readStatus(context);
		return ps == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus ps = Audio260182_PlaylistManager.readStatus(context);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus ps = Audio260182_PlaylistManager.readStatus(context);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
	}



	/**
	 * A read or write in progress is cancelled unless the status is SAVING, in which case the
	 * write is left to finish; a pending or running expansion is cancelled either way.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (fileStore != null && (fileStore.isReading() || fileStore.isWriting())) {
				fileStore.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time in arrival order. Each action
	 * sets its in-progress status first, so the static helpers report it while the work runs.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent!= null) {
			String action = intent.getAction();
			if ("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.Audio260182.PlaylistManager.action.LOAD".equals(action)) {
				saveStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME");
				// The default age limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				long maxAgeMillis = intent.getLongExtra("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS",24 * 60 * 60 * 1000);
			    if (filename != null && !"".equals(filename)) {
				    Playlist playlist = loadPlaylist(filename,maxAgeMillis);
					// Cancellation is checked before the result, using the service flag and either
					// worker object, so a cancelled load reports CANCELLED_LOADING even if a
					// playlist came back.
					if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
						saveStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);						
					}
					else if (playlist != null) {
					    if (playlist != null) {
						    Intent broadcastIntent = new Intent();
						    broadcastIntent.setAction("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.Audio260182.PlaylistManager.broadcast.PLAYLIST_LOADED");
						    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	
						    // The shared playlist is set before the broadcast, so receivers
						    // calling getCurrentPlaylist see the new one; the status stays FRESH
						    // as loadPlaylist left it.
						    currentPlaylist = playlist;
						    broadcastIntent.putExtra("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME",filename);
						    sendBroadcast(broadcastIntent);				
					    }
					}
					else {
					    Intent broadcastIntent = new Intent();
					    broadcastIntent.setAction("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.Audio260182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    // Holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					    broadcastIntent.putExtra("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.STATUS",status.name());
					    broadcastIntent.putExtra("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME",filename);
					    sendBroadcast(broadcastIntent);					    
					}
				}
				else {
					// A missing or empty filename skips loading entirely.
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);					
				}
			}
			else if ("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.Audio260182.PlaylistManager.action.EXPAND".equals(action)) {
				saveStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Expansion takes the shared playlist as input; with none it ends in
				// ERROR_EXPANDING with neither filename nor id.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// Each id must name a string array resource, and getStringArray throws for the
					// default of 0, so callers must send all four extras.
					int filesResId = intent.getIntExtra("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILES_RES_ID",0);
					int titlesResId = intent.getIntExtra("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.TITLES_RES_ID",0);
					int descriptionsResId = intent.getIntExtra("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
					int trackTypesResId = intent.getIntExtra("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
					String filename = intent.getStringExtra("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, so a save can be requested without one;
					// savePlaylist then records ERROR_SAVING.
					boolean save = !"".equals(filename) 
							&& intent.getBooleanExtra("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);
					// A cancel that arrived before building skips the work and returns at once.
					if (cancelled) {
						expandedPlaylist = null;
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlist.id);					
						return;
					}
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(playlist.id,playlist.title);
						    if (expander != null) {
						    	String[] files = res.getStringArray(filesResId);
						    	String[] titles = res.getStringArray(titlesResId);
						    	String[] descriptions = res.getStringArray(descriptionsResId);
						    	String[] trackTypes = res.getStringArray(trackTypesResId);
						        expander.description = playlist.description;
						        expander.author = playlist.author;
						        expander.link = playlist.link;
						    	// The new playlist keeps the source's id, title, description,
						    	// author and link, and gets the tracks built from the four arrays.
						    	expandedPlaylist = expander.addTracks(files,titles,descriptions,trackTypes).build();
						    }
						}
					}
					// A cancel during building takes precedence over any result.
					if (expander != null && expander.isCancelled()) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);					
					}
					else if (expandedPlaylist != null) {
						saveStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
						    Intent broadcastIntent = new Intent();
						    broadcastIntent.setAction("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.Audio260182.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	
						    // The expanded playlist replaces the shared one before
						    // PLAYLIST_EXPANDED is sent. A requested save runs after that
						    // broadcast and moves the status on through SAVING to SAVED or
						    // ERROR_SAVING.
						    currentPlaylist = expandedPlaylist;
						    broadcastIntent.putExtra("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.PLAYLIST_ID",expandedPlaylist.id);
						    sendBroadcast(broadcastIntent);									
						}
						if (save)
							savePlaylist(expandedPlaylist,filename);
					}
					else {
						saveStatus(PlaylistStatus.ERROR_EXPANDING);	
						broadcastError(null,playlistId);					
					}
				}
				else {
					saveStatus(PlaylistStatus.ERROR_EXPANDING);					
					broadcastError(null,null);					
				}
			}

			else if ("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.Audio260182.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes the shared playlist; if none is set, savePlaylist reports
				// ERROR_SAVING.
				saveStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist,filename);
			}
			else if ("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.Audio260182.PlaylistManager.action.CANCEL".equals(action)) {
				// do nothing - onStartCommand will take care of it
			}

		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
	 * CANCEL can reach work already running on the worker thread. It sets the flag, cancels the
	 * file store and builder, and stops the service; the intent still goes to the superclass, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.Audio260182.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (fileStore != null)
					fileStore.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	
}
