/*
 * Shows a playlist of audio tracks in a RecyclerView above a control bar, and drives playback
 * through a bound AudioService. The playlist is either built at once from resource arrays or, when
 * it is expandable, loaded or rebuilt by the Audio260179_PlaylistManager service, which answers
 * with broadcasts handled by PlaylistManagerReceiver. Playback state flows back through
 * AudioServiceReceiver broadcasts and through progressUpdater, which polls the service once a
 * second while it plays. Shuffle and repeat modes are kept in shared preferences and pushed to
 * both the local playlist and the service's playlist. Each row's context menu offers a track info
 * dialog filled by background tasks, setting the track as a ringtone, notification or alarm sound
 * after two permission steps, and sharing. onStart binds and registers the receivers, and onStop
 * undoes both.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.Manifest;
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

/**
 * Acts as the click listener for every control-bar button, as the adapter's row-tap listener
 * (onTrackSelected) and as the builder of each row's context menu (onCreateTrackContextMenu), so
 * all user input reaches the methods below.
 */
public class Audio260179 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.TrackSelectListener, AudioListAdapter.ContextMenuListener {


    /**
     * Used for the list and also by saveListPosition and refreshList, which store and restore the
     * first fully visible row so the scroll position survives pauses and playlist reloads.
     */
    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    /**
     * Starts at -1 so onCreate knows to fill it from AppLabels.getDefaultId; the value is later
     * passed to AppLabels.getLabel to build the fallback share text when no track label is
     * available.
     */
    int appColor = -1;

    private static boolean autoStartEnabled = true;

    /**
     * Static, so one checker instance is shared by every instance of this activity;
     * isParentReachable consults it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The pending ringtone request: a code of 1, 2 or 3 (ringtone, notification sound, alarm
     * sound) and the playlist index it applies to. Both stay -1 when nothing is pending. They must
     * survive the trip through the system settings screen or the permission prompt, because
     * onActivityResult and onRequestPermissionsResult read them to finish the request.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Null until audioServiceConnection connects and again after onDestroy, so every use below
     * checks it first. Unbinding in onStop does not clear it.
     */
    private AudioService audioService;
    /**
     * Filled only by cacheServiceConnection. When it is null, the delete and download menu actions
     * send intents to AudioCacheService instead of calling it, and CacheSyncTask returns without
     * changes.
     */
    private AudioCacheService audioCacheService;
    /**
     * The list shown by the adapter. It may be replaced by the service's own instance when the two
     * match, so index and state changes are seen on both sides.
     */
    private Playlist playlist;
    private AudioCacheStore pendingOperation;
    /**
     * Views are looked up lazily and cached. onStop drops trackTitleView and seekBar, so after a
     * restart they are found again in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is kept and reused by showToast, so a new message replaces the text on screen
     * instead of queueing behind the previous one.
     */
    private Toast toast = null;
    private int controlsBackgroundColor;

    /**
     * Colours for enabled and for dimmed icons. They keep these initial values until
     * applyToolbarColors replaces them, and updateRepeatIcon and updateShuffleIcon choose between
     * them by mode.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * serviceConnected is set when the binding completes and bindRequested as soon as bindService
     * is called. onStart binds only when both are false and onStop unbinds when either is true, so
     * a bind that has not yet connected is still released.
     */
    private boolean serviceConnected = false;
    private boolean cacheServiceBound;
    private boolean bindRequested = false;
    /**
     * Gates for the per-track context menu entries; the same flags are checked again when an entry
     * is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Flipped on every tick of progressBlinker to alternate the current-time label between visible
     * and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so it posts to the main thread; the track-info code posts through
     * it to remove and show dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True while the track info dialog (id 2) is open. OK or cancel clears it, and it is saved so
     * a recreated activity passes 0 instead of the 24-hour age when it reloads the playlist.
     */
    boolean showingTrackInfo;
    /**
     * The background fetch started by onPrepareDialog for dialog 3 and the item it describes.
     * Cancelling the progress dialog cancels the task and clears both, and the item is saved under
     * "GettingTrackInfo".
     */
    TrackInfoTask trackInfoTask;
    AudioItem pendingTrackItem;
    /**
     * URL compared by isNewHtml; when a live stream's URL equals it, onPrepareDialog shows the
     * dialog without fetching. It is saved and restored with the instance state, and volatile
     * makes a write from any thread visible to the others.
     */
    volatile String lastHtml;
    /**
     * Text of the track info dialog, filled by setTrackInfo and copied into the views by
     * onPrepareDialog; a null or empty value hides its section. All of them are saved so the
     * dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the dialog's ScrollView; it is saved while the dialog shows and
     * reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, so it can be
     * saved and put back in onCreate.
     */
    private String statusText;
    /**
     * playlistExpandable decides whether the playlist comes from the playlist manager service
     * instead of straight from resources. pendingRefresh asks for track 0 to be played once
     * playlist and service are both ready. startProgressWhenReady remembers a spinner request made
     * before the refresh menu item existed, and needRefreshAction decides whether that item stays
     * in the menu.
     */
    private boolean playlistExpandable;
    private boolean pendingRefresh;
    private boolean configurationRetained;
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;


    /**
     * Connection for the AudioService binding made in onStart or playTrack. Its callbacks run on
     * the main thread, so they can touch views directly.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName serviceName, IBinder binder) {
            // The binder carries a reference to the service object, which is read and cast here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceConnected = true;
            // The seek bar and play/pause buttons can only reflect playback once the service is
            // known, so they are refreshed first.
            bindSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciles this activity's list with the service's. A service with no list or an
            // empty one is given ours, positioned at 0 and told not to auto-play. If its list
            // matches ours, the service's instance is adopted here and in the adapter, so both
            // share one current index and state. A list that does not match is left alone, and the
            // service keeps what it has.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A refresh requested before the service was connected starts the first track now
                // and is then cleared so it runs once.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName serviceName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceConnected = false;
        }
    };

    /**
     * Background pass that brings the cache record of every playlist item in line with the files
     * on disk and with what the service is doing. It returns true when any record changed, and
     * onPostExecute then redraws the list. The activity is reached through the reference given to
     * the constructor.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        Audio260179 audioActivity;

        public CacheSyncTask(Audio260179 audioActivity) {
            this.audioActivity = audioActivity;
        }

        @Override protected Boolean doInBackground(Void... params) {
            Boolean updated = false;
            // Without both a playlist and the cache service there is nothing to reconcile, and
            // false is returned.
            if (audioActivity.playlist != null && audioActivity.audioCacheService != null) {
                // When isCacheEnabled is false, every file still flagged available is flagged
                // unavailable; when isAutoDownloadEnabled is true, queued items are started
                // downloading.
                boolean autoDeleteEnabled = CachePreferences.isCacheEnabled();
                boolean autoRetryEnabled = CachePreferences.isAutoDownloadEnabled();
                if (audioActivity.audioService != null) {
                    // listIsActive tells whether the service plays this very list. If not, the
                    // current item is AudioItem.empty(), and the status updates at the end of the
                    // loop are skipped because they also require listIsActive.
                    boolean listIsActive = audioActivity.playlist.matches(audioActivity.audioService.getPlaylist());
                    AudioItem currentItem = listIsActive ? audioActivity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = audioActivity.playlist.size();
                    // isCancelled is checked before each item, so the cancel in onStop ends the
                    // pass between items.
                    for (int i = 0; i < numItems && ! isCancelled(); ++i) {
                        AudioItem item = audioActivity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean itemIsActive = item.isSameAs(currentItem);
                            if (audioActivity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = audioActivity.audioCacheService.getItem(url);
                                if (cacheItem.fileAvailable) {
                                    // A file flagged available becomes unavailable when caching is
                                    // off or when isCurrentCacheFileValid finds no file at the
                                    // service's path for that URL.
                                    if (! autoDeleteEnabled || ! audioActivity.isCurrentCacheFileValid(url)) {
                                        audioActivity.audioCacheService.setFileAvailable(url, false);
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded again only if downloadable and not a
                                // live stream, with the same arguments as the group 12 menu
                                // action.
                                if (autoRetryEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        audioActivity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (! listIsActive || ! itemIsActive) {
                                        audioActivity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The item the service is on gets its live state: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused. In
                            // any other state its record is left as it is.
                            if (listIsActive && itemIsActive) {
                                if (audioActivity.audioService.isPlaying()) {
                                    if (audioActivity.audioService.isStreaming()) {
                                        audioActivity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    }
                                    else {
                                        audioActivity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                }
                                else if (audioActivity.audioService.isPaused()) {
                                    audioActivity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int numItems = audioActivity.playlist.size();
                    for (int i = 0; i < numItems && ! isCancelled(); ++i) {
                        AudioItem item = audioActivity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (audioActivity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = audioActivity.audioCacheService.getItem(url);
                                if (cacheItem.fileAvailable) {
                                    if (! autoDeleteEnabled || ! audioActivity.isCurrentCacheFileValid(url)) {
                                        audioActivity.audioCacheService.setFileAvailable(url, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Boxed to match the AsyncTask result type.
            return new Boolean(updated);
        }

        @Override protected void onCancelled() {
        }

        /**
         * Runs on the main thread. A cancelled task or a pass with no change leaves the list
         * alone; otherwise every row is redrawn, since any of them may have changed.
         */
        @Override protected void onPostExecute(Boolean updated) {
            if (! isCancelled() && updated && audioActivity.recyclerView != null) {
                RecyclerView.Adapter adapter = audioActivity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Class names read from the activity_000_classes array resource.
     */
    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Lowercasing "Audio" gives the result "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Computes activeColor and inactiveColor and tints the control bar. A primaryColor of -1 takes
     * the text colour of the toolbar theme, and if no toolbar theme attribute resolves,
     * activeColor keeps its previous value. inactiveColor equals activeColor unless a toolbar
     * theme exists, in which case ThemeUtils.getInactiveColor derives it. Transport buttons, title
     * and times get the active colour; shuffle and repeat start with the inactive one until
     * updateModeIcons recolours them by mode.
     */
    private void applyToolbarColors(int primaryColor) {
        if (primaryColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, theme));
            }
        }
        else {
            activeColor = primaryColor;
        }
        inactiveColor = activeColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, theme), activeColor);
        }
        // Each view may be absent from the layout, so every lookup is checked for null before
        // tinting.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Called with colours taken for the toolbar. A swatchColor of -1 leaves the control bar
     * background unchanged, while the icon colours are recomputed from primaryColor every time.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
        if (swatchColor != -1) {
            controlsBackgroundColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarColors(primaryColor);
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Inflates the control bar into its stub, wires the buttons, restores saved state and then
     * obtains the playlist either from the playlist manager service or from resources. The stub
     * must be inflated before the buttons are looked up, because they live in the inflated layout.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio260179_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id given in its own layout.
            musicControls.setInflatedId(View.NO_ID);
            View controls = musicControls.inflate();
            if (controls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // The button fields are null on a new instance, so these lookups run; the null guard keeps
        // a reference that was already set.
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
        // The layout must contain the recycler view; it is used without a null check here and in
        // several handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appColor == -1) {
            appColor = AppLabels.getDefaultId(this);
        }
        // True when a track info dialog was open or loading before the restart
        boolean restoringTrackInfo;
        // Restores what onSaveInstanceState wrote. Missing keys give null strings, false booleans
        // and a scroll offset of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            boolean wasShowingTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running counts as restoring track info even if the dialog
            // itself was not showing yet.
            restoringTrackInfo = pendingTrackItem != null ? true : wasShowingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        pendingRefresh = false;
        // If the playlist manager is not already loading, the source is decided now. An expandable
        // list is loaded from its saved JSON file, accepting a copy up to 86400000 ms (24 hours)
        // old; when a track info dialog is open or being restored, 0 is passed instead. Otherwise
        // the list is built at once from the four resource arrays.
        if (! Audio260179_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio260179_track_types, R.array.Audio260179_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(! showingTrackInfo && ! restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio260179/playlist_741347_647135_260179";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio260179_track_files,
                        R.array.Audio260179_track_titles,
                        R.array.Audio260179_track_descriptions,
                        R.array.Audio260179_track_types);
                resourceBuilder.folderMode = Playlist.PlaylistFolderMode.AUTOMATIC;
                // Shuffle and repeat come from the stored preferences, not from the resources.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // The list is ready synchronously, so the adapter can be set up right away.
                refreshList();
            }
        }
        else {
            // A load is already running, for example after recreation during a load. Only a fresh
            // start recomputes the flags, while a restored instance keeps the saved ones. If the
            // manager is expanding, the refresh spinner is requested and appears once the menu
            // exists.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio260179_track_types, R.array.Audio260179_track_files);
            }
            if (Audio260179_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Applies theme-based colours now; onToolbarSwatchReady may replace them later.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress shown while info is fetched; other
     * ids go to the superclass. These managed dialogs are created once and reused, and
     * onPrepareDialog refreshes them before every show.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both the OK button and cancelling clear showingTrackInfo, so the dialog is not
                // rebuilt after recreation.
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress stops the fetch and forgets the item. removeDialog
                // discards the cached dialog, so the next showDialog(3) creates a new one and
                // onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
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

    /**
     * The share item is shown as an action or removed, per shareActionVisible. The refresh item is
     * kept only when needRefreshAction is set, and its reference is stored so showRefreshAction
     * can put a spinner on it. A spinner requested before the menu existed is applied here.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem itemToCheck = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItem = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: repeatItem = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: repeatItem = R.id.repeat_mode_all; break;
                }
                MenuItem itemToCheck = repeatMenu.findItem(repeatItem);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat entries act only when a playlist exists. Handled entries return true; the rest,
     * including the shuffle entries after they act, return the superclass's result.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean playlistMenuItem = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    playlistMenuItem = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    playlistMenuItem = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    playlistMenuItem = true;
                }
                break;
            // Saves the scroll position before asking the playlist manager to rebuild the list, so
            // refreshList can scroll back to it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                playlistMenuItem = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                playlistMenuItem = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                playlistMenuItem = true;
                break;
            // Builds the share text. With a prepared service it is listening_to around the
            // now-playing title, skipped when that is empty or equals no_track, then a space and
            // the URI when the current item is remote. Otherwise the playlist's current item goes
            // through buildTrackLabel. For example, a remote item titled "Song A" gives
            // listening_to filled with "Song A", a space, then its URI. An empty result falls back
            // to listening_to around the app label.
            case R.id.share:
                String label = "";
                if (audioService != null && audioService.isPrepared()) {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0 &&
                            ! titleText.equals(getString(R.string.no_track))) {
                        label = getString(R.string.listening_to, titleText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (label.length() > 0) {
                            label += " ";
                        }
                        label += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    label = buildTrackLabel(playlist.getCurrentItem());
                }
                if (label.length() == 0) {
                    label = getString(R.string.listening_to, AppLabels.getLabel(this, appColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, label);
                startActivity(shareIntent);
                playlistMenuItem = true;
                break;
        }
        return playlistMenuItem || super.onOptionsItemSelected(item);
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is taken from the live view only
     * while the dialog shows; otherwise no offset is written and onCreate reads 0.
     */
    @Override public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        if (pendingTrackItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedState.putString("LastBad7Html", lastHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }


    @Override protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * flag again.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds to AudioService and registers the three broadcast receivers, each only once thanks to
     * the flag and null checks; onStop undoes all of it. The bind intent carries the START action
     * and player type 0. The closing bindSeekBar disables the seek bar until a service playing
     * this list is known.
     */
    @Override protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (! serviceConnected && ! bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260179.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260179.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260179.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260179.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        bindSeekBar();
    }

    /**
     * Stores the scroll position, player state and current track so refreshList can restore the
     * position later.
     */
    @Override protected void onPause() {
        super.onPause();
        saveListPosition();
        configurationRetained = false;
    }

    /**
     * Used when writing system settings is not yet allowed. The pending request is remembered, and
     * OK opens the system screen that grants this right to this package, with request code 50,
     * which onActivityResult handles. Cancel, back or any other button clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    @Override protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the expandable playlist unless the manager is already saving it, stops the cache sync,
     * unbinds from the service and unregisters each receiver registered in onStart. trackTitleView
     * and seekBar are dropped so the next bind looks them up again, and the refresh spinner is
     * removed.
     */
    @Override protected void onStop() {
        super.onStop();
        if (playlistExpandable && ! Audio260179_PlaylistManager.isSaving(this)) {
            savePlaylistState();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceConnected || bindRequested) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A fetch still running is cancelled, and pendingTrackItem and audioService are dropped.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Asks the shared checker with the key "material".
     */
    @Override protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * On return from the stopped state an expandable playlist is brought up to date: an EXPANDED
     * status asks for expansion again and a SAVED status reloads the JSON with the 24-hour limit.
     * Any other status leaves the list unchanged.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio260179_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the right is now granted and a request is pending, the ringtone flow continues; otherwise
     * the pending request is dropped.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override protected void onUserLeaveHint() {
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Codes 1, 2 and 3 are the storage-permission requests for ringtone, notification sound and
     * alarm sound. On a grant the stored track index is used, and the pending pair is cleared
     * afterwards whatever the outcome, so a denial also ends the request.
     */
    @Override public void onRequestPermissionsResult(int requestCode,
                                                     String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to rebuild the list from resource arrays. A playlist with the same
     * path, folder mode, modes and activity name as in onCreate is set as the manager's current
     * one before the service starts, and the four resource ids, the JSON file name and a
     * save-after flag travel as extras. The answer arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260179.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio260179_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio260179/playlist_741347_647135_260179";
        builder.folderMode = Playlist.PlaylistFolderMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio260179_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio260179_track_files);
        intent.putExtra("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio260179_track_titles);
        intent.putExtra("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio260179_track_descriptions);
        intent.putExtra("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio260179_track_types);
        intent.putExtra("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME", "Audio260179_playlist.json");
        intent.putExtra("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing the maximum accepted age. The
     * answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent intent = new Intent("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260179.PlaylistManager.action.LOAD",
                null, this, Audio260179_PlaylistManager.class);
        intent.putExtra("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME", "Audio260179_playlist.json");
        intent.putExtra("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the fetch behind dialog 3. For dialog 2
     * nothing changes unless showingTrackInfo is set and the view exists.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        // A missing or empty title shows the track_has_no_title text.
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Artist, album, year, stream status and description follow one pattern: heading,
                // divider and text are shown for a non-empty value and hidden otherwise.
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
                }
                else {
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
                }
                else {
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
                }
                else {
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
                }
                else {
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
                        // Restoring the scroll is posted so it runs after the new text has been
                        // laid out; it runs only when a description is shown.
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        }
        else if (id == 3) {
            // Each time dialog 3 is shown, the pending item decides which background task runs.
            AudioItem pendingItem = pendingTrackItem;
            if (pendingItem != null) {
                // A live stream is fetched as HTML from its URI only when the URI differs from
                // lastHtml; otherwise the dialog is shown at once with empty metadata.
                if (pendingItem.type.isLiveStream()) {
                    if (isNewHtml(pendingItem.uri)) {
                        pendingTrackItem = pendingItem;
                        HtmlFetchTask shoutcastTask = new HtmlFetchTask(new Audio260179$16(this, pendingItem));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{pendingItem.uri});
                    }
                    else {
                        showTrackInfo(pendingItem, TrackMetadata.empty());
                    }
                }
                else {
                    pendingTrackItem = pendingItem;
                    // When a file's tags can't be read, artist, album and year are left empty.
                    // The description always comes from the playlist item, and the scroll
                    // position starts at the top.
                    TrackInfoListener tagsListener = new Audio260179$17(this, pendingItem);
                    // Bundled assets are read through a file descriptor from the app's assets; any
                    // other item is inspected by FileInfoTask from its URI.
                    if (pendingItem.isAsset()) {
                        AssetFetchTask assetTask = new AssetFetchTask(tagsListener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = pendingItem.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            // An asset path is prefixed with the playlist folder when one is set.
                            // For example, folder "audio" and uri "a.mp3" open "audio/a.mp3", and
                            // with no folder "a.mp3" is opened as is. A dialog restored before the
                            // playlist is back has no folder, so the item's own info is shown.
                            String trackAssetName = folderName != null && ! "".equals(folderName) ? folderName + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackAssetName)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio260179$18(this, pendingItem));
                            }
                        }
                    }
                    else {
                        FileInfoTask remoteTask = new FileInfoTask(tagsListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{pendingItem.uri});
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Audio260179$19(this));
            }
        }
    }

    /**
     * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id is the row position, which onContextItemSelected reads back. Nothing
     * is added for an index the playlist rejects. The info entry needs a track item, and the
     * ringtone entry also needs isPhoneCapable to return true.
     */
    @Override public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * Dispatches on the group id, with the item id as the track index. An item id of -1 goes
     * straight to the superclass, and groups not listed fall through to it too.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        boolean handledMenuItem = true;

        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 14 and 15 both play the chosen track.
            case 14:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause (16) and stop (17) act only when the row is the current track of the list the
            // service plays; start position and auto-play are reset first.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            // Group 18 restarts a track from zero. For the current track of the active list the
            // service seeks to 0 and the cached progress is zeroed; for another track only the
            // cached progress is reset. The list is redrawn unless nothing changed because the
            // cache service is missing.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    boolean updated = true;
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                        }
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                    }
                    else {
                        updated = false;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the track's cached file, directly when the cache service is bound and
            // through an intent otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(trackItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Group 11 downloads and then plays, group 12 only downloads; both skip items that are
            // not downloadable or are live streams. Group 13 cancels a download and needs the
            // bound cache service.
            case 11:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null && trackItem.isDownloadable() && ! trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri, false, true);
                        }
                        else {
                            Intent intent = new Intent("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null && trackItem.isDownloadable() && ! trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri, false, false);
                        }
                        else {
                            Intent intent = new Intent("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            // Setting a ringtone, notification or alarm sound needs the write-settings right
            // first; without it the user is sent to the settings screen and the request continues
            // in onActivityResult.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, id);
                    }
                    else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, id);
                    }
                    else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, id);
                    }
                    else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;
            // Remembers the track and shows the progress dialog, whose onPrepareDialog starts the
            // fetch.
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null) {
                        pendingTrackItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            // Shares the row's buildTrackLabel text, with the app label as fallback; a missing
            // item or playlist shows an error toast instead.
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null) {
                            String label = buildTrackLabel(trackItem);
                            if (label.length() == 0) {
                                label = getString(R.string.listening_to, AppLabels.getLabel(this, appColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, label);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            default:
                handledMenuItem = super.onContextItemSelected(item);
                break;
        }
        return handledMenuItem;
    }

    /**
     * Below API level 23 there is no runtime check, so true is returned; newer versions ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Routes control-bar taps. Play hands this playlist to the service and starts it at the
     * current index, or 0 without a playlist; pause and stop are sent as service intents.
     */
    @Override public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, previous and next are sent to it as rewind and
                // skip; otherwise only the local cursor moves and the rows are redrawn, without
                // contacting the service.
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and confirms with a
                // toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // True when a phone radio is present or the telephony service is unavailable
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Row taps arrive here; a negative index is ignored.
     */
    @Override public void onTrackSelected(int index) {
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio260179_activity_title);
    }

    /**
     * Moves the playlist to index and, when both an adapter item and the service exist, hands the
     * list to the service and sends a play intent for that index. trackTitleView is cleared so the
     * next bindSeekBar writes the now-playing text. If the binding is not connected yet, the
     * service is bound with the same intent; otherwise the seek bar is refreshed at once.
     */
    private void playTrack(int index) {
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (! serviceConnected) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                bindSeekBar();
            }
        }
    }

    /**
     * True only when the service's list matches this activity's list; most playback updates in the
     * control bar are skipped otherwise.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Reads the mode stored under REPEAT_MODE, defaulting to OFF when nothing is stored. The same
     * preferences file holds PLAYLIST_MODE and is written by setRepeatMode and setPlaylistMode.
     * The playlist, service and OFF fallbacks apply only if no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences("com.Sample42.Rindu.Ayah.Upin.Ipin.Offline.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences("com.Sample42.Rindu.Ayah.Upin.Ipin.Offline.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Builds share text for one item. With a title, any of artist, album and year follow in
     * parentheses, and a remote item's URI follows after a space. For example, title "Song",
     * artist "A" and year "1999" give "Song (A, 1999)", while album "B" alone gives "Song (B)".
     * Without a title the URI is used alone, or an empty string. The label is then placed into the
     * listening_to format.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            label = item.title;
            if (label == null || label.length() <= 0) {
                label = item.uri;
                if (label == null || label.length() <= 0) {
                    label = "";
                }
                else {
                    label = item.uri;
                }
            }
            else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistDefined = artist != null && artist.length() > 0;
                boolean albumDefined = album != null && album.length() > 0;
                boolean yearDefined = year != null && year.length() > 0;
                if (artistDefined || albumDefined || yearDefined) {
                    label += " (";
                    if (artistDefined) {
                        label += artist;
                        if (albumDefined) {
                            label += ", " + album;
                        }
                        if (yearDefined) {
                            label += ", " + year;
                        }
                    }
                    else {
                        if (albumDefined) {
                            label += album;
                            if (yearDefined) {
                                label += ", " + year;
                            }
                        }
                        else {
                            label += year;
                        }
                    }
                    label += ")";
                }
                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Records the text in statusText before touching the view, so it is kept for saving even when
     * the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The time views are found on first use and cached.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Any info other than the TrackMetadata.empty() instance fills the stream block. A song title
     * is added after a blank line, as in "Station", separator, separator, "Song". A status of 0
     * reads as offline and any other value as online. Artist, album and year are always cleared.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata info) {
        if (info != null && info != TrackMetadata.empty()) {
            // The platform line separator joins the title lines and the stream status lines.
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // The stream status block lists online state, current and unique listeners, peak,
            // maximum and bitrate, one per line.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a fetch: the pending state is cleared at once, and the dialog change is posted to the
     * handler so it runs on the main thread. There the progress dialog is removed, the fields are
     * filled, the scroll reset to 0 and dialog 2 shown.
     */
    void showTrackInfo(AudioItem item, TrackMetadata info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }


    /**
     * True for a non-null URL that differs from lastHtml; a null URL counts as not new.
     */
    private boolean isNewHtml(String url) {
        return url != null && ! url.equals(lastHtml);
    }

    /**
     * True only when the cache service is bound, the URL is non-empty and a file exists at the
     * service's path for it.
     */
    private boolean isCurrentCacheFileValid(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing with back calls the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Second step of the ringtone flow, once write-settings is allowed: storage must be writable.
     * Without the storage permission, a rationale dialog is shown when the platform asks for one
     * and its OK requests the permission; otherwise the request is made directly. Either way the
     * same code 1 to 3 returns to onRequestPermissionsResult. With the permission, the code is
     * mapped to a RingtoneManager type and the pending pair cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored code rather than the parameter, since
                                        // the click happens after this method has returned.
                                        ActivityCompat.requestPermissions(Audio260179.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            switch (requestCode) {
                case 1:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Checks that external storage is mounted, a playlist exists and the index is valid. Live
     * streams, and ringtones on devices isPhoneCapable rejects, are refused with a toast.
     * Otherwise the item, the playlist folder and the type go to SetRingtoneService, whose outcome
     * comes back to SetRingtoneReceiver.
     */
    private void setRingtoneOrSound(int trackIndex, int type) {
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (externalStorageAvailable) {
            if (playlist != null) {
                AudioItem trackItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.AUDIO_ITEM", trackItem);
                        intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the seek bar again and syncs it with the service. It is enabled only while the
     * service plays this list. When the service is prepared, the maximum is the duration, a
     * position of -1 shows 0:00, and progressUpdater is scheduled one second later if playing.
     */
    private void bindSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is written only when no title view is cached, which is the case
                    // after onStop or playTrack cleared it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek the service, and only while this list is active; progress
                // set from code arrives with fromUser false and is ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Pause shows only while playing this list and play shows otherwise, so when both buttons
     * exist one of them is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resets the bar to 0 and the label to 0:00, looking up the bar if it was dropped.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Starts the BlinkTimer that toggles the current-time label while paused.
     */
    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Stops blinking and leaves the label visible; nothing happens when the label has not been
     * looked up yet.
     */
    private void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Repaints the shuffle and repeat icons from the stored modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Stores in this activity's own preferences the first fully visible row, 0 when none is fully
     * visible, and, when a playlist exists, its player state name and current index. commit writes
     * synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            int index = currentIndex == RecyclerView.NO_POSITION ? 0 : currentIndex;
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
     * row. A pending refresh starts track 0 when the service is stopped, or paused on a different
     * list, and is then cleared; with no service yet the flag stays set for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio260179));
            }
            else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                int index = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! playlistsMatch)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Polls the service once a second while it plays, moving the bar and label to the current
     * position and then rescheduling itself; once playback stops it no longer reschedules. A
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };


    /**
     * Turns results from SetRingtoneService into toasts: success names the type, defaulting to
     * ringtone when the extra is missing, and an error shows the service's message, which
     * showToast skips when null or empty.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                showToast(getString(R.string.ringtone_set, getRingtoneTypeName(intent.getIntExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE))));
            }
            else if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.ERROR".equals(action)) {
                showToast(intent.getStringExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.ERROR_MESSAGE"));
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260179.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old one; a service with no list counts as matching, while no service at all does
                // not.
                boolean playlistsMatch = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list takes the stored modes, is handed to the service by
                // updatePlaylist, shown, saved and its icons repainted. A matching service gets it
                // again with start position 0, and the seek bar and blink state are brought up to
                // date.
                Playlist loadedPlaylist = Audio260179_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    savePlaylistState();
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    bindSeekBar();
                    if (audioService != null && isCurrentPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy was usable, so the list is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260179.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except the list is not saved here, since the expand request
                // already asked for saving, and the refresh spinner is removed.
                boolean playlistsMatch = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio260179_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260179.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260179.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error needs handling here: it removes the spinner.
                String statusName = intent.getStringExtra("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are applied only while the service plays this list; those about another
            // list are dropped.
            if (isCurrentPlaylistActive()) {
                if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.STATE");
                    intent.getIntExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows pause and a zero position; Stopped resets the bar, shows
                        // play and clears the title unless it already reads no_track; Playing
                        // rebinds the seek bar, which restarts the poller; Paused shows play and
                        // starts blinking. Rows are redrawn after every state change.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            bindSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.POSITION_CHANGED".equals(action)) {
                    // Seeks reported by the service move the bar and label directly.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                }
                else if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Non-empty text is cleared instead when the
                    // service is stopped and the title does not already read no_track.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title text.
                    String errorMessage = intent.getStringExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Connection for the cache service: on connect it keeps the instance and asks it for the cache
     * stored in Audio260179_cache.dat; a disconnect clears the bound flag and pendingOperation.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.requestCache("Audio260179_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingOperation = null;
        }
    };

    /**
     * Applies a repeat mode to the service and the local list, repaints the icon, stores it under
     * REPEAT_MODE and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences settings = getSharedPreferences("com.Sample42.Rindu.Ayah.Upin.Ipin.Offline.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in the
     * active colour, and ALL_TRACKS the plain icon in the active colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both lists. In SHUFFLE the local list is reshuffled, and the
     * service's list is reshuffled only when there is no local list or hasSameOrder reports a
     * different order; a service list in the same order as the local one is left as it is. The
     * mode is stored under PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                serviceList.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    boolean differentLists = playlist == null || ! serviceList.hasSameOrder(playlist);
                    if (differentLists) {
                        serviceList.shuffle();
                    }
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences settings = getSharedPreferences("com.Sample42.Rindu.Ayah.Upin.Ipin.Offline.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon in the inactive colour; SHUFFLE only recolours the current
     * drawable in the active colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets this playlist as the manager's current one, then asks it to save to
     * Audio260179_playlist.json; the PLAYLIST_SAVED reply needs no handling.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260179.PlaylistManager.action.SAVE",
                null, this, Audio260179_PlaylistManager.class);
        intent.putExtra("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME", "Audio260179_playlist.json");
        Audio260179_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a newly loaded playlist to the service, keeping the track that is currently playing selected
    private void updatePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list, and a service without a list simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkState();
                // When the service plays a list other than the local one, the new list is handed
                // over only if it matches; otherwise the method returns and the service keeps its
                // list.
                if (! currentPlaylist.isSame(playlist)) {
                    if (! currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Picks the index to select in the new list: the service list's current index,
                    // unless it is -1 or no longer points at the service's current item, in which
                    // case the running item is searched for in the new list, first as an item and
                    // then by URI. For example, if the running track sits at index 6 of the new
                    // list, 6 is selected. An index the new list rejects leaves its selection
                    // unchanged.
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || ! AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem runningItem = audioService.getCurrentItem();
                        if (runningItem != null) {
                            trackIndex = newPlaylist.indexOf(runningItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(runningItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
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

    // Toggles the current time label on and off while playback is paused
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Puts a progress spinner on the refresh item or, when the menu does not exist yet, sets
     * startProgressWhenReady so onCreateOptionsMenu adds it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the spinner and cancels any deferred spinner request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

}
