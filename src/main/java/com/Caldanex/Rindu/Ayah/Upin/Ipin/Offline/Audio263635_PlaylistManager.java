package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Playlist.PlaylistBuilder;
import com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing {@link Playlist}s in a background thread.
 *
 * The Playlist Manager can perform the following actions:
 * <ul><li>Load a saved Playlist. The operation will fail if there is no stored Playlist 
 * with the supplied filename.</li>
 * <li>Save the Playlist currently stored by the {@code Audio263635_PlaylistManager} 
 * under a given filename.</li>
 * <li>Expand the current Playlist with the track details held in string array resources,
 * using a {@link PlaylistBuilder}, and optionally save the result.</li>
 * <li>Cancel a Playlist operation that is already in progress. The cancel request also 
 * stops the service, so any commands queued behind it are dropped.</li></ul>
 */
public class Audio263635_PlaylistManager extends IntentService {
	/** The background thread's current state.
	 * 
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Flag signalling whether the background thread should be cancelled as soon as practicable.
	 * 
	 */
	private volatile boolean cancelled;
	/** Temporary {@link PlaylistFile} to hold a Playlist while it is being loaded or saved.
	 * 
	 */
	private volatile PlaylistFile loader;
	/** Temporary {@link PlaylistBuilder} to hold a Playlist while it is being expanded.
	 * The Playlist itself can be obtained by the client once status is set to
	 * {@link PlaylistStatus#EXPANDED}.
	 * 
	 */
	private volatile PlaylistBuilder expander;
	/** The last Playlist worked on by the Audio263635_PlaylistManager background thread. This is 
	 * static in order to make it possible for other classes to access the Audio263635_PlaylistManager's
	 * result direct, also after a configuration change. To access the Playlist, 
	 * call {@link #readStatus(ContextWrapper)} 
	 * to determine whether or not the Playlist has been loaded,
	 * and if so call {@link #getCurrentPlaylist()} to obtain it.
	 * 
	 */
	private static Playlist currentPlaylist;
		
	/** Creates the service, naming its worker thread.
	 *
	 */
	public Audio263635_PlaylistManager() {
		// This name is given to the single worker thread that runs onHandleIntent.
		super("Audio263635_PlaylistManager");
	}
					
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a load and any expansion are cancelled at
		// once, since onDestroy runs on the main thread while the worker may still be busy.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isReading() || loader.isWriting())) {
				loader.cancelMode = PlaylistFile.CancelMode.CANCEL;
			}			
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}			
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here on the main thread because onHandleIntent runs queued intents
			// one at a time, so it would only see the cancel after the current task had finished.
			if ("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.Audio263635.PlaylistManager.action.CANCEL".equals(action)) {
				// Set flag to cancel task ASAP.
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = PlaylistFile.CancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stop the service, to terminate any commands queued behind the one just cancelled.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass; when it reaches onHandleIntent it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.Audio263635.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// The default below is 24 × 60 × 60 × 1000 = 86,400,000 ms; zero or less turns the
				// age check off in loadPlaylist.
				String fileName = intent.getStringExtra("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME");
				// Default maximum age is one day.
				long maxAgeInMillisecs = intent.getLongExtra("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if ((fileName != null) && !("".equals(fileName))) {
					Playlist loadedList = loadPlaylist(fileName, maxAgeInMillisecs);
					// Cancellation is checked only after loading returns. The expander keeps the
					// builder from the last expansion, so its cancelled state also counts here.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						// A null list means not found, stale, invalid or cancelled on opening; the
						// status loadPlaylist set travels in the broadcast.
						if (loadedList != null) {
							// Send a broadcast so that the main activity gets the message.
							if (loadedList != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.Audio263635.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// We store the current list in a static variable outside the activity, as
								// this ensures it will be persisted even if the activity restarts.
								currentPlaylist = loadedList;
								broadcastIntent.putExtra("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME", fileName);
								sendBroadcast(broadcastIntent);
							} 
						} else {
							// Send a broadcast so that the main activity gets the message.
							// Even though the status is also stored in the settings, it could
							// already have been changed by another task, so it is sent as
							// part of the broadcast.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.Audio263635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.Audio263635.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newList = null;
				Playlist oldList = currentPlaylist;
				// Cannot expand a playlist if no current playlist is available.
				if (oldList == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String oldListId = oldList.id;
					// All four array resource ids must be supplied, as a missing extra gives 0,
					// which getStringArray rejects with Resources.NotFoundException.
					int filesId = intent.getIntExtra("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsId = intent.getIntExtra("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					// With a null filename and the save flag set, savePlaylist reports
					// ERROR_SAVING instead of saving.
					String filename = intent.getStringExtra("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME");
					// Never save after expanding if the filename is empty.
					boolean saveAfterExpanding = (("".equals(filename))?false:
						intent.getBooleanExtra("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldList.id);
					} else {
						if (oldList != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The builder starts from the old list's id and title, and below
								// it takes the old channel's link.
								expander = new PlaylistBuilder(
										oldList.id, oldList.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesId);
									String[] titles = resources.getStringArray(titlesId);
									String[] descriptions = resources.getStringArray(descsId);
									String[] trackTypes = resources.getStringArray(trackTypesId);

									expander.link = oldList.link;

									newList = expander.addTracks(files, titles, descriptions,
											trackTypes).build();
								}
							}
						}
					}
					// A cancel can arrive while addTracks runs; checking it first means a
					// cancelled expansion never replaces currentPlaylist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldListId);
					} else if (newList != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Send a broadcast so that the main activity can pick up the news
						// if it is running. But we will still get the list we expanded whenever
						// we like because it is stored in a static variable outside the activity.
						if (newList != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.Audio263635.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// We store the current list in a static variable outside the activity, as
							// this ensures it will be persisted even if the activity restarts.
							currentPlaylist = newList;
							broadcastIntent.putExtra("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.PLAYLIST_ID", newList.id);
							sendBroadcast(broadcastIntent);
						} 
						// Saving comes after the list is published, so the stored status moves
						// from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newList, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldListId);
					}
				}
			} else if ("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.Audio263635.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes the static currentPlaylist; a null list or a null or empty filename
				// ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME"));
			} else if ("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.Audio263635.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing to do here: onStartCommand() has already handled the cancel request.
			}
		}
	}
    
	/** Returns the background thread's current status, as stored in the settings.
	 * 
	 * @return The background thread's current status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The file name and key must match those used in setStatus.
		SharedPreferences settings = context.getSharedPreferences("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.Audio263635.PlaylistManager", MODE_PRIVATE);
		// If there is no value stored, return "UNKNOWN" status.
		if (settings != null) {
			if (settings.contains("STATUS")) {
				// The stored name must match a PlaylistStatus constant, or valueOf throws
				// IllegalArgumentException.
				status = PlaylistStatus.valueOf(
						settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/** Returns whether or not the Audio263635_PlaylistManager is currently expanding a Playlist.
	 * 
	 * @return true if the Audio263635_PlaylistManager is currently expanding a Playlist, otherwise false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/** Returns whether or not the Audio263635_PlaylistManager is currently loading or expanding a 
	 * Playlist.
	 * 
	 * @return true if the Audio263635_PlaylistManager is currently loading or expanding a Playlist,
	 * otherwise false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/** Returns whether or not the Audio263635_PlaylistManager is currently saving or expanding a  
	 * Playlist.
	 * 
	 * @return true if the Audio263635_PlaylistManager is currently saving or expanding a Playlist,
	 * otherwise false.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/** Returns the {@link Playlist playlist} the current {@link Audio263635_PlaylistManager} is 
	 * working on.
	 * 
	 * Use {@link #readStatus(ContextWrapper)} 
	 * to determine the current state of the Playlist Manager and ensure the relevant task 
	 * has finished before trying to get the Playlist directly from this method.
	 * 
	 * @return the Playlist the current Audio263635_PlaylistManager is working on.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** Sets the Playlist stored by the Audio263635_PlaylistManager.
	 * 
	 * @param playlist the Playlist the current Audio263635_PlaylistManager is working on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/** Loads the Playlist stored in the given file.
	 * 
	 * @param filename the filename in which the Playlist is stored.
	 * 
	 * @param maxAgeInMillisecs the maximum allowed age in milliseconds. Ignored
	 * if less than or equal to zero.
	 * 
	 * @return the loaded Playlist, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist playlist = null;
		loader = new PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before opening the file. A timestamp in the future gives a
				// negative age and counts as stale, for example a file saved 90,000,000 ms ago
				// against the 86,400,000 ms default.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				// For a cancelled file no status is set here, so the caller's LOADING remains; an
				// invalid one is ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = currentTime - loader.timestamp;
					if ((maxAgeInMillisecs > 0) && ((age < 0) || (age > maxAgeInMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/** Saves the given Playlist 
	 * in the given file.
	 * 
	 * @param filename the filename in which the Playlist is stored.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// The save goes through loader so that a CANCEL can reach it.
			loader = new PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Send a broadcast so that the main activity can pick up the news.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.Audio263635.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on invalid arguments or when save throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Send a broadcast so that the main activity can pick up the news.
		broadcastError(filename, null);
	}
	    
	/** Sets the background thread's current status and stores it in the settings, so that it can
	 * be accessed even after an activity configuration change.
	 * 
	 * @param status the background thread's current status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.Audio263635.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a component calling readStatus after receiving a
				// broadcast sees the status set before that broadcast was sent.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String fileName, String playlistId) {
		// Send a broadcast so that the main activity can pick up the news.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.Audio263635.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field at send time; filename and playlist id are only added
		// when non-null, so receivers must allow for their absence.
		broadcastIntent.putExtra("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			broadcastIntent.putExtra("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
}
