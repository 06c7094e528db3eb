/*
 * Runs playlist work on a background queue: LOAD reads a saved playlist file and keeps it only if
 * it is recent enough, EXPAND rebuilds the in-memory current playlist with tracks from four
 * string-array resources, and SAVE writes the current playlist to a file. Each step records a
 * status both in a field and in shared preferences, and the static is… helpers read that stored
 * status from any context. Results go out as broadcasts in the default category carrying the
 * filename or playlist id, and error broadcasts also carry the status name. A CANCEL request is
 * acted on at once on the main thread through volatile fields that the worker thread reads. The
 * static current playlist links successive LOAD, EXPAND and SAVE requests.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio260185_PlaylistManager extends IntentService {

    static final String PREFERENCES = "com.Exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260185.PlaylistManager";
    static final String PREF_STATUS = "STATUS";

    static final String
            ACTION_ERROR = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260185.PlaylistManager.broadcast.ERROR",
            ACTION_PLAYLIST_EXPANDED = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260185.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
            ACTION_PLAYLIST_LOADED = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260185.PlaylistManager.broadcast.PLAYLIST_LOADED",
            ACTION_PLAYLIST_NOT_LOADED = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
            ACTION_PLAYLIST_SAVED = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260185.PlaylistManager.broadcast.PLAYLIST_SAVED";

    static final String
            ACTION_CANCEL = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260185.PlaylistManager.action.CANCEL",
            ACTION_EXPAND = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260185.PlaylistManager.action.EXPAND",
            ACTION_LOAD = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260185.PlaylistManager.action.LOAD",
            ACTION_SAVE = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260185.PlaylistManager.action.SAVE";

    static final String
            EXTRA_DESCRIPTIONS_RES_ID = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_FILENAME = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME",
            EXTRA_FILES_RES_ID = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_MAX_AGE_MILLISECS = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_PLAYLIST_ID = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_SAVE_AFTER_EXPANDING = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            EXTRA_STATUS = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.STATUS",
            EXTRA_TRACK_TYPES_RES_ID = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Shared by all instances and by callers through the static accessors; it is replaced only
     * after a successful load or expand, so a failed or cancelled request leaves the previous
     * playlist in place.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent, hence volatile.
     */
    private volatile boolean cancelRequested;
    /**
     * Kept so onDestroy and onStartCommand, which run on the main thread, can cancel a build the
     * worker thread has in progress.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the saved playlist only when it loads completely and is young enough; otherwise
     * returns null and sets a status giving the reason (STALE, NOT_FOUND, ERROR_LOADING). When the
     * read was cancelled it leaves the status for the caller to report. Example: with a maximum of
     * 86400000 ms, a file stamped 2 hours ago is FRESH and one stamped 30 hours ago is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not add to
                // the playlist's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // A timestamp later than now gives a negative age, which counts as STALE
                    // whenever a positive maximum is set.
                    long ageMillis = now - playlistFile.timestamp;
                    // A non-positive maximum age accepts a saved playlist of any age
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.hasFailed()) {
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

    /**
     * Returns the status last stored by setStatus, or UNKNOWN when none is stored; the stored name
     * must match a PlaylistStatus constant, because valueOf throws IllegalArgumentException
     * otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio260185_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException while writing all end in
     * ERROR_SAVING plus an error broadcast; only a completed write sets SAVED and broadcasts the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent i = new Intent();
                    i.setAction(ACTION_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(i);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Keeps the status in memory and persists it so other components can query it
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows it.
                editor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the field, so callers set the failing status first and only
     * then call this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(i);
    }

    /**
     * These helpers read the stored status, so they can answer from any context without binding to
     * the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    public Audio260185_PlaylistManager() {
        super("Audio260185_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // File I/O is cancelled only when no save is under way, so a save in progress finishes
        // even when the service is destroyed; a running or pending expansion is cancelled
        // regardless.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isReading() || playlistFile.isWriting())) {
            playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
        }
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any work, so isLoadingOrExpanding reports true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a saved playlist up to 86400000 ms (24 hours) old is
                // accepted.
                long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result: even a playlist that loaded is
                    // dropped, and the current playlist stays unchanged.
                    if (cancelRequested
                            || (playlistFile != null && playlistFile.isCancelled())
                            || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without cancellation, for
                        // example after STALE, NOT_FOUND or ERROR_LOADING; the status extra tells
                        // receivers which case occurred.
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(i);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist left by a previous LOAD or EXPAND or by
                // setCurrentPlaylist; when there is none, the request fails with ERROR_EXPANDING
                // and no id.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    String playlistId = basePlaylist.id;
                    // All four array ids are needed: a missing extra defaults to 0, which names no
                    // resource, so getStringArray would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so saving is then attempted and ends in
                    // ERROR_SAVING inside savePlaylist; an empty filename skips saving altogether.
                    boolean saveAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    } else if (basePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new playlist keeps the base playlist's id, title and description
                            // and takes its tracks only from the resource arrays.
                            playlistBuilder = new Playlist.PlaylistBuilder(
                                    basePlaylist.id, basePlaylist.title);
                            if (playlistBuilder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistBuilder.description = basePlaylist.description;
                                playlist = playlistBuilder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Checked before the result, so a builder cancelled mid-build reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(i);
                        }
                        // Saving runs on the same worker thread after the EXPANDED broadcast, so
                        // the status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored before savePlaylist checks its arguments, so
                // isSavingOrExpanding is true from the start of the request.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    // Cancellation is handled here because onHandleIntent runs queued on a worker thread
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag and cancel calls reach the running job through volatile fields; stopSelf
            // then leads to onDestroy, which also cancels a builder that is still pending.
            cancelRequested = true;
            if (playlistFile != null) {
                playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            stopSelf();
        }
        // The superclass still queues the cancel intent, and onHandleIntent does nothing with it
        // when it arrives.
        return super.onStartCommand(intent, flags, startId);
    }
}
