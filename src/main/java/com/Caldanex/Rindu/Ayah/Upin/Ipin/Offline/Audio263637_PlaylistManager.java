/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through broadcasts that carry status, filename or playlist-id
 * extras. A load reads a file, checks its age and puts the result in the static currentPlaylist.
 * An expand reads that same static playlist, builds a full track list from four string-array
 * resources and can chain a save. A save writes currentPlaylist to a file. Each status change is
 * also written to private shared preferences so the static is*() queries can read progress from
 * any context. A cancel intent is handled in onStartCommand, before queuing, by setting a flag and
 * stopping the current file and expand tasks.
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

public class Audio263637_PlaylistManager extends IntentService {

  /**
   * Preferences file that holds a single "STATUS" key: the enum name of the latest PlaylistStatus.
   */
  private static final String PREFERENCES_NAME = "com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.Audio263637.PlaylistManager";

  public static final String ACTION_LOAD = "com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio263637.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND = "com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio263637.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE = "com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio263637.PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL = "com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio263637.PlaylistManager.action.CANCEL";

  public static final String BROADCAST_PLAYLIST_LOADED = "com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio263637.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio263637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio263637.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = "com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio263637.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = "com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio263637.PlaylistManager.broadcast.ERROR";

  public static final String EXTRA_STATUS = "com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.STATUS";
  public static final String EXTRA_FILENAME = "com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID = "com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_FILES_RES_ID = "com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  /**
   * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
   * Nothing here resets it to false, so later load or expand intents in the same instance also
   * report as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast read
   * it, so callers must set the status before broadcasting.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Replaced by every load and save so that a cancel or onDestroy can reach whichever file task is
   * running.
   */
  private volatile Playlist.PlaylistFile fileTask;
  private volatile Playlist.PlaylistBuilder expandTask;

  /**
   * Static, so it is shared across service instances and lasts after the service stops. Load and
   * expand replace it, and save reads it.
   */
  private static Playlist currentPlaylist;

  public Audio263637_PlaylistManager() {
    super("Audio263637_PlaylistManager");
  }

  static Playlist getPlaylist() {
    return currentPlaylist;
  }

  /**
   * Turns the stored enum name back with valueOf. It gives UNKNOWN when no status has been written
   * yet.
   */
  static PlaylistStatus readStatus(ContextWrapper ctx) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = ctx.getSharedPreferences(
        PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      status = PlaylistStatus.valueOf(
          prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static boolean isExpanding(ContextWrapper ctx) {
    return (readStatus(ctx) == PlaylistStatus.EXPANDING);
  }

  /**
   * Both states mean a job that will replace currentPlaylist is in progress.
   */
  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    return ((status == PlaylistStatus.LOADING)
        || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    return ((status == PlaylistStatus.SAVING)
        || (status == PlaylistStatus.EXPANDING));
  }

  static void setPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Returns null when the file is stale, missing or unreadable, or when the load was cancelled or
   * failed. A cancelled load sets no status here, so it stays LOADING; a failed one is
   * ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    fileTask = new Playlist.PlaylistFile();
    if (fileTask != null) {
      try {
        // Taken before the read starts, so the age is measured from when loading began, not when
        // it finished.
        long now = System.currentTimeMillis();
        fileTask.load(this, filename);
        // The task signals cancel or failure through its own flags rather than by throwing, so
        // both are checked after load returns.
        boolean loadOperationStopped = ((fileTask.isCancelled())
            || (fileTask.hasFailed()));
        if (!loadOperationStopped) {
          long age = now - fileTask.timestamp;
          // A max age of zero or less disables the check. A negative age (timestamp in the future)
          // also counts as stale. Example: with the one-day default of 86,400,000 ms, a file saved
          // 25 hours earlier has an age of 90,000,000 ms and is STALE.
          if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = fileTask.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        } else if (fileTask.hasFailed()) {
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

  private void savePlaylist(Playlist playlist, String filename) {
    // A missing playlist, or a null or empty filename, ends as ERROR_SAVING without touching any
    // file. The error broadcast carries the filename only when it is non-null.
    if ((playlist == null) || (filename == null) || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      // SAVING is set before writing so that onDestroy, which skips cancelling while the status is
      // SAVING, lets the write finish.
      setStatus(PlaylistStatus.SAVING);
      fileTask = new Playlist.PlaylistFile(playlist);
      if (fileTask == null) {
        return;
      }
      try {
        fileTask.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * commit writes synchronously, so readStatus in any context sees the new value as soon as this
   * returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(
        PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * The status extra comes from the field, so it reports whatever setStatus stored last.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(intent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // During a save the file task is left to finish. Otherwise a task that is still reading or
    // writing is told to cancel, and an expand that is running or pending is cancelled too.
    if ((status != PlaylistStatus.SAVING) && (fileTask != null)
        && ((fileTask.isReading()) || (fileTask.isWriting()))) {
      fileTask.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
    }
    if ((expandTask != null)
        && ((expandTask.isRunning()) || (expandTask.isPending()))) {
      expandTask.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Passed on to loadPlaylist, where a value of zero or less turns off the age check.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            1000 * 60 * 60 * 24);
        if ((filename != null) && (!"".equals(filename))) {
          final Playlist playlist = loadPlaylist(filename, maxAge);
          // Cancellation outranks a successful read: a playlist read before the cancel is dropped
          // and not stored. An expand task left cancelled by an earlier intent in this instance
          // also makes this load report CANCELLED_LOADING.
          if (cancelled || ((fileTask != null) && (fileTask.isCancelled())) ||
              ((expandTask != null) && (expandTask.isCancelled()))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              Intent playlistIntent = new Intent();
              playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before the broadcast so that receivers calling getPlaylist already see the
              // new playlist.
              currentPlaylist = playlist;
              playlistIntent.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(playlistIntent);
            }
          } else {
            // The status extra tells receivers why nothing was loaded, for example STALE,
            // NOT_FOUND or ERROR_LOADING.
            Intent playlistIntent = new Intent();
            playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistIntent.putExtra(EXTRA_STATUS, status.name());
            playlistIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(playlistIntent);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist rawPlaylist = currentPlaylist;
        if (rawPlaylist != null) {
          final String rawPlaylistId = rawPlaylist.id;
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId =
              intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId =
              intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // True only when the flag is set and the filename is not the empty string. A null
          // filename still passes here, and savePlaylist then reports ERROR_SAVING.
          final boolean saveAfterExpanding =
              !"".equals(filename) && intent.getBooleanExtra(
                  EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist expandedPlaylist = null;
          // A cancel that arrived earlier ends the expand before any resources are read. The raw
          // playlist's id goes with the error.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, rawPlaylist.id);
            return;
          } else if (rawPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // Kept in the field so that a cancel or onDestroy can stop the build while it runs.
              expandTask = new Playlist.PlaylistBuilder(
                  rawPlaylist.id, rawPlaylist.title);
              if (expandTask != null) {
                String[] fileNames = resources.getStringArray(filesResId);
                String[] titleNames = resources.getStringArray(titlesResId);
                String[] descriptionTexts = resources.getStringArray(descriptionsResId);
                String[] trackTypeNames = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistBuilder builder = expandTask;
                builder.title = rawPlaylist.title;
                builder.description = rawPlaylist.description;
                // The expanded playlist keeps the raw playlist's id, title and description. Its
                // tracks come from the four resource arrays.
                expandedPlaylist = builder
                    .addTracks(fileNames, titleNames, descriptionTexts,
                        trackTypeNames)
                    .build();
              }
            }
          }
          // Checked after build returns, so a cancelled builder's result is thrown away even when
          // it is non-null.
          if ((expandTask != null) && expandTask.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, rawPlaylistId);
          } else if (expandedPlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, rawPlaylistId);
          } else {
            setStatus(PlaylistStatus.EXPANDED);
            if (expandedPlaylist != null) {
              Intent playlistIntent = new Intent();
              playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced before the broadcast, as with a load, so receivers reading getPlaylist
              // see the expanded version.
              currentPlaylist = expandedPlaylist;
              playlistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              sendBroadcast(playlistIntent);
            }
            // The save runs after the expanded broadcast, so receivers get EXPANDED first and then
            // SAVED or an error.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          }
        } else {
          // With no loaded playlist to expand, the error broadcast carries neither a filename nor
          // a playlist id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets the status again and reports ERROR_SAVING when currentPlaylist is
        // still null.
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (fileTask != null) {
          fileTask.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
        }
        if (expandTask != null) {
          expandTask.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
