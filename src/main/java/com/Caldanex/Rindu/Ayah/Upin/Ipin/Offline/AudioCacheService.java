/*
 * Keeps an in-memory map of audio cache entries keyed by source URI, and coordinates three helper
 * services through intents and broadcasts: a saver that writes the map to a named file, a loader
 * that reads one back, and a downloader that fetches audio into the cache directory. onCreate
 * registers one receiver per helper. Each receiver matches a reply against the file name or URI in
 * flight, updates the map or the save and load fields, and re-broadcasts a matching AudioCache
 * action to the rest of the app. Switching to another cache file is a two-step chain: requestCache
 * stores the new name as pending and saves the current file, and the saver's reply then starts the
 * load. Clients also reach the map through the AudioCacheStore methods, which delegate to it while
 * it exists.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Background service to handle caching operations.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    /**
     * Each receiver is created and registered in onCreate, then unregistered and set to null in
     * onDestroy; the null checks in onCreate keep a receiver from being registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the file the current map was loaded from, set only when a matching LOADED reply
     * arrives. It is saved back to in onDestroy and when requestCache switches files. While it is
     * empty, requestCache loads directly instead of saving first.
     */
    private String cacheFileName = "";
    /**
     * File to load once the current save finishes. A saved, cancelled or error reply for the
     * current save starts its load and clears it.
     */
    private String pendingFileName = "";
    /**
     * Set when a save or load is started; cleared when the helper replies for that file, when its
     * receiver is registered, or in onDestroy.
     */
    private boolean saving;
    private boolean loading;
    /**
     * Name of the save in flight. Saver replies for any other name are ignored, and startSave
     * drops a second request for this same name.
     */
    private String savingFileName;
    /**
     * Name of the load in flight. Loader replies for other names are ignored, and startLoad drops
     * a repeat request for this name.
     */
    private String loadingFileName;
    /**
     * Backs every store method. It is replaced wholesale by the map the loader sends and set to
     * null in onDestroy, which is why every delegate checks for null.
     */
    private AudioCacheStore cache = new AudioCacheMap();
    /**
     * Client listener; each status change of the map reaches it after the app-wide STATUS_CHANGE
     * broadcast has been sent.
     */
    private StatusListener listener;
    private final Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder built around this service, giving the client direct
        // access to it.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when a client binds again after all clients
        // have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // A map that is null or is the shared EMPTY instance is replaced first, so the forwarding
        // listener below is installed on a real map.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        // Status changes in the map go out first as an app-wide STATUS_CHANGE broadcast, then to
        // the client listener if one is set.
        cache.setListener(new StatusListener() {
            @Override
            public final void onStatusChanged(String from, CacheItem.CacheState state) {
                broadcastStatusChange(from, state);
                if (listener != null)
                    listener.onStatusChanged(from, state);
            }
        });
        if (downloaderReceiver == null) {
            // Listens for the downloader's progress, completion, cancellation and error
            // broadcasts.
            IntentFilter filter = new IntentFilter("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            // Listens for the saver's saved, cancelled and error replies.
            IntentFilter filter = new IntentFilter("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Registering the receiver also resets the save state, so a new service starts
                // with no save in flight.
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            // Listens for the loader's loaded, cancelled and error replies.
            IntentFilter filter = new IntentFilter("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 (TIRAMISU) the receiver is registered as not exported, so broadcasts
        // from other apps do not reach it; older releases use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * Handles the three saver outcomes alike apart from the re-broadcast. A reply whose FILENAME
     * equals savingFileName clears the save state and starts the load of any pending file. Replies
     * with no name or another name are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    // The SAVED re-broadcast goes out before the state is cleared. Example:
                    // requestCache("b.dat") while "a.dat" is current sets pending to b.dat and
                    // saves a.dat; this reply for a.dat then starts loading b.dat.
                    broadcastSaved(filename);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    // A cancelled save still lets the pending load go ahead, so a switch of files
                    // is not stalled by the cancel.
                    broadcastCancelled(filename);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    // A failed save also releases the pending load; the error re-broadcast uses
                    // the variant without a file argument.
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Only a LOADED reply changes the map. Cancelled or error replies for the current load clear
     * the load state and leave the old map and cacheFileName in place.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName))
                {
                    // The name becomes current only after a successful load, and the map from the
                    // parcel replaces the old one outright.
                    cacheFileName = filename;
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.AUDIO_CACHE");
                    // If this load was also the pending request, it has now been met, so the
                    // pending name is cleared.
                    if (filename.equals(pendingFileName))
                        pendingFileName = "";
                    // The replacement map needs the forwarding listener installed again, as
                    // onCreate did for the first map.
                    cache.setListener(new StatusListener() {
                        @Override
                        public final void onStatusChanged(String from, CacheItem.CacheState state) {
                            broadcastStatusChange(from, state);
                            if (listener != null)
                                listener.onStatusChanged(from, state);
                        }
                    });
                    // broadcastLoaded goes out after the listener is set, so the map already
                    // forwards status changes by the time receivers react.
                    broadcastLoaded(filename);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName))
                {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName))
                {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Applies downloader progress and outcomes to the map only for URIs that already have an
     * entry; broadcasts with a missing, empty or unknown URI are dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FROM_URI");
                if (from != null && from.length() > 0 && cache.hasItem(from)) {
                    final String to = intent.getStringExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.TO_PATH");
                    // Progress comes from the PROGRESS extra, 0 when it is missing, and is stored
                    // together with the DOWNLOADING state.
                    cache.setProgressStatus(from, intent.getIntExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.PROGRESS", 0), CacheItem.CacheState.DOWNLOADING);
                    broadcastDownloading(from, to);
                }
            }
            // Each action is a distinct string, so at most one branch of this chain and the if
            // above runs for any broadcast.
            if ("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FROM_URI");
                if (from != null && from.length() > 0 && cache.hasItem(from)) {
                    final String to = intent.getStringExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.TO_PATH");
                    // The file is marked available first, then the status is set, then the
                    // AUTOPLAY flag from the downloader is passed on in the app-wide DOWNLOADED
                    // broadcast.
                    cache.setFileAvailable(from, true);
                    cache.setStatus(from, CacheItem.CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.AUTOPLAY", false);
                    broadcastDownloaded(from, to, autoplay);
                }
            } else if ("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FROM_URI");
                // A cancelled download only changes the entry's state; no AudioCache broadcast is
                // sent here beyond any status change the map reports through its listener.
                if (from != null && from.length() > 0 && cache.hasItem(from))
                    cache.setStatus(from, CacheItem.CacheState.CANCELLED);
            } else if ("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FROM_URI");
                if (from != null && from.length() > 0 && cache.hasItem(from)) {
                    cache.setStatus(from, CacheItem.CacheState.ERROR);
                    // A non-empty ERROR_MESSAGE is broadcast together with the URI; otherwise the
                    // error broadcast without arguments is sent.
                    String msg = intent.getStringExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0)
                        broadcastError(from, msg);
                    else
                        broadcastError();
                }
            }
        }
    }

    /**
     * Each broadcast helper sends an implicit intent with the DEFAULT category and an AudioCache
     * action; they differ only in action and extras.
     */
    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Of the three ERROR overloads, this one is used where no single entry applies, such as saver
     * and loader failures and downloader errors without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastError(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FILE", filename);
        sendBroadcast(intent);
    }

    /**
     * Used for download errors that carry a message and for failed deletions; FILE holds the
     * source URI and ERROR_MESSAGE the text.
     */
    final void broadcastError(final String filename, final String message) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FILE", filename);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(final String from, final String to) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FROM_URI", from);
        intent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.TO_PATH", to);
        sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String from, final String to, final boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FROM_URI", from);
        intent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.TO_PATH", to);
        intent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    /**
     * Sent when download finds the cached file still on disk. It carries the same extras as
     * DOWNLOADED, including AUTOPLAY, so both cases look the same to a receiver.
     */
    final void broadcastAlreadyInCache(final String from, final String to, final boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FROM_URI", from);
        intent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.TO_PATH", to);
        intent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    final void broadcastFileDeleted(final String from, final String to) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FROM_URI", from);
        intent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.TO_PATH", to);
        sendBroadcast(intent);
    }

    /**
     * The state is sent as its enum name, which CacheState.valueOf turns back into the constant.
     */
    final void broadcastStatusChange(final String filename, final CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.STATUS", state.name());
        intent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FILE", filename);
        sendBroadcast(intent);
    }

    /**
     * Dispatches on the intent's action; START and SET_ITEM do nothing beyond starting the
     * service. START_NOT_STICKY means Android does not recreate the service after killing it while
     * there are no undelivered start intents.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCache.action.START")) {}
        else if (action.equals("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCache.action.SAVE_CACHE")) {
            // Save and load fall back to the default cache file name when FILENAME is missing or
            // empty.
            String filename = intent.getStringExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                filename = "com.sampledev.Rindu.Ayah.Upin.Ipin.Offline_cache.dat";
            startSave(filename);
        } else if (action.equals("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                filename = "com.sampledev.Rindu.Ayah.Upin.Ipin.Offline_cache.dat";
            startLoad(filename);
        } else if (action.equals("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCache.action.SET_ITEM")) {}
        else if (action.equals("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCache.action.DOWNLOAD")) {
            // Missing OVERWRITE and AUTOPLAY extras default to false, and the boolean result of
            // download is not used here.
            String from = intent.getStringExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.AUTOPLAY", false);
            download(from, overwrite, autoplay);
        } else if (action.equals("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCache.action.DELETE")) {
            // DELETE identifies the entry by its source URI, not by the file path.
            String file = intent.getStringExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FROM_URI");
            deleteItem(file);
        }
        return START_NOT_STICKY;
    }

    /**
     * Hands a parcel of the whole map and the target name to the saver service. savingFileName is
     * set before the saver starts, so its reply can be matched by the saver receiver.
     */
    private void startSave(final String filename) {
        if (filename == null || filename.length() <= 0 || cache == null)
            return;
        if (filename.equals(savingFileName))
            return;
        Intent i = new Intent(this, AudioCacheSaver.class);
        i.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        i.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FILENAME", filename);
        saving = true;
        savingFileName = filename;
        startService(i);
    }

    /**
     * Starts the loader for the named file unless that file is already loading. No map is sent,
     * because the loader replies with a new one. A pending request for the same name is met by
     * this load and cleared.
     */
    final void startLoad(final String filename) {
        if (filename == null || filename.length() <= 0 || cache == null)
            return;
        if (filename.equals(loadingFileName))
            return;
        Intent i = new Intent(this, AudioCacheLoader.class);
        i.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FILENAME", filename);
        loading = true;
        loadingFileName = filename;
        startService(i);
        if (filename.equals(pendingFileName))
            pendingFileName = "";
    }

    /**
     * Unregisters each receiver and resets its state, then saves the map to cacheFileName
     * (startSave does nothing when the name is empty), detaches the listener and drops the map.
     * The saver is started before cache is cleared.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        startSave(cacheFileName);
        if (cache != null)
            cache.setListener(null);
        cache = null;
    }

    @Override
    public final CacheItem getItem(final String from) {
        // The store methods below delegate to the map while it exists. After onDestroy they return
        // neutral values (an empty item, NONE, false or an empty string), and the setters do
        // nothing.
        return (cache != null)? cache.getItem(from) : CacheItem.empty();
    }

    @Override
    public final void setProgress(final String from, final int progress) {
        if (cache != null)
            cache.setProgress(from, progress);
    }

    @Override
    public final void setProgressStatus(final String from, final int progress, final CacheItem.CacheState status) {
        if (cache != null)
            cache.setProgressStatus(from, progress, status);
    }

    @Override
    public final void setStatus(final String from, final CacheItem.CacheState status) {
        if (cache != null)
            cache.setStatus(from, status);
    }

    @Override
    public final void setFilePath(final String from, final String to) {
        if (cache != null)
            cache.setFilePath(from, to);
    }

    @Override
    public final void setFileAvailable(final String from, boolean available) {
        if (cache != null)
            cache.setFileAvailable(from, available);
    }

    @Override
    public final boolean hasItem(final String from) {
        return (cache != null)? cache.hasItem(from) : false;
    }

    @Override
    public final boolean isCached(final String from) {
        return (cache != null)? cache.isCached(from) : false;
    }

    @Override
    public final CacheItem.CacheState getStatus(final String from) {
        return (cache != null)? cache.getStatus(from) : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getFilePath(final String from) {
        return (cache != null)? cache.getFilePath(from) : "";
    }

    @Override
    public final String getCachePath() {
        return (cache != null)? cache.getCachePath() : "";
    }

    @Override
    public final String getSourceUri(final String to) {
        return (cache != null)? cache.getSourceUri(to) : "";
    }

    @Override
    public final String createTargetPath(final String from) {
        return (cache != null)? cache.createTargetPath(from) : "";
    }

    @Override
    public final void setListener(StatusListener listener) {
        // Stores only the client listener; the map keeps its own forwarding listener, which calls
        // this one after broadcasting.
        this.listener = listener;
    }

    /**
     * Makes the named file the current cache. With no file loaded yet it loads directly. For a
     * different file it saves the current one first and lets the saver's reply start the load. For
     * the current file it only drops any pending switch. Example: with current a.dat, a request
     * for b.dat sets pending to b.dat and saves a.dat.
     */
    public final void requestCache(final String filename) {
        if (filename.length() <= 0)
            return;
        if (cacheFileName == null || cacheFileName.length() == 0) {
            startLoad(filename);
        } else if (!filename.equals(cacheFileName)) {
            pendingFileName = filename;
            startSave(cacheFileName);
        } else
            pendingFileName = "";
    }

    /**
     * Returns true when the file is already on disk or a download was requested. Returns false
     * when the map or URI is missing, or when CachePreferences does not allow writing.
     */
    public final boolean download(final String from, final boolean overwrite, final boolean autoplay) {
        if (cache == null || from == null || from.length() <= 0)
            return false;
        // check in the cache first
        if (!overwrite && cache.isCached(from)) {
            // A cached entry whose file is gone from disk falls through to a new download instead.
            String to = cache.getFilePath(from);
            File dest = new File(to);
            if (dest.exists()) {
                // The entry is reported as READY with an ALREADY_IN_CACHE broadcast, and no
                // downloader is started.
                cache.setStatus(from, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(from, to, autoplay);
                return true;
            }
        }
        // write access must be permitted
        if (!CachePreferences.isWriteAllowed())
            return false;
        // queue the item to be downloaded
        cache.setStatus(from, CacheItem.CacheState.QUEUED);
        // create a new directory to keep the file
        File directory = new File(cache.getCachePath());
        // The result of mkdirs is ignored; it also returns false when the directory already
        // exists.
        directory.mkdirs();
        // A target path is computed on every download, stored in the entry and passed to the
        // downloader as TO_PATH.
        cache.setFilePath(from, cache.createTargetPath(from));
        // start the service to download the file
        Intent i = new Intent(this, FileDownloader.class);
        i.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FROM_URI", from);
        i.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.TO_PATH", cache.getFilePath(from));
        i.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.ACCEPT_HEADER", "audio/*");
        i.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.AUTOPLAY", autoplay);
        i.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.OVERWRITE", overwrite);
        ArrayList<String> unacceptables = new ArrayList<>();
        unacceptables.add("text/html");
        i.putStringArrayListExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
        startService(i);
        // True only means the request was sent; progress and outcome arrive later through
        // FileDownloaderReceiver.
        return true;
    }

    /**
     * Only a DOWNLOADING entry triggers a CANCEL intent to the downloader; QUEUED and all other
     * states are left unchanged.
     */
    public final void cancelDownload(final String from) {
        if (cache == null || from == null || from.length() <= 0)
            return;
        CacheItem.CacheState status = cache.getStatus(from);
        if (status == CacheItem.CacheState.QUEUED) {
            // queued items are left as they are
        } else if (status == CacheItem.CacheState.DOWNLOADING) {
            // cancel when running
            final Intent i = new Intent("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            i.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FROM_URI", from);
            startService(i); // start the service, which will cancel the running downloader if it exists.
        }
    }

    /**
     * Returns true for any cached entry when writing is allowed, even if its path is empty or the
     * delete fails later. Returns false when the entry is not cached or writing is not allowed.
     * The file itself is removed asynchronously by FileDeleteTask.
     */
    public final boolean deleteItem(final String from) {
        if (cache == null || from == null || from.length() <= 0)
            return false;
        // write access must be permitted
        if (!CachePreferences.isWriteAllowed())
            return false;
        if (cache.isCached(from)) {
            final String to = cache.getFilePath(from);
            if (to != null && to.length() > 0) {
                File dest = new File(to);
                if (dest.exists()) {
                    // On success the entry becomes READY with no file and DELETED is broadcast; on
                    // failure an ERROR with a message naming the path is broadcast.
                    new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                        @Override
                        public final void onResult(boolean success) {
                            if (success) {
                                // The entry stays in the map as READY with no file, not removed;
                                // once the service is destroyed there is no map to update.
                                if (cache != null) {
                                    cache.setFileAvailable(from, false);
                                    cache.setStatus(from, CacheItem.CacheState.READY);
                                }
                                broadcastFileDeleted(from, to);
                            } else broadcastError(from, getString(R.string.unable_to_delete_file, to));
                        }
                    }).execute(to);
                } else {
                    // When the file is already gone, the entry is updated at once and no DELETED
                    // broadcast is sent.
                    cache.setFileAvailable(from, false);
                    cache.setStatus(from, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }
}
