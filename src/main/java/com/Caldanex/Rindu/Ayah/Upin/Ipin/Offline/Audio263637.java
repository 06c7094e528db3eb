/*
 * Shows an audio playlist in a RecyclerView with transport controls and drives playback by binding
 * to AudioService and sending it action intents. The playlist is either built directly from four
 * resource arrays in onCreate or, when the arrays mark it expandable, loaded and expanded by
 * Audio263637_PlaylistManager. That manager's broadcasts hand the new playlist back here, and
 * syncServicePlaylist then passes it to the service. Receivers registered in onStart and removed
 * in onStop update the title, seek bar, play/pause buttons and paused blink from service
 * broadcasts. Shuffle and repeat modes persist in shared preferences and are applied to both the
 * local and the service playlist, while per-track context menus offer track info, sharing, cache
 * actions and setting a track as a system sound.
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

import com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.AudioService.PlaybackState;
import com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.CacheItem.CacheState;
import com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Playlist.AdvanceMode;
import com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Playlist.PlaylistBuilder;
import com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Playlist.PlaylistFolderMode;
import com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Playlist.RepeatMode;
import com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for every transport button and its own track-select and
 * context-menu listener for AudioListAdapter. refreshAdapter passes this instance for both roles,
 * so taps and long presses on list rows come back to onTrackSelected and onCreateTrackContextMenu.
 */
public class Audio263637 extends AndromoActivity
            implements View.OnClickListener,
                       AudioListAdapter.TrackSelectListener,
                       AudioListAdapter.ContextMenuListener
                       {

    // Constants
    //

    private static final String SHARED_PREFERENCES_FILE = "com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioActivity";
    /**
     * Preference key under which the ShuffleMode enum name is stored. getSavedShuffleMode reads it
     * and setShuffleMode writes it, both in the SHARED_PREFERENCES_FILE store rather than the
     * activity's own getPreferences store.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Preference key holding the RepeatMode enum name, read by getSavedRepeatMode with OFF as the
     * default and written by setRepeatMode.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Name handed to AudioCacheService.requestCache as soon as cacheConnection reports the cache
     * service as connected.
     */
    private static final String CACHE_FILENAME = "Audio263637_cache.dat";
    /**
     * The same file name goes into the LOAD, EXPAND and SAVE intents sent to the playlist manager,
     * so loading reads back exactly what expanding and saving wrote.
     */
    private static final String PLAYLIST_FILENAME = "Audio263637_playlist.json";
    /**
     * Set as the builder path both in onCreate and in expandPlaylist, so playlists built either
     * way carry the same path.
     */
    private static final String PLAYLIST_ID = "Audio263637/playlist_741347_647135_263637";

    // Static data
    //

    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Lower-cases the literal and appends a suffix, so the result is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A value of -1 means not yet resolved; onCreate replaces it with AppLabels.getDefaultId, and
     * the share actions use it to name the app when there is no track text.
     */
    int appNameResId = -1;
    private int toolbarColor;
    /**
     * Together with pendingItemIndex, remembers which sound type and which track the user chose
     * while a permission screen or dialog is open. A value of -1 means nothing is pending. The
     * dialogs, onActivityResult and onRequestPermissionsResult reset both fields to -1 once the
     * request is finished or refused.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart; the intents built in this class still
     * put 0 as their player type extra.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Filled in from the binder in onServiceConnected and cleared in onDestroy. It stays null
     * until the first connection, so every use either checks for null or runs only after
     * isPlaylistPlaying has returned true.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * A non-null receiver field means the receiver is registered. onStart registers a receiver
     * only while its field is null, and onStop unregisters it and nulls the field, so each
     * receiver is registered at most once between a start and a stop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled with interruption and dropped in onStop, so a running sync cannot post results
     * into a stopped activity.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheStore cacheStore;
    private Toast toast = null;
    /**
     * applyTheme recomputes both colors. The accent color tints active controls, and the inactive
     * color tints the shuffle and repeat indicators while their mode is off.
     */
    private int accentColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private boolean cacheServiceBound;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBindRequested covers the gap
     * between bindService and that callback, so onStart does not bind twice, and onStop unbinds
     * when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean shareAsAction = true;
    /**
     * True when Playlist.isExpandable reports so for the type and file arrays. In that case the
     * playlist comes from the playlist manager, and the refresh menu action plus saving in onStop
     * come into play.
     */
    private boolean playlistExpandable;
    /**
     * Records that refresh progress was requested before the options menu existed.
     * onCreateOptionsMenu then starts the spinner, and showRefreshProgress and hideRefreshProgress
     * clear the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it survives recreation through
     * the saved instance state.
     */
    private boolean refreshActionNeeded ;
    /**
     * When true, the next service connection or refreshAdapter call starts track 0 and then clears
     * the flag. onCreate resets it to false on every creation.
     */
    private boolean refreshPending;
    /**
     * Set when the framework retains a non-configuration instance and cleared again in onPause.
     */
    private boolean configChanging;
    private boolean blinkOn = false;
    /**
     * Built on the thread that creates the activity, the main thread, so runnables posted here can
     * touch views and dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Assigned in onCreate and dereferenced without a null check in playTrack, onClick and the
     * receivers, so those paths rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * These views are looked up lazily and cached. trackTitleView is set back to null in onStop
     * and playTrack, which makes updateSeekBar fetch the now-playing text again, because it only
     * refreshes the title while this field is null.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The last text passed to setTrackTitle. It is saved in the instance state and compared with
     * the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Each tick flips the current-time text between visible and invisible, giving the paused
     * blink. Callers force it VISIBLE after stop.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The view can still be null before the first setCurrentTimeText lookup, so a tick
            // with no view does nothing and blinkOn is left unchanged.
            if (currentTimeView != null) {
                // The visibility follows the value before the flip. If blinkOn is true the view is
                // shown and blinkOn becomes false, so the next tick hides it again.
                if (blinkOn == true) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * On connection this syncs the UI with whatever the service already holds, because broadcasts
     * sent before binding never reached this activity.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder, and the service is taken from its serviceRef.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A track paused before this activity bound produces no new STATE_CHANGED broadcast,
            // so the blink is started here directly.
            if (audioService.getState() == PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Adopt the service's playlist when it matches ours; otherwise hand ours to the service.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has no tracks, so it receives our playlist from position 0 with
                // autoplay off, which leaves it ready without starting playback.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Starts track 0 for a refresh that was waiting on the service and clears the
                // request so it runs only once.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The indicators are drawn from the saved preferences rather than from the service
            // playlist, so they match what the menus show.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection it asks the cache service to load the cache file. On disconnect it drops
     * cacheStore together with the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheServiceBound = true;
                audioCacheService.requestCache(CACHE_FILENAME);
            }

            @Override
            public final void onServiceDisconnected(ComponentName arg0) {
                cacheServiceBound = false;
                cacheStore = null;
            }
        };

    // =============================================================================================
    // Activity event handlers
    // =============================================================================================
    //

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio263637_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" tag.
        return parentChecker.isReachable(this, "material");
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, gettingTrackInfoItem);
        }
        outState.putString(STATE_LAST_BAD7HTML, lastBadUri);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the
        // last stored trackInfoScrollY is saved unchanged.
        if ((showingTrackInfo == true) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, refreshActionNeeded);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean refreshInstance = false;

        setToolbarTitle(R.string.Audio263637_activity_title);

        // The controls layout is inflated into the stub only when the stub is still in the
        // hierarchy; after that, findViewById returns the inflated views instead.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // their visibility; the other buttons only need their click listener.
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that item changes do not change its own size, so
        // adapter updates skip a full relayout of the list container.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppLabels.getDefaultId(this);
        }

        // A non-null gettingTrackInfoItem means a track-info lookup was running when the activity
        // went away. refreshInstance records this, and it forces a load with no allowed age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadUri = savedInstanceState.getString(STATE_LAST_BAD7HTML);
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (gettingTrackInfoItem != null) {
                refreshInstance = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Puts back the title shown before recreation without waiting for a service broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            refreshActionNeeded = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        refreshPending = false;
        // A manager that is already loading or expanding will broadcast its result, so a new load
        // or build is started only when it is idle.
        if (Audio263637_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this,
                                                    R.array.Audio263637_track_types,
                                                    R.array.Audio263637_track_files);
            if (playlistExpandable == true) {
                refreshActionNeeded = true;
                // The maximum age is in milliseconds. On a plain start it is 86400000, which is 24
                // hours, so a playlist saved within a day is reused. When track info was showing
                // or being fetched it is 0, so any saved copy counts as too old.
                startPlaylistLoad((showingTrackInfo == false)
                        && (refreshInstance == false) ? 86400000L : 0L);
            }
            else {
                // A fixed playlist is built synchronously from the file, title, description and
                // type arrays, with the saved shuffle and repeat modes applied, and then shown at
                // once.
                PlaylistBuilder baseBuilder = new PlaylistBuilder(this);
                baseBuilder.path = PLAYLIST_ID;
                PlaylistBuilder builder = baseBuilder.fromResources(this,
                                                                    R.array.Audio263637_track_files,
                                                                    R.array.Audio263637_track_titles,
                                                                    R.array.Audio263637_track_descriptions,
                                                                    R.array.Audio263637_track_types);
                builder.folderMode = PlaylistFolderMode.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        }
        else {
            // Starting from a saved playlist.
            if (savedInstanceState == null) {
                // A fresh start has no saved flags, so expandability and the refresh action are
                // worked out again from the resources.
                playlistExpandable = Playlist.isExpandable(this,
                                                        R.array.Audio263637_track_types,
                                                        R.array.Audio263637_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            // Shows the spinner while the manager is mid-expansion; PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING broadcast hides it.
            if (Audio263637_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adContainer);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Passing -1 selects the colors from the toolbar theme; onToolbarSwatchReady may later
        // override them with a palette color.
        applyTheme(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if ((serviceBound == false) && (serviceBindRequested == false)) {
            serviceBindRequested = true;

            Intent audioIntent = new Intent("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.audio.action.START", null, this,
                    AudioService.class);
            audioIntent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; playerConnection then
            // fires when the binding completes.
            bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Listens for the service's state, now-playing text, position, track-change and error
            // broadcasts; AudioServiceReceiver tells them apart by action.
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Listens for the playlist manager's loaded, not-loaded, saved, expanded and error
            // broadcasts; PlaylistManagerReceiver handles each by action.
            IntentFilter filter = new IntentFilter("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio263637.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio263637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio263637.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio263637.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio263637.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the seek bar if the service is already bound from an earlier start.
        updateSeekBar();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int darkVibrantColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(darkVibrantColor);
    }

    /**
     * Works out the accent color, either from the override or from the text color of the toolbar
     * theme. The inactive color is then derived from the accent through ThemeUtils, and falls back
     * to the accent itself when the attribute does not resolve. Buttons and texts get the accent.
     * The shuffle and repeat buttons are reset to the inactive color, and updateShuffleIndicator
     * and updateRepeatIndicator recolor them by mode afterwards.
     */
    private void applyTheme(int overrideThemeColor) {
        if (overrideThemeColor == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeResId));
            }
        }
        else {
            accentColor = overrideThemeColor;
        }
        inactiveColor = accentColor;

        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeResId), accentColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveListIndex();
        configChanging = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable == true) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio263637_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if ((playlistExpandable == true) && (Audio263637_PlaylistManager.isSavingOrExpanding(this) == false)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The unbind also covers a bind that was requested but has not connected yet; both flags
        // are reset so onStart binds again.
        if (serviceBound == true || serviceBindRequested == true) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // These views are looked up again on the next use, which also makes updateSeekBar refresh
        // the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings() == true) {
                if ((pendingRingtoneType != -1) && (pendingItemIndex != -1)) {
                    setAudioWithPermission(pendingRingtoneType, pendingItemIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {

                    // Hand our playlist to the service and start its current item.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                // While the service plays this playlist, rewinding is the service's job. Otherwise
                // only the highlighted row moves and nothing starts playing.
                if (isPlaylistPlaying() == true) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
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
            }
            else if (viewId == R.id.next) {
                if (isPlaylistPlaying() == true) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // The MANUAL mode is passed so the playlist can tell a user skip apart from an
                    // automatic advance.
                    playlist.advance(AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Toggles between two states: SEQUENTIAL becomes SHUFFLE, and any other mode
                // becomes SEQUENTIAL. The toast text comes from the string passed along.
                ShuffleMode mode = getSavedShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                RepeatMode mode = getSavedRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, persisting each step and
                // showing a toast.
                switch (mode) {
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // =============================================================================================
    // TrackSelectListener interface methods
    // =============================================================================================
    //

    @Override
    public final void onTrackSelected(int index) {
        // A negative index means no row was hit and is ignored.
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    // =============================================================================================
    // ContextMenuListener interface methods
    // =============================================================================================
    //

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Each entry uses the track index as its item id and an action as its group id;
        // onContextItemSelected reads both back. Track info is offered only when the item exists,
        // the ringtone entry only when the device has telephony, and the other entries follow
        // their show flags.
        if ((playlist != null) && (playlist.isValidIndex(index) == true)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_SHOW_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((showRingtoneMenu == true) && (hasTelephony() == true)) {
                menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu == true) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu == true) {
                menu.add(MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu == true) {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // =============================================================================================
    // Dialog handling
    // =============================================================================================
    //

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the managed dialogs. The track-info dialog keeps its inflated view in
        // trackInfoView so onPrepareDialog can fill it in. Closing it by OK or by cancel clears
        // showingTrackInfo, so it is not restored after recreation.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }})
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog getInfoDialog = new ProgressDialog(this);
                dialog = getInfoDialog;
                getInfoDialog.setMessage(getString(R.string.getting_track_info));
                getInfoDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog creates a fresh one that runs onPrepareDialog again.
                getInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if ((showingTrackInfo == true) && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title string instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, shoutcast and description each follow the same rule. A
                // non-empty value shows its heading, divider and text, and an empty or null value
                // hides all three with GONE, so no blank section remains.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out its new
                        // text; scrolling right away would act on the old height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }});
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
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Picks a fetch by item kind. A live stream is fetched as HTML unless its URI equals
            // lastBadUri, in which case empty metadata is shown at once. Assets are read through a
            // file descriptor, and other items through FileInfoTask. Each path stores its task in
            // trackInfoTask so it can be cancelled.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream() == true) {
                    if (isNewUri(item.uri) == true) {
                        gettingTrackInfoItem = item;
                        HtmlFetchTask htmlTask = new HtmlFetchTask(new Audio263637$16(this, item));
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    gettingTrackInfoItem = item;
                    TrackInfoListener listener = new Audio263637$17(this, item);
                    if (item.isAsset()) {
                        AssetFetchTask assetTask = new AssetFetchTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // An asset lives under the playlist folder when the folder is
                            // non-empty. For example, folder "music" and URI "a.mp3" open
                            // "music/a.mp3", while a null or empty folder opens "a.mp3".
                            String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio263637$18(this, item));
                            }
                        }
                    }
                    else {
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Audio263637$19(this));
            }
        }
    }

    /**
     * Called when a fetch finishes. It clears the lookup state at once and posts the UI work to
     * the handler, so the progress dialog is removed and the info dialog shown on the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // TrackMetadata.empty() is compared by reference, so only that exact object
                    // counts as having no metadata.
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        String crlf = System.getProperty("line.separator");
                        // When the stream reports a song, it goes two lines below the item title.
                        // For example, "Radio" with song "Tune" becomes "Radio", a blank line,
                        // then "Tune".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + crlf + crlf + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Builds one line each for online status (non-zero means online), current
                        // and unique listeners, peak listeners, maximum listeners and bitrate,
                        // joined by the platform line separator.
                        trackInfoShoutcast = (metadata.online != 0 ?
                                    getString(R.string.metadata_status_online) :
                                    getString(R.string.metadata_status_offline))
                                        + crlf + getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners, metadata.uniqueListeners)
                                        + crlf + getString(R.string.metadata_peak_listeners,
                                                metadata.peakListeners)
                                        + crlf + getString(R.string.metadata_max_listeners,
                                                metadata.maxListeners)
                                        + crlf + getString(R.string.metadata_bitrate,
                                                metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always emptied here, so those sections are
                    // hidden; the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUri( item.uri );
                }});
        }
    }

    // =============================================================================================
    // Options menu handling
    // =============================================================================================
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps share as an always-shown action and keeps the refresh item only when
        // refreshActionNeeded is set. The refresh item is stored in refreshMenuItem so the
        // progress spinner can be swapped in. A spinner requested before the menu existed starts
        // here.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsAction == true) {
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
        if (refreshActionNeeded == true) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady == true) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Select the appropriate shuffle mode.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                ShuffleMode mode = getSavedShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int id = ((mode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = shuffleSubmenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Select the appropriate repeat mode.
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {
                RepeatMode mode = getSavedRepeatMode();
                int id;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatSubmenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean itemHandled = true;
        if (id == R.id.shuffle_mode_on) {
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            itemHandled = false;
        }
        else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            itemHandled = false;
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            }
            else {
                itemHandled = false;
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            }
            else {
                itemHandled = false;
            }
        }
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
            }
            else {
                itemHandled = false;
            }
        }
        else if (id == R.id.refresh) {
            // The scroll position is saved before expanding, so the rebuilt list scrolls back to
            // it in refreshAdapter.
            saveListIndex();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        }
        else if (id == R.id.share) {
            String text = "";
            // With a prepared service the text is "listening to" plus the now-playing title,
            // skipped when that title is the no_track string, followed by the URI when the current
            // item is remote. Without a prepared service it is built from the local current item,
            // and the app name is used as a last resort.
            if ((audioService != null) && (audioService.isPrepared() == true)) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) && (title.equals(getString(R.string.no_track)) == false)) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && (currentItem.isRemote() == true)) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            }
            else {
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppLabels.getLabel(this, appNameResId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
        }
        else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else {
            itemHandled = false;
        }
        if (itemHandled == false) {
            itemHandled = super.onOptionsItemSelected(item);
        }
        return itemHandled;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;

        int index = item.getItemId();
        if (index != -1) {
            result = true;
            switch (item.getGroupId()) {
                case MENU_GROUP_PLAY_TRACK:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_SHOW_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            gettingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_GROUP_RINGTONE:
                    if (showRingtoneMenu == true) {
                        // Writing system settings needs a separate grant; without it, the request
                        // is parked and the settings screen is offered first.
                        if (canWriteSettings() == true) {
                            setAudioWithPermission(RINGTONE, index);
                        }
                        else {
                            requestWriteSettingsPermission(RINGTONE, index);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (showNotificationMenu == true) {
                        if (canWriteSettings() == true) {
                            setAudioWithPermission(NOTIFICATION_SOUND, index);
                        }
                        else {
                            requestWriteSettingsPermission(NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    if (showAlarmMenu == true) {
                        if (canWriteSettings() == true) {
                            setAudioWithPermission(ALARM_SOUND, index);
                        }
                        else {
                            requestWriteSettingsPermission(ALARM_SOUND, index);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (showShareMenu == true) {
                        String text = "";
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppLabels.getLabel(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                case MENU_GROUP_CACHE_DOWNLOAD_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only downloadable, non-live items are downloaded. The bound cache
                        // service is used when connected; otherwise an intent starts the service.
                        // This cache group sets the autoplay extra to true and passes true as the
                        // third download argument, while MENU_GROUP_CACHE_DOWNLOAD passes false in
                        // both places.
                        if ((audioItem != null) && (audioItem.isDownloadable()) && (audioItem.type.isLiveStream() == false)) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCache.action.DOWNLOAD", null,
                                                                    getApplicationContext(),
                                                                    AudioCacheService.class);
                                downloadIntent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && (audioItem.isDownloadable()) && (audioItem.type.isLiveStream() == false)) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCache.action.DOWNLOAD", null,
                                                                    getApplicationContext(),
                                                                    AudioCacheService.class);
                                downloadIntent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_CANCEL_DOWNLOAD:
                    // Cancelling works only through a bound cache service; no intent path exists
                    // for it.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCache.action.DELETE", null,
                                                                    getApplicationContext(),
                                                                    AudioCacheService.class);
                                deleteIntent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_PLAY:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_CACHE_PAUSE:
                    if ((audioService != null) && (playlist != null)) {
                        // Pause and stop act only when the service is playing this playlist and
                        // the chosen row is its current track, so a long press on another row
                        // cannot stop the playing track.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_STOP:
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_RESTART:
                    // A restart rewinds the service with seekTo(0) only when the row is the
                    // service's current track. In both the current and the other case, the cached
                    // progress for that URI is reset to 0 when the cache service is bound, and the
                    // list is redrawn.
                    if ((audioService != null) && (playlist != null)) {
                        boolean matchesService = false;
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index) == true) {
                                matchesService = true;
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                            }
                        }
                        boolean refreshList = false;
                        if (matchesService == true) {
                            refreshList = true;
                            if (audioCacheService != null) {
                                String uri = playlist.getUri(index);
                                audioCacheService.setProgress(uri, 0);
                            }
                        }
                        else if (audioCacheService != null) {
                            refreshList = true;
                            String uri = playlist.getUri(index);
                            audioCacheService.setProgress(uri, 0);
                        }
                        if (refreshList == true) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    // =============================================================================================
    // AudioServiceReceiver class
    // =============================================================================================
    //

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service's playlist matches ours, so playback of
         * another list never changes this screen. STATE_CHANGED maps the state name to
         * PlaybackState and updates the seek bar, buttons, blink and title, then redraws the list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying() == true) {
                if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.STATE");
                    intent.getIntExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.PLAYER_TYPE", 0);
                    switch (PlaybackState.valueOf(state)) {
                        case Stopped: {
                            // Stopped resets the seek bar and time to zero and shows the play
                            // button. It stops the blink and forces the time visible, since the
                            // blink may have left it hidden. It blanks the title unless the title
                            // is no_track.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                                setTrackTitle("");
                            }
                        } break;
                        case Playing: {
                            // updateSeekBar also schedules progressUpdater when the service
                            // reports it is playing, so the time keeps ticking.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        } break;
                        case Preparing: {
                            // A preparing track gets its title at once and shows the pause button;
                            // the seek bar restarts at 0:00 until real positions arrive.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                        } break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                }
                else if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. Non-empty text is blanked while the
                    // service is stopped and the title already shows something other than
                    // no_track, matching the Stopped handling above.
                    if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                        nowPlaying = getString(R.string.no_track);
                    }
                    else if ((audioService != null) && (audioService.getState() == PlaybackState.Stopped)
                            && (statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                        nowPlaying = "";
                    }
                    setTrackTitle(nowPlaying);
                }
                else if (!"com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.TRACK_CHANGED".equals(action)
                        && "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // =============================================================================================
    // AudioCacheServiceReceiver class
    // =============================================================================================
    //

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // =============================================================================================
    // SetRingtoneReceiver class
    // =============================================================================================
    //

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Reports the result of SetRingtoneService. A missing type extra defaults to
         * TYPE_RINGTONE, and getTypeLabel throws for any type outside the three known ones.
         * showToast skips a null or empty error message.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                showToast(getString(R.string.ringtone_set, getTypeLabel(intent.getIntExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE))));
            }
            else if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.ERROR".equals(action)) {
                showToast(intent.getStringExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.ERROR_MESSAGE"));
            }
        }
    }

    // =============================================================================================
    // PlaylistManagerReceiver class
    // =============================================================================================
    //

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio263637.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // This is computed before playlist is replaced, so it compares the service with
                // the old local playlist. It is true when the service holds no playlist or holds
                // one matching ours, and only then is the new playlist pushed to the service again
                // below.
                boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null)
                                || (audioService.getPlaylist().matches(playlist) == true));

                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio263637_PlaylistManager.getPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // A loaded playlist is saved again right away; the expanded branch skips this
                    // because the EXPAND intent already asks the manager to save.
                    savePlaylist();
                    if (updateService == true) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (((audioService != null) && (isPlaylistPlaying() == true))) {
                        if (audioService.getState() == PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio263637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio263637.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null)
                                || (audioService.getPlaylist().matches(playlist) == true));

                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio263637_PlaylistManager.getPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (updateService == true) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            }
            else if ("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio263637.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio263637.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // PlaylistStatus.valueOf throws for an unknown name; only ERROR_EXPANDING
                    // causes an action.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // =============================================================================================
    // CacheSyncTask class
    // =============================================================================================
    //

    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Audio263637 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed;
            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result is false.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean storageAvailable = CachePreferences.isCacheEnabled();
                boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean matches = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, no item should count as current, so
                    // an empty item is used as the comparison target.
                    AudioItem currentItem = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int index = 0; (index < size) && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cached file that is no longer on disk is marked unavailable.
                                if (cacheItem.fileAvailable && !(storageAvailable && activity.cachedFileExists(uri))) {
                                    activity.audioCacheService.setFileAvailable(uri, false);
                                    changed = true;
                                }
                                CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED entry for a downloadable,
                                // non-live item is sent to the downloader.
                                if ((downloadAllowed == true) && (state == CacheState.QUEUED)) {
                                    if (item.isDownloadable() && (item.type.isLiveStream() == false)) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING))
                                        && ((matches == false) || (isCurrent == false))) {
                                    activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status is set from the service even when it has
                            // no cache entry yet: STREAMING or PLAYING while playing, and PAUSED
                            // while paused.
                            if ((matches == true) && (isCurrent == true)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no player service bound, only the file-availability check runs.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int index = 0; (index < size) && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)
                                    && activity.audioCacheService.getItem(uri).fileAvailable
                                    && !(storageAvailable && activity.cachedFileExists(uri))) {
                                activity.audioCacheService.setFileAvailable(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
            // Do nothing.
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task leaves the list alone, and an unchanged result avoids a needless
            // redraw.
            boolean changed = ((Boolean) result).booleanValue();
            if (isCancelled() == false) {
                if ((changed == true) && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // =============================================================================================
    // Methods
    // =============================================================================================
    //

    private void requestWriteSettingsPermission(final int ringtoneType, final int index) {
        // Parks the request and asks the user to open the system write-settings screen;
        // onActivityResult picks the request up again when the user returns.
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                            } break;
                            // The negative button falls through into the default case, so both
                            // clear the pending request, as does cancelling the dialog.
                            case DialogInterface.BUTTON_NEGATIVE: {
                            }
                            default: {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            } break;
                        }
                    }},
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }});
    }

    private void setAudioWithPermission(final int ringtoneType, final int index) {
        // Runs once writing settings is allowed. If storage permission is missing, it asks for it
        // with the sound type as the request code, showing a rationale dialog first when the
        // system suggests one; onRequestPermissionsResult then finishes the job. If storage
        // permission is already granted, the sound is set at once and the pending values are
        // cleared.
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The positive button leaves the pending values in place, so
                                    // the permission result can still read the track index.
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio263637.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                    }
                                    default: {
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else {
            switch (ringtoneType) {
                case RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Stores three things in the activity's own preferences: the first fully visible row, which
     * falls back to 0 when no row is fully visible; the player state name; and the current track
     * index. refreshAdapter reads the row back to restore the scroll. commit writes synchronously
     * before onPause returns.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(SAVED_LIST_INDEX, firstCompletelyVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString(SAVED_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(SAVED_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the share sentence from one item. For example, title "Song" with artist "A" and album
     * "B" gives "Song (A, B)", and a remote item adds a space and its URI. Without a title the URI
     * alone is used, and a null item gives an empty title, but the result is always wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title;
        if (item != null) {
            title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if ((hasArtist == true) || (hasAlbum == true) || (hasYear == true)) {
                    title += " (";
                    if (hasArtist == true) {
                        title += artist;
                        if (hasAlbum == true) {
                            title += ", " + album;
                        }
                        if (hasYear == true) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum == true) {
                        title += album;
                        if (hasYear == true) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear == true) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote() == true) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
            else if ((item.uri != null) && (item.uri.length() > 0)) {
                title = item.uri;
            }
            else {
                title = "";
            }
        }
        else {
            title = "";
        }
        return getString(R.string.listening_to, title);

    }

    /**
     * Maps the three RingtoneManager types to their display labels and throws
     * IllegalArgumentException for any other value.
     */
    private String getTypeLabel(int ringtoneType) {
        String result;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    private void startPlaylistLoad(long maxAge) {
        // Asks the manager to load the saved playlist file if it is no older than maxAge
        // milliseconds; PlaylistManagerReceiver adopts the result on PLAYLIST_LOADED and expands
        // instead on PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio263637.PlaylistManager.action.LOAD", null, this, Audio263637_PlaylistManager.class);
        intent.putExtra("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist() {
        // Hands the manager a fresh playlist with this screen's path and saved modes, plus the
        // resource ids to fill it from. The intent asks the manager to save after expanding, and
        // the spinner stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        Intent expandIntent = new Intent("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio263637.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                                                             Audio263637_PlaylistManager.class);

        // The playlist manager receives an empty playlist that it fills while expanding.
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.path = PLAYLIST_ID;
        builder.folderMode = PlaylistFolderMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio263637_PlaylistManager.setPlaylist(builder.build());

        expandIntent.putExtra("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio263637_track_files);
        expandIntent.putExtra("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio263637_track_titles);
        expandIntent.putExtra("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio263637_track_descriptions);
        expandIntent.putExtra("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio263637_track_types);
        expandIntent.putExtra("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio263637.PlaylistManager.action.SAVE", null, this, Audio263637_PlaylistManager.class);
        intent.putExtra("com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist reaches the manager through its static setter rather than as an extra, so
        // it must be set before the service is started.
        Audio263637_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track if it
    // plays a matching playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers have already assigned the new playlist to the playlist field, so the isSame
        // check compares the service's list with the new one. If the service holds a list that
        // neither is the same object nor matches, the method returns without touching the service.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.checkState();
                if (oldPlaylist.isSame(playlist) == false) {
                    if (oldPlaylist.matches(newPlaylist) == false) {
                        return;
                    }
                    // The service's current track keeps its place. First the old current index is
                    // tried, if it still points at the service's current item. Otherwise the new
                    // list is searched for that item, and then for its URI. For example, a service
                    // on URI X at old index 4, with X at index 2 in the new list, moves the new
                    // cursor to 2.
                    int oldIndex = oldPlaylist.getCurrentIndex();
                    if ((oldIndex == -1) || (AudioItem.areSame(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem()) == false)) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            oldIndex = newPlaylist.indexOf(currentItem);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            oldIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // Copies the service's playback state so the list can mark the current row as
                // playing or paused.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps the playlist, then scrolls back
     * to the row saved by saveListIndex. A pending refresh starts track 0 when the service is
     * stopped, or when it is paused on another playlist.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio263637));
            }
            else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int position = prefs.getInt(SAVED_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            if (refreshPending && (playlist != null) && (audioService != null)) {
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (playlistsMatch == false))) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The index is set on the playlist, but the item is taken from the adapter, so recyclerView
     * must exist and the adapter must hold this playlist. Nothing is sent until the service is
     * bound. When the service is not yet bound, the play intent itself is used to bind, and
     * otherwise the seek bar is refreshed at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes the next updateSeekBar pull the new now-playing
            // text.
            trackTitleView = null;
            if (serviceBound == false) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Reads the repeat mode from preferences, defaulting to OFF when the key is absent;
     * RepeatMode.valueOf throws for a stored name it does not know. If no preferences were
     * returned, the mode falls back to the local playlist, then the service, then OFF.
     */
    private RepeatMode getSavedRepeatMode() {
        RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            result = RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator and persists
     * the name. A toast appears only when a non-empty message is given, which the options menu
     * avoids by passing null.
     */
    private void setRepeatMode(RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Mirrors getSavedRepeatMode for shuffle, with SEQUENTIAL as both the preference default and
     * the final fallback.
     */
    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            result = ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Turning shuffle on reshuffles the local playlist each time. The service playlist gets the
     * same mode and is reshuffled only when its order differs from the local one, so a shared or
     * matching list is not shuffled twice.
     */
    private void setShuffleMode(ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == ShuffleMode.SHUFFLE) {

                // The service list is shuffled unless it has the same tracks as the playlist
                // already shuffled above.
                boolean needToShuffle = (playlist != null ? (servicePlaylist.hasSameOrder(playlist) == false) : true);
                if (needToShuffle == true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(newMode);
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, newMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so saving the instance state still
     * captures the latest title.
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

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * SHUFFLE only changes the tint to the accent color, keeping the current drawable; every other
     * mode resets the drawable and uses the inactive color.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon, ALL_TRACKS keeps the plain icon, and both end in
     * the accent color, since the last setColorFilter call is the one that stays. OFF and other
     * values use the plain icon in the inactive color.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The pause button shows only when the caller reports playing and the service is playing this
     * playlist; in every other case the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        if ((playing == true) && (isPlaylistPlaying() == true)) {
            showPause = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause == true) {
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
            if (showPause == true) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The seek bar is looked up again on each call, since onStop clears it. It is enabled only
     * while the service plays this playlist. With a prepared track, it gets the duration as
     * maximum and the current position, where -1 shows 0:00, and progressUpdater is scheduled a
     * second later if playback is running. User drags seek the service only when this playlist is
     * playing, but always update the time label.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlaylistPlaying() == true)) {
                seekBar.setEnabled(true);
                boolean hasTrack = audioService.isPrepared();
                if (hasTrack == true) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying() == true) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Re-posts itself every 1000 ms while the service reports playing, so ticks stop on their own
     * once playback stops or pauses. A missing seek bar ends the chain until updateSeekBar
     * schedules it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (Audio263637.this.seekBar != null) {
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
     * One Toast object is reused, so a new message replaces the text of one still on screen
     * instead of queueing behind it; null and empty messages are skipped.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Reports whether the service's playlist matches ours, not whether audio is actually playing;
     * the receivers, seek bar and buttons all use it as their gate.
     */
    private boolean isPlaylistPlaying() {
        boolean result = false;
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            result = playlist.matches(servicePlaylist);
        }
        return result;
    }

    /**
     * A URI counts as new when it is non-null and differs from the one that last failed to yield
     * metadata.
     */
    private boolean isNewUri(String uri) {
        return ((uri != null) && (uri.equals(lastBadUri) == false));
    }

    private boolean cachedFileExists(String uri) {
        // The file path comes from the cache service, so without a bound cache service every file
        // counts as missing.
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    private boolean canWriteSettings() {
        // Before API level 23 (M) writing system settings needs no runtime grant, so the check
        // passes; from M on, Settings.System.canWrite decides.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void setRingtone(int index, int ringtoneType) {
        // Checks, in order, that external storage is mounted, that there is a playlist and a valid
        // index, that the item is not a live stream, and that the device has telephony when the
        // type is a ringtone. A toast explains the first check that fails. When all pass,
        // SetRingtoneService receives the item, folder and type, and SetRingtoneReceiver reports
        // the outcome.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
                if (item != null) {
                    if (item.type.isLiveStream() == false) {
                        if ((hasTelephony() == true) || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else {
                            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    else {
                        Toast toast = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else {
            Toast toast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE, a device
        // without a phone radio, returns false.
        return ((telMgr == null) || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons, so each caller switches on the button value
        // it receives.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * If the menu item exists, the progress layout replaces its icon. Otherwise the request is
     * remembered and started from onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        // Restoring a null action view puts the normal refresh icon back; the deferred request is
        // dropped in either case.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    // =============================================================================================
    // Fields
    // =============================================================================================
    //

    TrackInfoTask trackInfoTask;
    /**
     * Ids for the managed dialogs passed to showDialog and removeDialog; onCreateDialog and
     * onPrepareDialog switch on them.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids. The group picks the action in onContextItemSelected, and the item id
     * of the same entry carries the track index.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_SHOW_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_DOWNLOAD_CACHE = 11;
    private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
    private static final int MENU_GROUP_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_CACHE_PLAY = 15;
    private static final int MENU_GROUP_CACHE_PAUSE = 16;
    private static final int MENU_GROUP_CACHE_STOP = 17;
    private static final int MENU_GROUP_CACHE_RESTART = 18;
    private static final int MENU_GROUP_CACHE_DELETE = 19;

    // Permission request codes for the sound types.
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION_SOUND = 2;
    private static final int ALARM_SOUND = 3;

    /**
     * Request code for the write-settings screen, kept apart from the sound-type codes 1 to 3 that
     * onRequestPermissionsResult receives.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    private View trackInfoView;
    /**
     * showTrackInfo fills these fields and onPrepareDialog reads them. They are also saved in the
     * instance state so the info dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog; onSaveInstanceState captures it, and onPrepareDialog
     * restores it through a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Non-null while a track-info lookup is pending. It is parcelled across recreation and cleared
     * when the lookup ends or the progress dialog is cancelled.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Compared by isNewUri, which skips the HTML fetch for a live stream whose URI matches this
     * value.
     */
    volatile String lastBadUri;
    /**
     * Set only when the options menu keeps the refresh item; null otherwise, which turns
     * showRefreshProgress into a deferred request.
     */
    private MenuItem refreshMenuItem;

    /**
     * Keys in the activity's own getPreferences store, written by saveListIndex and read back by
     * refreshAdapter.
     */
    private static final String SAVED_LIST_INDEX = "listIndex";
    private static final String SAVED_PLAYER_STATE = "playerState";
    private static final String SAVED_CURRENT_TRACK = "currentTrack";

    /**
     * Instance-state keys shared by onSaveInstanceState and onCreate, so both must stay in step.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD7HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * True while the track-info dialog is shown; cleared by its OK button and by cancelling it,
     * and saved across recreation.
     */
    boolean showingTrackInfo;
/**
 * Holds the display rotation captured in onCreate, or -1 when no display was available.
 */
private int rotation = -1;

}
