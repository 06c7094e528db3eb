/*
 * IntentService that loads, expands and saves one shared current playlist on its worker thread and
 * reports the outcome by broadcast. LOAD reads a playlist file and makes it current if it is not
 * too old; EXPAND rebuilds the current playlist from four string-array resources and can then save
 * it; SAVE writes the current playlist to a file. Each change of PlaylistStatus goes both into a
 * volatile field and into private SharedPreferences, where the static isLoading, isExpanding and
 * isSaving checks read it. CANCEL is handled in onStartCommand, which flags the running loader and
 * builder and then stops the service.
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

public class Audio260179_PlaylistManager extends IntentService {
    /**
     * Set only by a CANCEL intent and read in onHandleIntent; volatile because onStartCommand runs
     * on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Kept in a field so that CANCEL and onDestroy can cancel an expansion from the main thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Shared by loadPlaylist and savePlaylist, so it holds whichever file operation was started
     * last.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    /**
     * Starts as UNKNOWN; broadcastError and the PLAYLIST_NOT_LOADED broadcast report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * LOAD and EXPAND replace this on success, EXPAND builds from it and SAVE writes it out.
     */
    private static Playlist currentPlaylist;

    public Audio260179_PlaylistManager() {
        super("Audio260179_PlaylistManager");
    }


    /**
     * Returns null until a load or expansion succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the file loaded and is fresh enough; in every other case it
     * returns null and the status says why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistFile();

        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so a slow load does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // If the load is cancelled, the status stays as it was; a file that fails without
                // throwing is ERROR_LOADING. Either way null is returned.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;

                    // A maxAgeMillis of zero or less turns the age check off. With the one-day
                    // default of 86,400,000 ms, a file stamped 25 hours ago has an age of
                    // 90,000,000 and is STALE; a timestamp in the future gives a negative age,
                    // which is STALE too.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // A missing file gets NOT_FOUND, so receivers can tell it apart from a file that
                // could not be read.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status that setStatus last persisted, or UNKNOWN if none is stored yet. Enum
     * valueOf throws IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260179.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Lets other components install the playlist that EXPAND and SAVE then work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and falls through to
     * ERROR_SAVING and an ERROR broadcast with the filename; an IOException ends the same way.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistLoader with the saver means a later CANCEL targets this write.
            playlistLoader = new Playlist.PlaylistFile(playlist);

            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260179.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
                // Returning here skips the error path below, which is reached only by the failure
                // cases.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first so this instance sees the new status at once; commit then writes
     * the preference synchronously, so a following getStatus call reads the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260179.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Callers set the status first, so the STATUS extra says which step failed; the filename and
     * playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260179.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            broadcastIntent.putExtra("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(broadcastIntent);
    }


    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading as well as LOADING. Because the persisted status moves on to
     * FRESH, STALE or an error when a load ends, this is true only while the work is under way.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts here, and an EXPAND intent with SAVE_AFTER_EXPANDING does go on to
     * save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A read or write still in progress is flagged to cancel unless the status is SAVING, so a
     * running save is left to finish; a running or pending expansion is cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
            playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time, and dispatches on the action. CANCEL
     * also reaches this method but does nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260179.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME");
                // The default maximum age is one day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
                final long maxAgeMillisecs = intent.getLongExtra("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);

                // A null or empty filename skips loading and ends as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked after the load through the service flag and the
                    // loader's and builder's own flags; if any is set, a playlist that was read is
                    // discarded and CANCELLED_LOADING is reported.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260179.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist becomes current before the broadcast is sent, so a
                                // receiver that calls getCurrentPlaylist gets it.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status set by loadPlaylist: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260179.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the current playlist, so LOAD or setCurrentPlaylist must come
                // first; with none set it ends as ERROR_EXPANDING with no filename or id.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist result = null;

                if (playlist != null) {
                    playlistId = playlist.id;
                    int filesResourceId = intent.getIntExtra("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent.getIntExtra("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = intent.getIntExtra("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intent.getIntExtra("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME");
                    // Saving needs the SAVE_AFTER_EXPANDING flag. An empty filename turns saving
                    // off, but a null one leaves it on, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL that arrived before this point stops the expansion before any
                    // builder is made.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The builder keeps the playlist's id and title and copies its
                            // description, image URL, author and link before the tracks from the
                            // four string arrays are added.
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                                playlistExpander.description = playlist.description;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.author = playlist.author;
                                playlistExpander.link = playlist.link;
                                result = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled builder takes precedence over any playlist it returned.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (result != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260179.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before
                            // PLAYLIST_EXPANDED is sent with its id.
                            currentPlaylist = result;
                            broadcastIntent.putExtra("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.PLAYLIST_ID", result.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // The save runs on the same worker thread after the expansion broadcast
                        // and moves the status on to SAVING, then SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260179.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current; with none set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260179.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread for every start request, before the intent is queued. Only CANCEL is
     * acted on here, and every intent, CANCEL included, still goes to super so it is queued for
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Handled here rather than in onHandleIntent so that it is not
            // queued behind a running load or expansion.
            if ("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260179.PlaylistManager.action.CANCEL".equals(action)) {
                // With the flag set first, onHandleIntent discards a load result that it finishes
                // after this point.
                cancelled = true;

                if (playlistLoader != null) {
                    // The loader is cancelled through its cancelMode field, the builder through
                    // cancel().
                    playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf stops the service, so onDestroy runs and applies its own cancellation
                // checks.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
