/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback by binding to AudioService and sending it intents. The playlist is either built
 * at once from resource arrays in onCreate or obtained from Audio260184_PlaylistManager, which
 * loads, expands and saves a JSON file and reports back through broadcasts that
 * PlaylistManagerReceiver handles. AudioServiceReceiver keeps the buttons, seek bar and title in
 * step with playback, but only while the service plays the same playlist as this activity, as
 * checked by isPlayingCurrentPlaylist. Shuffle and repeat choices are stored in shared preferences
 * and read back on every use by getShuffleMode and getRepeatMode. Long-pressing a row opens a
 * context menu whose group id picks an action and whose item id is the track index. Binding and
 * receiver registration happen in onStart and are undone in onStop, so broadcasts are handled only
 * while the activity is started.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio260184 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackSelectListener, AudioListAdapter.ContextMenuListener {

    private static boolean ready = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Toolbar background colour from onToolbarSwatchReady, which also paints the music controls
     * bar with it.
     */
    private int toolbarColor;
    /**
     * Last text given to setTitleText, stored even when the title view is missing. It is saved in
     * the instance state and compared with the no_track string by the Stopped and
     * NOW_PLAYING_TEXT_CHANGED handlers.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy. It stays null until the first
     * connection, so every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background reconciliation of cache states with the playlist; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Track-info dialog contents. showTrackInfo fills them, onPrepareDialog displays them, and
     * onSaveInstanceState and onCreate carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. onPrepareDialog for dialog 3 reads it to start the fetch,
     * and a non-null value saved in the bundle makes onCreate treat track info as still pending.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile, so a value written on another thread is seen by isNewHtml on the main
     * thread. It is saved and restored under the "LastBad7Html" key.
     */
    volatile String lastHtml;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the manager
     * instead of built directly. It controls the onRestart reload and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next onServiceConnected or refreshList starts playback at track 0 and then
     * clears it. onCreate resets it to false.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item exists only after onCreateOptionsMenu. If showRefreshAction runs
     * before then, refreshProgressActive records the request so the menu can show the spinner once
     * it is created.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshProgressActive;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item; set when the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open. The dialog's OK and cancel handlers clear it, and
     * when it is restored true, onCreate asks for a fresh playlist load with age 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheStore cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means no label resource is chosen yet; onCreate replaces it with the default id. The
     * label is used in the fallback share text.
     */
    int appLabelResId = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and row index kept across the permission
     * dialogs and the system settings screen; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the toast on screen
     * instead of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Start colours, used until setToolbarColors replaces them with theme- or toolbar-derived
     * values.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound follows the connection callbacks. bindRequested covers the gap between
     * bindService and onServiceConnected so onStart and playTrackAt do not bind twice. onStop
     * unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which context-menu and options-menu entries are offered and acted on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility phase of the blinking time label, flipped on each blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * A Handler created without a Looper binds to the thread that builds the activity, so
     * runnables posted through it run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation recorded in onCreate, or -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * A connection either adopts the service's matching playlist or hands ours to an empty
     * service. Each hand-over resets the service's startPosition to 0 and clears auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast expects the bound service to return a ServiceBinder that holds a reference to
            // the service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // Marked bound before anything else so that playTrackAt, called below when a refresh
            // is pending, updates the seek bar instead of binding again.
            serviceBound = true;
            // Runs before the playlists are reconciled, so the bar is enabled only if the service
            // already plays a playlist matching ours.
            updateSeekBar();

            // Start the progress blinker if playback is paused.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with a non-empty playlist keeps it. This activity adopts that playlist
                // only when it matches its own, and otherwise leaves the service playing whatever
                // it has. An empty service is handed our playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Reuse the service's playlist when it is the same as ours.
                    if (playlist.matches(servicePlaylist)) {
                        // After adoption the activity and the service share one Playlist object,
                        // so index and state changes made by either side are visible to both.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the adopted instance so the rows show the
                        // service's current index and state.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending refresh can start track 0 only after a service exists; clearing the
                // flag makes it happen once.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // Indicators come from the stored preferences, not from the playlist that may just
            // have been adopted.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same ServiceBinder pattern as the audio service connection: the binder holds a
            // reference to the cache service.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // As soon as it is connected, the cache service is asked for the cache file named
            // after this activity.
            cacheService.requestCache("Audio260184_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The listener is dropped with the connection so nothing keeps pointing at a dead
            // service.
            cacheListener = null;
        }
    };

    // Toggles the current time label while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the label. blinkVisible starts false, so the first tick hides the
            // label, the second shows it, and so on. The handlers for Preparing, Stopped and
            // Playing stop the blinker and force the label visible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reads the service position and reposts itself one second later only while the
            // service is playing, so pausing or stopping ends the loop without explicit removal.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 means the service has none; the label then shows 0:00
                    // instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posting through the seek bar queues the runnable on the UI thread; the
                        // next run repeats the null checks, so a bar cleared in onStop ends the
                        // loop.
                        seekBar.postDelayed(Audio260184.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Background pass over the playlist that makes the cache service's entries agree with reality:
     * it clears file-available flags for missing files, starts queued downloads when auto-download
     * is on, and moves PLAYING or STREAMING entries that are no longer current to STOPPED. The
     * field activity must be set before execute. The Boolean result tells onPostExecute whether
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio260184 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true as soon as any status or file flag is written, so the list is redrawn
            // only when needed.
            boolean needsUpdate = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Is cache storage disabled? Adjust file checks accordingly.
                final boolean keepCached = CachePreferences.isCacheEnabled();

                // Is auto-download for caching enabled?
                // Check this so we can kick off the download if necessary.
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                String sourceUri = null;
                boolean isPlaylistMatch = false;
                boolean isCurrentItem = false;

                // With a service present the pass also reconciles play states. Without one, the
                // else branch below only checks file presence.
                if (activity.audioService != null) {
                    isPlaylistMatch = activity.playlist.matches(activity.audioService.getPlaylist());
                    // If the current playlist is the same as what's currently
                    // playing, we fetch the current item too.
                    final AudioItem currentItem = isPlaylistMatch ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Update Status of all items in cache.
                    final int playlistSize = activity.playlist.size();
                    // The loop also ends early once the task is cancelled, which onStop does.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        final AudioItem item =
                                activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        sourceUri = item.uri;
                        // When the playlists differ, currentItem is AudioItem.empty(), so
                        // isCurrentItem stays false for every row.
                        isCurrentItem = item.isSameAs(currentItem);

                        // Is item in cache?
                        if (activity.cacheService.hasItem(sourceUri)) {
                            // Yes.
                            final CacheItem cacheItem =
                                    activity.cacheService.getItem(sourceUri);

                            // If the setting to keep the cached file is disabled, make sure the
                            // file is gone and update the flag if necessary before proceeding.
                            if (cacheItem.fileAvailable) {
                                // Because of the short-circuit, with keepCached false the result
                                // is false without touching the disk. Every entry marked available
                                // is then flagged unavailable, so disabling the cache setting
                                // clears all flags on the next pass.
                                boolean isFilePresent = keepCached &&
                                        activity.cacheService != null &&
                                        sourceUri != null &&
                                        sourceUri.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(sourceUri)).exists();

                                if (!isFilePresent){
                                    activity.cacheService.setFileAvailable(sourceUri, false);
                                    needsUpdate = true;
                                }
                            }

                            final CacheItem.CacheState state = cacheItem.state;

                            // Only QUEUED entries are downloaded automatically, and only when the
                            // item is downloadable and not a live stream.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                // If item has QUEUED state but we have auto-download turned
                                // on, then see if this item can be downloaded.
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri, false, false);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                // Item has PLAYING/STREAMING state but isn't the current item
                                // of the current playlist. Reset the cache state to STOPPED
                                // since it's no longer playing.
                                if (!isPlaylistMatch || !isCurrentItem) {
                                    activity.cacheService.setStatus(sourceUri, CacheItem.CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }
                        }

                        // If this is the current item, set its state to PLAYING,
                        // STREAMING or PAUSED.
                        if (isPlaylistMatch && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(sourceUri, CacheItem.CacheState.STREAMING);
                                    needsUpdate = true;
                                } else {
                                    activity.cacheService.setStatus(sourceUri, CacheItem.CacheState.PLAYING);
                                    needsUpdate = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(sourceUri, CacheItem.CacheState.PAUSED);
                                needsUpdate = true;
                            }
                        }
                    }
                } else {
                    // Look through all playlist items to update state of cached items
                    final int playlistSize = activity.playlist.size();

                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        final AudioItem item =
                                activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        sourceUri = item.uri;

                        // Is item in cache?
                        if (activity.cacheService.hasItem(sourceUri)) {
                            // Yes.
                            final CacheItem cacheItem =
                                    activity.cacheService.getItem(sourceUri);

                            // If the setting to keep the cached file is disabled, make sure the
                            // file is gone and update the flag if necessary before proceeding.
                            if (cacheItem.fileAvailable) {
                                boolean isFilePresent = keepCached &&
                                        activity.cacheService != null &&
                                        sourceUri != null &&
                                        sourceUri.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(sourceUri)).exists();

                                if (!isFilePresent){
                                    activity.cacheService.setFileAvailable(sourceUri, false);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }

            // Boxed because the untyped AsyncTask passes results as Object; onPostExecute unboxes
            // it.
            return new Boolean(needsUpdate);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean needsUpdate = (Boolean) result;

            // A task cancelled after finishing its background work does not touch the list, since
            // the activity may already be stopped.
            if (!isCancelled()) {
                // Update the list view. It doesn't need to be done every time since
                // it hits the list view intensively.
                if (needsUpdate && activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        // The whole list is redrawn because the pass does not record which rows
                        // changed.
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        }
    }

    /**
     * Applies playlist-manager results to this activity. LOADED and EXPANDED install the manager's
     * current playlist, NOT_LOADED falls back to expanding from resources, and ERROR stops the
     * refresh spinner when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.Audio260184.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when a service exists
                // and its playlist is null or matches our old playlist, and false when there is no
                // service or it plays something different.
                boolean fromService = true;

                if (audioService == null || (
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().matches(playlist))) {
                    // If no service or its playlist is not the same as ours, it's not from service.
                    fromService = false;
                }

                // Read from preferences before the swap, so the user's stored choices override
                // whatever modes the loaded file carried.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the result over through a static holder rather than in the
                // broadcast intent.
                final Playlist loadedPlaylist = Audio260184_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Make sure repeat and shuffle modes are what the user chose and
                    // set those to the fresh playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync audio service playlist with loaded playlist now.
                    syncServicePlaylist(playlist);

                    // Fill list from loaded data and save it.
                    refreshList();
                    updateModeIndicators();
                    // Writes the loaded playlist back, with the modes just applied, through the
                    // manager's save action.
                    savePlaylist();

                    // Hands the playlist over again even though syncServicePlaylist may already
                    // have done so, because that method returns early when the service plays a
                    // different playlist that does not match.
                    if (fromService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update seek bar UI if necessary.
                    updateSeekBar();

                    // Start the progress blinker if playback is paused.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.Audio260184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // We tried to load a playlist from a file but it was not found.
                // Build the playlist from the app resources instead.
                expandPlaylist();
            } else if ("com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.Audio260184.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean fromService = true;

                if (audioService == null || (
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().matches(playlist))) {
                    // If no service or its playlist is not the same as ours, it's not from service.
                    fromService = false;
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist expandedPlaylist = Audio260184_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    // Make sure repeat and shuffle modes are what the user chose and
                    // set those to the fresh playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync audio service playlist with expanded playlist now.
                    syncServicePlaylist(playlist);

                    // Fill list from expanded data.
                    refreshList();
                    updateModeIndicators();

                    if (fromService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs whether or not a playlist arrived, so the spinner started by expandPlaylist
                // always stops.
                hideRefreshAction();
            } else if ("com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.Audio260184.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.Audio260184.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Get the status information.
                String statusName = intent.getStringExtra("com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant, so the manager must send exact constant names.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every service broadcast is ignored unless the service plays a playlist matching
            // ours, so playback started from another screen never moves this screen's controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.STATE_CHANGED".equals(action)) {
                // Update buttons and other UI elements to reflect new state.
                String stateName = intent.getStringExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.STATE");

                intent.getIntExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.PLAYER_TYPE", 0);

                // stateName must be the exact name of a PlaybackState constant; a missing extra or
                // unknown name makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:

                        /**
                         * Update title label.
                         */

                        if (Audio260184.this.audioService != null) {
                            Audio260184.this.setTitleText(
                                    Audio260184.this.audioService.getNowPlayingText());
                        }

                        /**
                         * Show the pause button.
                         */

                        Audio260184.this.updatePlayPauseButtons(true);

                        // If we have a progress blinker, stop it and
                        // make current position label visible again.
                        if (Audio260184.this.blinker != null &&
                                Audio260184.this.currentTimeView != null) {
                            Audio260184.this.blinker.stop();
                            Audio260184.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        /**
                         * Clear seek bar progress and current time.
                         */

                        if (Audio260184.this.seekBar != null) {
                            Audio260184.this.seekBar.setProgress(0);
                        }

                        // Preparing a new track resets the display to 0:00 before the first
                        // position arrives.
                        Audio260184.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:

                        /**
                         * Clear seek bar when track is stopped.
                         */

                        if (Audio260184.this.seekBar == null) {
                            // onStop clears the seekBar field, so it is looked up again here.
                            Audio260184.this.seekBar = (SeekBar)
                                    findViewById(R.id.seekbar);
                        }

                        if (Audio260184.this.seekBar != null) {
                            Audio260184.this.seekBar.setProgress(0);
                        }

                        Audio260184.this.setCurrentTimeText("0:00");


                        /**
                         * Show the play button so playback can be restarted.
                         */

                        Audio260184.this.updatePlayPauseButtons(false);

                        // If we have a progress blinker, stop it and
                        // make current position label visible again.
                        if (Audio260184.this.blinker != null &&
                                Audio260184.this.currentTimeView != null) {
                            Audio260184.this.blinker.stop();
                            Audio260184.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        /**
                         * Reset title if playlist is now stopped.
                         */

                        if (Audio260184.this.statusText != null &&
                                !Audio260184.this.statusText.equals(getString(R.string.no_track))) {
                            Audio260184.this.setTitleText("");
                        }
                        break;
                    case Playing:

                        /**
                         * Update seek bar.
                         */

                        Audio260184.this.updateSeekBar();

                        /**
                         * Show the pause button.
                         */

                        Audio260184.this.updatePlayPauseButtons(true);

                        // If we have a progress blinker, stop it and
                        // make label visible again.
                        if (Audio260184.this.blinker != null &&
                                Audio260184.this.currentTimeView != null) {
                            Audio260184.this.blinker.stop();
                            Audio260184.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused starts the blink loop; the other states stop it and force the label
                    // visible.
                    case Paused:
                        /**
                         * Show the play button so playback can be resumed.
                         */

                        Audio260184.this.updatePlayPauseButtons(false);

                        // Start the progress blinker if playback is paused.
                        if (Audio260184.this.blinker != null) {
                            Audio260184.this.blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Redraws every row so state icons in the list follow the new playback state.
                // recyclerView is assumed non-null, as onCreate sets it.
                final RecyclerView.Adapter adapter = Audio260184.this.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seek bar progress and current time label.
                if (Audio260184.this.seekBar != null) {
                    // The position comes straight from the extra, defaulting to 0 when absent, and
                    // drives both the bar and the label.
                    final int seekPosition = intent.
                            getIntExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.SEEK_POSITION", 0);

                    Audio260184.this.seekBar.setProgress(seekPosition);
                    Audio260184.this.setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.NOW_PLAYING_TEXT");

                // An empty or missing text becomes the no_track string. A non-empty text that
                // arrives while stopped, with a real title already shown, becomes "" and so clears
                // the title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio260184.this.getString(R.string.no_track);
                } else if (Audio260184.this.audioService != null &&
                        Audio260184.this.audioService.getState() ==
                                AudioService.PlaybackState.Stopped &&
                        Audio260184.this.statusText != null &&
                        !Audio260184.this.statusText.equals(getString(R.string.no_track))) {
                    // Ignore the update, we're stopped and we already have something reasonable.
                    nowPlayingText = "";
                }

                /**
                 * Set the main display's text. This shows the track we are playing.
                 */

                Audio260184.this.setTitleText(nowPlayingText);
            } else if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.TRACK_CHANGED".equals(action)) {
                // The track we are playing that came from a playlist
                // has changed.
            } else if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.ERROR_MESSAGE");

                // A missing message leaves the current title untouched.
                if (errorMessage != null) {
                    Audio260184.this.setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Its onReceive does nothing, so any intent delivered to it is discarded.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Reports SetRingtoneService results as toasts. A missing type extra defaults to
     * TYPE_RINGTONE, and getTypeLabel throws for any type other than ringtone, notification or
     * alarm.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                showToast(getString(R.string.ringtone_set, getTypeLabel(intent.getIntExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE))));
            } else if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.ERROR".equals(action)) {
                showToast(intent.getStringExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.ERROR_MESSAGE"));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the system write-settings
        // screen. The result code is not used; the permission is checked directly after the user
        // returns.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingIndex != -1) {
                    // With write-settings now granted, the saved type and row continue to the
                    // storage-permission step. For example, pending 3 and 7 goes on to set row 7
                    // as the alarm sound.
                    requestStorageAndSetTrack(pendingRequestCode, pendingIndex);
                }
            } else {
                // Without the permission the pending request is dropped so a later grant does not
                // act on it.
                pendingRequestCode = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        } else {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play always hands this activity's playlist to the service, replacing whatever it
                // held, and starts at the playlist's current index, or 0 when there is no
                // playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playIndex = 0;

                    if (playlist != null) {
                        playIndex = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.TRACK_INDEX", playIndex);
                    intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go through the service only when it plays our playlist.
                // Otherwise they just move the local selection and redraw, so the highlighted row
                // changes without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                }else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }else {
                    Toast.makeText(Audio260184.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio260184.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes stored in preferences.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycle to the next repeat mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
                case OFF:
                    // OFF --> ONE_TRACK
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    // ONE_TRACK --> ALL_TRACKS
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    // ALL_TRACKS --> OFF
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index passed to menu.add, and the group id selects the action.
        // An id of -1 goes straight to the superclass.
        int id = item.getItemId();

        if (id != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 set a sound. Without write-settings permission the request
                    // detours through the settings screen (onActivityResult), then the storage
                    // permission (onRequestPermissionsResult), before setTrackAsType runs. For
                    // example, group 2 on row 5 ends in setTrackAsType(5, TYPE_NOTIFICATION).
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetTrack(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetTrack(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetTrack(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                case 4:
                    if (shareTrackEnabled) {
                        Intent shareIntent = null;

                        // The share text comes from getNowPlayingText, falling back to the app
                        // label when that text is empty. A missing playlist or item only shows a
                        // toast, and shareIntent stays null.
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String text = getNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppLabels.getLabel(this, appLabelResId));
                                }

                                shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null) {
                            // Records the item and shows dialog 3; onPrepareDialog for that dialog
                            // starts the fetch, and showTrackInfo later swaps it for dialog 2.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);

                        // Downloads are offered only for downloadable items that are not live
                        // streams. Groups 11 and 12 differ only in the flag passed as the third
                        // download argument and as the AUTOPLAY extra: true here, false in group
                        // 12.
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {

                            if (cacheService != null) {
                              cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {

                            if (cacheService != null) {
                              cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:

                    // Cancelling needs a bound cache service; there is no intent fallback as in
                    // the download and delete groups.
                    if (playlist != null && cacheService != null) {
                        final AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the selected row.
                case 14:
                    playTrackAt(id);

                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(id);

                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    if (audioService != null) {
                        // Pause acts only when the selected row is the current track of the
                        // playlist the service plays; any other row is ignored.
                        boolean cancelPlayer = false;

                        if (playlist != null) {
                            cancelPlayer = playlist.matches(audioService.getPlaylist());

                            if (cancelPlayer) {
                                cancelPlayer = playlist.isCurrentIndex(id);
                            }
                        }

                        if (cancelPlayer) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:

                    if (audioService != null) {
                        boolean cancelPlayer = false;

                        if (playlist != null) {
                            cancelPlayer = playlist.matches(audioService.getPlaylist());

                            if (cancelPlayer) {
                                cancelPlayer = playlist.isCurrentIndex(id);
                            }
                        }

                        if (cancelPlayer) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case 18:

                    if (audioService != null && playlist != null) {
                        boolean dataChanged = false;
                        boolean cancelPlayer = false;

                        if (playlist != null) {
                            cancelPlayer = playlist.matches(audioService.getPlaylist());

                            if (cancelPlayer) {
                                cancelPlayer = playlist.isCurrentIndex(id);
                            }
                        }

                        // Restarting the current track seeks the player to 0 and also stores
                        // progress 0. For any other row only the stored progress is reset. In both
                        // cases the list is redrawn.
                        if (cancelPlayer) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            // Mark restart position in case app is closed.
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(id), 0);
                            }
                            dataChanged = true;
                        } else if (cacheService != null) {
                            // Mark restart position in case app is closed.
                            cacheService.setProgress(playlist.getUri(id), 0);
                            dataChanged = true;
                        }

                        if (dataChanged) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null) {
                            // Deleting goes to the bound cache service directly, or otherwise by a
                            // DELETE intent to AudioCacheService.
                            if (cacheService != null) {
                              cacheService.deleteItem(audioItem.uri);
                            } else {
                               Intent cacheIntent = new Intent(
                                        "com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);

                               cacheIntent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FROM_URI",
                                        audioItem.uri);

                               startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        } else {
            // Handle item selection
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the share line for one item, wrapped in the listening_to string. With a title it adds
     * the artist, album and year that are present, in that order. For example, title Song, artist
     * A, no album, year 2000 gives "Song (A, 2000)". A remote item also gets a space and its URI.
     * With no title the URI alone is used, and a null item gives an empty name.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        String trackTitle = "";
        String trackArtist = "";
        String trackAlbum = "";
        String trackYear = "";

        if (item != null) {
            trackTitle = item.title;

            if (trackTitle == null || trackTitle.length() <= 0) {
                String sourceUri = item.uri;

                if (sourceUri != null && sourceUri.length() > 0) {
                    nowPlayingText = item.uri;
                } else {
                    nowPlayingText = "";
                }
            } else {
                trackArtist = item.artist;
                trackAlbum = item.album;
                trackYear = item.year;

                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = trackTitle + " (";

                    if (hasArtist) {
                        nowPlayingText = nowPlayingText + trackArtist;

                        if (hasAlbum) {
                            nowPlayingText = nowPlayingText + ", " + trackAlbum;
                        }

                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText = nowPlayingText + trackAlbum;

                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + trackYear;
                        }
                    } else if (hasYear) {
                        nowPlayingText = nowPlayingText + trackYear;
                    }

                    nowPlayingText = nowPlayingText + ")";
                } else {
                    nowPlayingText = trackTitle;
                }

                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }

                    nowPlayingText = nowPlayingText + item.uri;
                }
            }
        }

        return Audio260184.this.getString(R.string.listening_to, nowPlayingText);
    }

    private void requestStorageAndSetTrack(int type, int index) {
        // The request is recorded first so that the permission callbacks, which receive only a
        // request code, can find the row.
        this.pendingRequestCode = type;
        this.pendingIndex = index;

        // A result other than 0 (PERMISSION_GRANTED) means storage write access is missing.
        if (ContextCompat.checkSelfPermission(
                this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any other button, or cancelling, drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio260184.this.pendingRequestCode = -1;
                                Audio260184.this.pendingIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored type becomes the permission request code, which
                                // onRequestPermissionsResult maps back to ringtone, notification
                                // or alarm.
                                ActivityCompat.requestPermissions(Audio260184.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio260184.this.pendingRequestCode);
                                return;
                            default:
                                Audio260184.this.pendingRequestCode = -1;
                                Audio260184.this.pendingIndex = -1;
                                return;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface
                        .OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio260184.this.pendingRequestCode = -1;
                        Audio260184.this.pendingIndex = -1;
                    }
                };

                String rationale = getString(R.string.file_save_permission_request);
                showConfirmDialog(rationale, listener, cancelListener);

                return;
            } else {
                // Without a rationale, the type is used directly as the request code.
                ActivityCompat.requestPermissions(this,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // With the permission already held, the sound is set at once and the pending request
            // is cleared.
            switch (type) {
                case 1:
                    setTrackAsType(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsType(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsType(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingIndex = -1;
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing maxAge as MAX_AGE_MILLISECS.
     * onCreate passes one day (86,400,000 ms), or 0 when track info was on screen. The answer
     * arrives as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent loadIntent = new Intent("com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.Audio260184.PlaylistManager.action.LOAD",
                null, this, Audio260184_PlaylistManager.class);

        loadIntent.putExtra("com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME",
                "Audio260184_playlist.json");
        loadIntent.putExtra("com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata result) {
        // The task and pending item are cleared at once, so a later cancel of the progress dialog
        // no longer cancels anything.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The dialog work is posted to the UI thread: the progress dialog is removed
                    // and the info dialog is filled and shown.
                    removeDialog(3);

                    String newLine = System.getProperty("line.separator");
                    String shoutcastText;

                    // TrackMetadata.empty() is compared by reference. A non-empty song title is
                    // joined to the title with a blank line between them. The listener, peak, max
                    // and bitrate figures each go on their own line below the online status.
                    if (result != null && result != TrackMetadata.empty()) {
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine +
                                    newLine + result.getSongTitle();
                        }else{
                            trackInfoTitle = item.title;
                        }

                        shoutcastText = result.online != 0 ? getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline);

                    shoutcastText += newLine + getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners) + newLine + getString(
                            R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners,
                            result.maxListeners) + newLine + getString(R.string.metadata_bitrate,
                            result.bitrate);

                        trackInfoShoutcast = shoutcastText;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked, so onPrepareDialog hides those
                    // sections. The scroll offset restarts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only recolours the icon and keeps its drawable; SEQUENTIAL and any other value set
     * the shuffle icon in the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Turning shuffle on reorders this activity's playlist at once.
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // The service's playlist is shuffled too, except when hasSameOrder reports that it
            // already has our order. This avoids reshuffling the shared instance adopted in
            // onServiceConnected after it was shuffled above.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleNeeded = false;

                if (playlist == null) {
                    shuffleNeeded = true;
                } else if (!servicePlaylist.hasSameOrder(playlist)) {
                    shuffleNeeded = true;
                }

                if (shuffleNeeded) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // This preferences file is the one getShuffleMode and getRepeatMode read. commit writes
        // synchronously, so the next read sees the new mode.
        SharedPreferences prefs = getSharedPreferences(
                "com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu callers pass null, which suppresses the toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and OFF use the plain
                // repeat icon and differ only in colour.
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));

                    int primaryColor;

                    primaryColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);

                    repeatIndicator.setColorFilter(primaryColor);
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The service is told first so the running playback follows the new mode, then the local
        // playlist, the indicator and the stored preference.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(
                "com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which value; cancelling
        // runs cancelListener instead.
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Even if asked to show playing, the pause button appears only when the service plays our
        // playlist; otherwise play is shown.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)
                    findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE :
                    View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)
                    findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE :
                    View.GONE);
        }
    }

    private boolean isNewHtml(String currentHtml) {
        // True for any non-null value that differs from lastHtml. For example, with lastHtml null
        // every non-null URI counts as new.
        return currentHtml != null && !currentHtml.equals(lastHtml);
    }

    private void requestWriteSettingsPermission(int type, int index) {
        pendingRequestCode = type;
        pendingIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio260184.this.pendingRequestCode = -1;
                                Audio260184.this.pendingIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK opens the system write-settings screen for this package. The
                                // result returns to onActivityResult with request code 50, and the
                                // pending type and index survive until then.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));

                                Audio260184.this.startActivityForResult(intent, 50);
                                return;
                            default:
                                Audio260184.this.pendingRequestCode = -1;
                                Audio260184.this.pendingIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio260184.this.pendingRequestCode = -1;
                        Audio260184.this.pendingIndex = -1;
                    }
                });
    }

    private void showToast(String message) {
        // Null or empty messages are dropped without creating a toast.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setToolbarColors(int color) {
        // -1 means no colour was supplied: the accent then comes from the text colour of the
        // toolbar theme, and stays unchanged if that theme attribute is missing.
        if (color == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, resId));
            }
        } else {
            accentColor = color;
        }

        // The inactive colour defaults to the accent and is dimmed from the accent only when a
        // toolbar theme is found.
        inactiveColor = accentColor;

        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (resId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, resId), accentColor);
        }

        final ImageView playImage = (ImageView)
                findViewById(R.id.play);

        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }


        final ImageView pauseImage = (ImageView)
                findViewById(R.id.pause);

        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView nowPlayingText = (TextView)
                findViewById(R.id.track_title);
        if (nowPlayingText != null) {
            nowPlayingText.setTextColor(accentColor);
        }


        final TextView timeText = (TextView)
                findViewById(R.id.time_current);

        if (timeText != null) {
            timeText.setTextColor(accentColor);
        }


        final ImageView prevImage = (ImageView)
                findViewById(R.id.prev);

        if (prevImage != null) {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }


        final ImageView nextImage = (ImageView)
                findViewById(R.id.next);

        if (nextImage != null) {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }


        // Shuffle and repeat start inactive here; updateShuffleIndicator and updateRepeatIndicator
        // recolour them for the active modes.
        final ImageView shuffleImage = (ImageView)
                findViewById(R.id.indicator_shuffle);

        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }


        final ImageView repeatImage = (ImageView)
                findViewById(R.id.indicator_repeat);

        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }


        final TextView totalTimeText = (TextView)
                findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(accentColor);
        }
    }

    private void setTrackAsType(int trackIndex, int ringtoneType) {
        // The checks run in order: storage mounted, valid row, not a live stream, and telephony
        // present when setting a ringtone. The first failure shows a toast and nothing is started.
        String storageState = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(Audio260184.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;

            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(Audio260184.this,
                            getString(R.string.unable_to_set_live_stream,
                                    getTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() &&
                        ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Audio260184.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    // SetRingtoneService receives the item, the playlist folder and the sound
                    // type; its result returns through SetRingtoneReceiver.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.AUDIO_FOLDER", (
                            playlist.folder));

                    ringtoneIntent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                }
            } else {
                Toast.makeText(Audio260184.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio260184.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String total) {
        // The view is looked up lazily and cached; if it is missing, the text is silently ignored.
        if (totalTimeView == null) {
            totalTimeView = (TextView)
                    findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(total);
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)
                    findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private static String getEventKey() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        // Only the three sound types have labels; any other value throws.
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    private void setTitleText(String title) {
        // statusText is updated even when no title view exists, so saved state and later
        // comparisons still see the latest text.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void expandPlaylist() { // asks the playlist manager to build the playlist from the resource arrays
        Intent expandIntent = new Intent(
                "com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.Audio260184.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio260184_PlaylistManager.class);

        // A placeholder playlist with the path and modes but no tracks is published as the
        // manager's current playlist; the manager fills it from the resource arrays named in the
        // extras.
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

        playlistBuilder.path = "Audio260184/" + "playlist_741347_647135_260184";
        playlistBuilder.folderMode = Playlist.PlaylistFolderMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.activityClassName = getClass().getName();

        Audio260184_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        expandIntent.putExtra("com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio260184_track_files);
        expandIntent.putExtra("com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio260184_track_titles);
        expandIntent.putExtra("com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio260184_track_descriptions);
        expandIntent.putExtra("com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio260184_track_types);
        expandIntent.putExtra("com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME", "Audio260184_playlist.json");
        expandIntent.putExtra("com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner runs until the EXPANDED broadcast, or an ERROR with ERROR_EXPANDING status,
        // calls hideRefreshAction.
        showRefreshAction();
    }

    private void refreshList() { //get and set the contents of the list view (adapter)
        if (recyclerView != null) {
            // The adapter is created once and afterwards only given the new playlist, so list
            // scroll and view recycling are kept.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio260184));
            } else {
                AudioListAdapter adapter = (AudioListAdapter)
                        recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                // Restores the first visible row saved by savePlaybackState, defaulting to 0.
                int scrollIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollIndex);
                }
            }

            if (pendingRefresh && playlist != null && audioService != null) {
                final boolean isSame = playlist.matches(audioService.getPlaylist());

                // A pending refresh starts track 0 only when the service is stopped, or paused on
                // a different playlist; a service paused on this playlist is left alone.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSame)) {
                    playTrackAt(0);
                }

                pendingRefresh = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            // Missing stored values default to OFF. valueOf throws for a stored name that is not a
            // RepeatMode constant.
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        // The fallback chain (playlist, then service, then OFF) runs only if the preferences
        // object itself is null.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            // Same pattern as getRepeatMode, with SEQUENTIAL as the stored default.
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // This is the first fully visible row, or 0 when no row is fully visible.
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listPosition == RecyclerView.NO_POSITION) {
                listPosition = 0;
            }

            // Uses the activity's own preferences, separate from the file holding the shuffle and
            // repeat modes; refreshList reads listIndex back.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    // Save position for list.
                    editor.putInt("listIndex", listPosition);

                    // Set current playlist state.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both service and playlist exist and the playlist matches the service's
     * playlist. Receivers, buttons and the seek bar all use it to decide whether playback belongs
     * to this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isMatching = false;

        if (Audio260184.this.audioService != null &&
                Audio260184.this.playlist != null) {
            Playlist servicePlaylist = Audio260184.this.audioService.getPlaylist();

            isMatching = Audio260184.this.playlist.matches(servicePlaylist);
        }

        return isMatching;
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings;

        // Before API 23 the write-settings permission is granted at install, so the check returns
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }

        return canWriteSettings;
    }

    private boolean hasTelephony() {
        boolean isPhoneEnabled = false;
        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as a phone.
        if (tm == null) {
            isPhoneEnabled = true;
        } else {
            // A device reporting PHONE_TYPE_NONE counts as having no phone, which hides the
            // ringtone entry and blocks setting a ringtone.
            isPhoneEnabled = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return isPhoneEnabled;
    }

    private void showRefreshAction() {
        // Without a menu item yet, the request is only recorded in refreshProgressActive, and
        // onCreateOptionsMenu replays it.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshProgressActive = false;
        } else {
            refreshProgressActive = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        refreshProgressActive = false;
    }

    private void updateSeekBar() {
        // The bar is looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The bar is disabled when no service exists or it plays another playlist, so dragging
            // cannot seek someone else's track.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else  {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // The bar's range equals the service duration, so positions from the service
                    // and from dragging share one scale.
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed here only when titleView is null, which is the case
                    // after playTrackAt or onStop cleared it.
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    final int currentTime = audioService.getPosition();

                    if (currentTime != -1) {

                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormat.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    final int totalTime = audioService.getDuration();

                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormat.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second progress loop when already playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on our playlist; the label follows the
                        // drag in both cases.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void savePlaylist() { //send intent to save
        Intent saveIntent = new Intent(
                "com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.Audio260184.PlaylistManager.action.SAVE", null,
                Audio260184.this, Audio260184_PlaylistManager.class);

        saveIntent.putExtra("com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME",
                "Audio260184_playlist.json");
        // The manager saves whatever is its current playlist, so ours is published first.
        Audio260184_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track when possible.
    private void syncServicePlaylist(Playlist loaded) {
        // Reconciles only when both service and loaded playlist exist; otherwise nothing is handed
        // over.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkState();

                if (!servicePlaylist.isSame(playlist)) {
                    // When the service holds a different playlist that does not match the loaded
                    // one, the service is left as it is.
                    if (!servicePlaylist.matches(loaded)) {
                        return;
                    }

                    int newPlaylistIndex = servicePlaylist.getCurrentIndex();

                    // The service's own index is kept when it still points at the track being
                    // played. Otherwise the current track is looked up in the loaded playlist,
                    // first as an item and then by URI, and an index of -1 means it was not found.
                    if (newPlaylistIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(newPlaylistIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            newPlaylistIndex = loaded.indexOf(currentItem);

                            if (newPlaylistIndex == -1) {
                                newPlaylistIndex = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newPlaylistIndex = -1;
                        }
                    }

                    // The loaded playlist keeps its own index when no valid match was found.
                    if (loaded.isValidIndex(newPlaylistIndex)) {
                        loaded.setCurrentIndex(newPlaylistIndex);
                    }
                }

                // The loaded playlist takes the service's state so rows and buttons show the state
                // of the running player.
                loaded.playerState = audioService.getState();
            }

            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIndicators() {
        // Both indicators are drawn from the stored preferences.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void playTrackAt(int index) {
        if (playlist != null) {
            // The index is set even when playback cannot start, so the list selection still moves.
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        // Playback starts only if the adapter has an item at that index and a service exists.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes the next updateSeekBar refresh the title from the service.
            titleView = null;

            // If not yet bound, the play intent is also used to bind, and bindRequested keeps
            // onStart from binding a second time.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    public final void onTrackSelected(int index) {
        // Negative indexes, such as a missing adapter position, are ignored.
        if (index >= 0) {
            playTrackAt(index);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Group ids here match the switch in onContextItemSelected, and the row index is passed as
        // the item id. Invalid indexes produce no menu entries.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with telephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareTrackEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio260184_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent check is made with the "material" argument through the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio260184_activity_title);

        // The controls bar is inflated from a ViewStub; if inflation returns null the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id it has in its own layout file.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is assumed present in the layout: later code calls getAdapter on it without
        // a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelResId == -1) {
            appLabelResId = AppLabels.getDefaultId(this);
        }

        boolean trackInfoPending;

        if (bundle != null) {
            // Restoring from a bundle brings back the dialog, title and refresh state saved by
            // onSaveInstanceState.
            boolean wasShowingTrackInfo = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastHtml = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // Track info counts as pending if a fetch was running or the dialog was open.
            trackInfoPending = pendingTrackInfoItem != null ? true : wasShowingTrackInfo;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");

            if (statusText != null) {
                setTitleText(statusText);
            }

            refreshProgressActive = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        pendingRefresh = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file, and the
        // result arrives by broadcast. Otherwise the playlist is built at once from the resource
        // arrays and shown.
        if (!Audio260184_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio260184_track_types,
                    R.array.Audio260184_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // For example, a fresh launch asks for a file at most one day old (86,400,000 ms),
                // while a restore with the info dialog open passes 0.
                loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio260184/playlist_741347_647135_260184";

                // fromResources returns the builder that receives the modes and builds the
                // playlist.
                Playlist.PlaylistBuilder trackBuilder = playlistBuilder.fromResources(this, R.array.Audio260184_track_files,
                        R.array.Audio260184_track_titles,
                        R.array.Audio260184_track_descriptions,
                        R.array.Audio260184_track_types);
                trackBuilder.folderMode = Playlist.PlaylistFolderMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.activityClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is busy, the current broadcasts will deliver the playlist;
            // expandability is recomputed only on a fresh start, and the spinner is shown if it is
            // expanding.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio260184_track_types, R.array.Audio260184_track_files);
            }

            if (Audio260184_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The volume keys change media volume here.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 tells setToolbarColors to derive the accent from the toolbar theme.
        setToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // Dialog 2 shows track info. OK or cancel clears showingTrackInfo so the dialog is not
            // reopened after recreation.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            // Dialog 3 is the indeterminate progress shown while fetching. Cancelling aborts the
            // running task and removes the dialog, so the next showDialog(3) builds a fresh one.
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    break;
                }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is kept and always shown as an action when sharing is enabled, and removed
        // otherwise.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // When the refresh item is kept, a spinner requested before the menu existed is started
        // now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshProgressActive) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running info fetch is cancelled so it does not call back into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshList can restore it.
                savePlaybackState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat menu entries act only with a playlist; otherwise they fall through to
                // the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    String text = "";

                    // With a prepared service the share text uses its now-playing text (unless it
                    // is no_track) plus the URI of a remote item. Otherwise it uses the playlist's
                    // current item, and finally falls back to the app label.
                    if (audioService != null && audioService.isPrepared()) {
                        String trackTitle = audioService.getNowPlayingText();

                        if (trackTitle != null && trackTitle.length() > 0
                                && !trackTitle.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, trackTitle);
                        }

                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null && currentItem.isRemote()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }

                            text = text + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = getNowPlayingText(playlist.getCurrentItem());
                    }

                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, AppLabels.getLabel(this, appLabelResId)) : text;
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(shareIntent);
                    handled = true;
                    break;
                }
            // The shuffle entries change the mode but still report unhandled, so the superclass
            // also sees them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves scroll position and track state whenever the activity leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section is shown only when its text is non-empty, and its heading and divider are
        // hidden together with it.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Restore the saved scroll position.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio260184.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Preparing dialog 3 is what starts the fetch for the recorded item.
            final AudioItem item = this.pendingTrackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is fetched only when its URI differs from lastHtml. Otherwise
                    // showTrackInfo is called with empty metadata, which shows just the title and
                    // description.
                    if (isNewHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;

                        HtmlFetchTask streamTask = new HtmlFetchTask(new Audio260184$16(this, item));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;

                    TrackInfoListener listener = new Audio260184$17(this, item);

                    // Asset items are opened from the playlist folder joined with the URI, or from
                    // the URI alone when there is no folder. Other items go to FileInfoTask with
                    // their URI.
                    if (item.isAsset()) {
                        AssetFetchTask assetTask = new AssetFetchTask(listener);
                        trackInfoTask = assetTask;

                        try {
                            String fileName = item.uri;
                            String folderPath = playlist != null ? playlist.folder : null;
                            String assetPath = folderPath != null && !"".equals(folderPath)
                                    ? folderPath + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio260184$18(this, item));
                            }
                        }
                    } else {
                        FileInfoTask remoteTask = new FileInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio260184$19(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null) {
                // Checks the submenu entry matching the stored shuffle mode; any mode other than
                // SEQUENTIAL checks shuffle-on.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;

                // Unknown repeat modes check the off entry.
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type from requestStorageAndSetTrack: 1 ringtone, 2
     * notification, 3 alarm. Empty results mean the request was interrupted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The row comes from pendingIndex, since the callback carries only the sound
                    // type as its request code.
                    setTrackAsType(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsType(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsType(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the outcome, including denial or an interrupted
        // request.
        pendingRequestCode = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to the screen an expandable playlist is refreshed: expanded again if the last
        // status was EXPANDED, or reloaded with a one-day limit if it was SAVED.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio260184_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // The pending item is saved only when a fetch is running, so onCreate can tell that track
        // info was pending.
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        bundle.putString("LastBad7Html", lastHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                // The scroll offset is read from the live view only while the dialog is showing;
                // otherwise the last stored value is saved.
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-read on every start so a changed preference applies when the screen returns.
        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // Binding with BIND_AUTO_CREATE creates the service if needed; the connection callback
            // then reconciles playlists.
            Intent intent = new Intent("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are registered only while started; each null check keeps a second onStart
        // from registering twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.STATE_CHANGED");
            filter.addAction("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.Audio260184.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.Audio260184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.Audio260184.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.Audio260184.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.Audio260184.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the seek bar up to date immediately instead of waiting for the next broadcast.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio260184_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when only a bind request is outstanding, and resets both flags so onStart
        // binds again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so their next use looks them up again.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no background colour was found, so the controls keep their colour; the
        // foreground value still goes to setToolbarColors, where -1 means use the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        setToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
