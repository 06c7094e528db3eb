/*
 * Shows one audio playlist as a list and drives playback through a bound AudioService, keeping the
 * seek bar, time labels, title and play/pause buttons in step with the service's broadcasts. An
 * expandable playlist is loaded or expanded by Audio260180_PlaylistManager, which reports back by
 * broadcast and hands the playlist over through a static slot; any other playlist is built from
 * resource arrays in onCreate. Each incoming playlist is passed to the service with its current
 * track carried over. Shuffle and repeat modes live in a named preferences file and are mirrored
 * onto both the activity's playlist and the service's. A per-track context menu offers track info
 * dialogs, sharing, cache downloads and setting a track as a system sound, which first passes the
 * write-settings and storage permission steps. onStart binds the service and registers the
 * receivers; onStop undoes both.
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
 * Serves as its own click listener for the control buttons and as the list adapter's
 * track-selection and context-menu callback, so taps on the controls and on the rows both arrive
 * in methods of this class.
 */
public class Audio260180 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.TrackSelectListener,
        AudioListAdapter.ContextMenuListener {
    private static boolean initialFlag = true;

    /**
     * Static, so one checker is shared by every instance; isParentReachable passes it this
     * activity and the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not yet chosen; onCreate then fills it from AppLabels.getDefaultId, and both share
     * actions pass it to AppLabels.getLabel for their fallback text.
     */
    private int themeColor = -1;
    private int toolbarColor;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Last text passed to setTrackTitle. It survives recreation through the saved state, and the
     * Stopped and now-playing handlers compare it with the no_track string to decide whether to
     * blank the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set by cacheServiceConnection when the cache service connects. While it is null, the
     * download and delete menu actions reach the cache service by intent instead, and
     * stop-download does nothing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop; the cancel also ends its loop early through isCancelled.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Sound-type code (1 ringtone, 2 notification, 3 alarm) and track index, kept while a
     * rationale dialog, a permission request or the system write-settings screen is open. -1 in
     * either means nothing is pending, and each outcome path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Root of the track info dialog, inflated in onCreateDialog and filled in onPrepareDialog;
     * onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description text, restored by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog. They live in fields rather than only in the views, so
     * onSaveInstanceState can store them and a recreated activity shows the same dialog; a null or
     * empty text hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set by the track info menu choice and cleared by
     * showTrackInfo or a cancel. When restored non-null, onCreate loads the playlist with a
     * maximum age of 0.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running fetch for the info dialog, kept so that cancelling the progress dialog or destroying
     * the activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI compared by isNewTrackInfoHtml; volatile, so a write from any thread is visible to the
     * next read.
     */
    volatile String lastTrackInfoHtml;
    /**
     * True when the track resource arrays call for expansion. It decides between loading and
     * building in onCreate and gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshList or the service connection starts track 0 and clears it again; onCreate
     * sets it to false.
     */
    private boolean pendingRefresh;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configChanging;
    /**
     * One toast reused by showToast, so each new message replaces the text of the same toast.
     */
    private Toast toast = null;
    /**
     * Tint for active controls and labels; applyThemeColors replaces the initial value.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off, derived from activeColor
     * in applyThemeColors.
     */
    private int inactiveColor = -536870913;

    /**
     * This screen's playlist. onServiceConnected may swap in the service's own instance when the
     * two match, after which both sides change the same object.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheStore pendingOperation;

    /**
     * View references are looked up lazily on first use; onStop nulls seekBar and trackTitleView
     * so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set only by onCreateOptionsMenu when the refresh action is kept; the refresh spinner is
     * shown as its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu shows
     * the spinner when it finds this set.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it from the expandable check
     * or restores it from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; it makes onCreate load the playlist
     * with a maximum age of 0 and lets onPrepareDialog fill the dialog.
     */
    boolean showingTrackInfo;

    /**
     * Guard against binding twice: serviceBindRequested is set before bindService and serviceBound
     * once connected. onStop unbinds when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Switches for the per-track context menu entries; onCreateTrackContextMenu and
     * onContextItemSelected both check them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item is pinned to the action bar; otherwise onCreateOptionsMenu removes
     * it.
     */
    private boolean shareOnActionBar = true;

    /**
     * Phase of the blinking time label, flipped on each blink tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the main
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read in onCreate.
     */
    private int displayRotation = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio260180_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Reflects the audio service's broadcasts in the controls, but only while the service is
     * playing this screen's playlist; broadcasts about another playlist are dropped so they do not
     * overwrite this screen's title or seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.STATE");
                    intent.getIntExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.PLAYER_TYPE", 0);

                    // A missing state extra or a name that is not a PlaybackState constant makes
                    // valueOf throw, so the sender must put a constant name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {
                        // A new track is starting: the title comes from the service, the pause
                        // button shows, and seek bar and time restart at zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            // The blink may have left the label invisible mid-cycle, so stopping
                            // it is followed by forcing the label visible.
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;

                        // A paused player is marked by a blinking time label, and the play button
                        // reappears.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }

                            break;

                        case Stopped:
                            // seekBar is null until updateSeekBar has run or after onStop, so it
                            // is looked up again before being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is blanked unless it already holds the no_track text,
                            // which is left showing.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;

                    }

                    // Rows redraw after each state change so every row's play state matches the
                    // service; recyclerView must already be set by onCreate.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.POSITION_CHANGED".equals(action)) {
                    // Ignored while no seek bar has been found.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.NOW_PLAYING_TEXT");

                    // An empty or missing text becomes the no_track message. A real title becomes
                    // an empty string when the service is stopped and the title is not already
                    // no_track, so a stopped player shows no stale title.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }

                    setTrackTitle(nowPlayingText);
                } else if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.ERROR".equals(action)) {
                    // Only a non-null message replaces the title.
                    String errorMessage = intent.getStringExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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

    /**
     * Turns results from SetRingtoneService into a toast. A missing type extra falls back to
     * TYPE_RINGTONE, and a type other than the three sound types makes getSoundTypeName throw.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                showToast(getString(R.string.ringtone_set, getSoundTypeName(intent.getIntExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE))));
            } else if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.ERROR".equals(action)) {
                showToast(intent.getStringExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.ERROR_MESSAGE"));
            }
        }
    }

    /**
     * Applies playlists produced by Audio260180_PlaylistManager. The manager hands the playlist
     * over through its static getPlaylist, while the broadcast only tells which step finished.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260180.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because it compares the service's playlist
                // with the old one; it is also true when the service has no playlist at all.
                boolean wasPlayingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                // Modes come from preferences rather than from the loaded data, so the user's
                // stored choice wins over whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio260180_PlaylistManager.getPlaylist();

                // A null playlist from the manager leaves everything as it was.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service gets the new list first, with its current track carried over,
                    // and then the list view is rebuilt from it.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // Writes the list, now carrying the stored modes, back through the manager's
                    // SAVE action.
                    savePlaylist();

                    // When the service was on the old list or had none, it now plays from this
                    // instance with startPosition reset to 0.
                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // If the service is paused on this playlist, the time label resumes blinking.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260180.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlayingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio260180_PlaylistManager.getPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when the manager returned no playlist, so the spinner does not stay
                // up.
                hideRefreshProgress();
            } else if ("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260180.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is handled: it ends the spinner that expandPlaylist
                // started. Other statuses are ignored, and a name that is not a PlaylistStatus
                // constant makes valueOf throw.
                String statusName = intent.getStringExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();

                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings the cache records of the playlist's items in line with the files
     * on disk and with what the audio service is doing, returning Boolean.TRUE when any record
     * changed. The audio field has no constructor and doInBackground reads it without a null
     * check, so it must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio260180 audio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;

            if (audio.playlist != null && audio.audioCacheService != null) {
                // Both settings are read once per pass, so a change during the pass takes effect
                // on the next one.
                boolean cachingAnything = CachePreferences.isCacheEnabled();
                boolean cachingAhead = CachePreferences.isAutoDownloadEnabled();
                int count;

                if (audio.audioService != null) {
                    // playingItem is the empty item unless the service plays this playlist, so no
                    // row counts as the current track while another playlist is playing.
                    boolean matched = audio.playlist.matches(audio.audioService.getPlaylist());
                    AudioItem playingItem = (matched ? audio.audioService.getCurrentItem() : AudioItem.empty());

                    count = audio.playlist.size();

                    // The loop checks isCancelled on each step, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isTrack = item.isSameAs(playingItem);

                            // Only items the cache already knows are reconciled; others are
                            // skipped.
                            if (audio.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(uri);

                                // A record that says its file is there is checked against the
                                // disk. It is marked unavailable when caching is off, the URI is
                                // null or empty, or the file is gone; with caching off, every such
                                // record in the list flips to unavailable in one pass.
                                if (cacheItem.fileAvailable) {
                                    boolean isCached = cachingAnything && audio.audioCacheService != null && uri != null && uri.length() > 0
                                            && new File(audio.audioCacheService.getFilePath(uri)).exists();

                                    if (!isCached) {
                                        audio.audioCacheService.setFileAvailable(uri, false);
                                        result = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto-download on, queued items that can be downloaded and
                                // are not live streams start downloading with the same flags the
                                // plain Download menu action uses.
                                if (cachingAhead && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audio.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!matched || !isTrack) {
                                        audio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // record as it is.
                            if (matched && isTrack) {
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        audio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (audio.audioService.isPaused()) {
                                    audio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    count = audio.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (audio.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(uri);

                                if (cacheItem.fileAvailable) {
                                    boolean isCached = cachingAnything && audio.audioCacheService != null && uri != null && uri.length() > 0
                                            && new File(audio.audioCacheService.getFilePath(uri)).exists();

                                    if (!isCached) {
                                        audio.audioCacheService.setFileAvailable(uri, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after the pass. The list redraws only when the pass changed
         * something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled()) {
                if (changed && audio.recyclerView != null) {
                    RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Builds the share text for one item: title, then artist, album and year in parentheses, then
     * the URI for remote items, wrapped in the listening_to string. Example: title "Song", artist
     * "A", no album, year "1999" on a local file gives "Song (A, 1999)". With no title the URI
     * alone is used, and a null item gives an empty name inside the wrapper.
     */
    private String formatTrackLabel(AudioItem item) {
        String name = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                name = item.title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Comma separators go only between parts that are present; album "B" and year
                // "2001" alone give " (B, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    name += " (";

                    if (hasArtist) {
                        name += artist;

                        if (hasAlbum) {
                            name += ", " + album;
                        }

                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasAlbum) {
                        name += album;

                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasYear) {
                        name += year;
                    }

                    name += ")";
                }

                // Remote items get their URI appended after a space.
                if (item.isRemote()) {
                    if (name.length() > 0) {
                        name += " ";
                    }

                    name += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                name = item.uri;
            }
        }

        return getString(R.string.listening_to, name);
    }

    /**
     * Stores the request, then makes sure the storage write permission is granted before setting a
     * system sound; requestCode 1, 2 and 3 stand for ringtone, notification and alarm. With the
     * permission already granted it applies the sound at once and clears the pending pair;
     * otherwise the result arrives in onRequestPermissionsResult, which reads the stored track
     * index.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user confirms first: OK
            // requests the permission under the stored code, while Cancel or backing out clears
            // the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio260180.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);

                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;

                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;

                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale needed: the system request is made directly and the pending pair
                // stays set for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Codes other than 1 to 3 set nothing but still clear the pending pair below.
            switch (requestCode) {
                case 1:
                    setAsSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);

                    break;

                case 2:
                    setAsSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);

                    break;

                case 3:
                    setAsSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);

                    break;

            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio260180_PlaylistManager to load the saved playlist file if it is younger than
     * maxAge milliseconds. The outcome returns to PlaylistManagerReceiver, where
     * PLAYLIST_NOT_LOADED leads to expandPlaylist. Callers pass 0, or 86400000, which is 24 hours.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent loadIntent
                = new Intent("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260180.PlaylistManager.action.LOAD",
                null, this, Audio260180_PlaylistManager.class);

        loadIntent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME",
                "Audio260180_playlist.json");
        loadIntent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Fills the track info fields from the item and optional stream metadata, then shows the info
     * dialog. The fetch fields are cleared at once, and the dialog work is posted to the handler
     * so it runs on the main thread whichever thread delivers the result.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    String lineSeparator = System.getProperty("line.separator");

                    // No metadata, or the shared empty instance, means title only; the stream
                    // status text is empty so onPrepareDialog hides that section.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A stream song title goes below the item title after a blank line.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator
                                    + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Local to this runnable; it does not change the statusText field.
                        String statusText = (metadata.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline));

                        // The status block has one line each for online state, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = statusText + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Artist, album and year are blanked so their sections are hidden, and the
                    // description scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // onPrepareDialog copies the fields into the dialog's views.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewTrackInfoHtml(item.uri);
                }
            });
        }
    }

    // Hands the reloaded playlist to the service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();

            // A service with no playlist skips the index transfer and simply receives the new one
            // below.
            if (playingPlaylist != null) {
                Playlist.checkState();

                // Unless the service already holds the activity's list, the new list is accepted
                // only when it matches the service's; a non-matching list makes the method return
                // and the service keeps its own.
                if (!playingPlaylist.isSame(playlist)) {
                    if (!playingPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's current position is carried into the new list. If the service
                    // list's index is unset or no longer points at the item being played, that
                    // item is looked up in the new list, first as the same item, then by URI.
                    // Example: the played item sat at index 4 and sits at index 2 after a reload,
                    // so indexOf returns 2.
                    int trackIndex = playingPlaylist.getCurrentIndex();

                    if (trackIndex == -1
                            || !AudioItem.areSame(playingPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();

                        if (playingItem != null) {
                            trackIndex = newPlaylist.indexOf(playingItem);

                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1 (item not found) leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The new list takes the service's playback state so its rows draw the right
                // state.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached unless the match check returned early; startPosition is reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's, then updates the
     * indicator and stores the mode. The message is shown only when it is not empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            // Turning shuffle on reshuffles the activity's list; turning it off only changes the
            // mode.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);

        if (serviceList != null) {
            serviceList.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when there is no activity list or its
                // order differs from the activity's, so two lists in the same order keep the one
                // shuffle made above.
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs =
                getSharedPreferences(
                        "com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioActivity",
                        Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored by constant name in the preferences file that loadShuffleMode reads;
                // commit writes before returning.
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only retints the current icon in the active color; SEQUENTIAL and any other mode
     * restore the shuffle icon tinted inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);

                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);

                    break;

                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);

                    break;
            }
        }
    }

    /**
     * Same shape as setShuffleMode: the mode goes to the service and to the activity's list, then
     * the indicator and preferences are updated. Options-menu callers pass null, so no toast
     * appears.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs =
                getSharedPreferences(
                        "com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioActivity",
                        Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the active
     * tint, and ALL_TRACKS the repeat icon in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);

                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);

                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);

                    break;

                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);

                    break;
            }
        }
    }

    /**
     * One click listener serves both buttons, telling them apart by the which argument; the cancel
     * listener covers the back key and touches outside.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when isPlaying is true and the service
     * plays this playlist, so playback started from another playlist leaves play showing here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI other than the last one fetched. A null URI gives false, which sends
     * a live stream to the empty-metadata path in onPrepareDialog.
     */
    private boolean isNewTrackInfoHtml(String uri) {
        return uri != null && !uri.equals(lastTrackInfoHtml);
    }

    /**
     * For devices where writing system settings needs the user's approval: explains, then opens
     * the system screen for this package. The pending pair must stay set across that screen,
     * because onActivityResult replays requestRingtonePermission from it once writing is allowed.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(Uri.parse(
                                        "package:" + getPackageName()));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;

                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;

                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Chooses the control colors and tints the player controls. -1 means no toolbar color:
     * activeColor becomes the toolbar theme's text color, or stays unchanged if the theme
     * attribute is missing. inactiveColor starts equal to activeColor and is dimmed from the theme
     * when one is found. Play, pause, prev, next and the time labels take the active color;
     * shuffle and repeat start inactive until their update methods run.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);

            if (theme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, theme));
            }
        } else {
            this.activeColor = toolbarColor;
        }

        inactiveColor = this.activeColor;

        int theme = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);

        if (theme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, theme), activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);

        if (playView != null) {
            playView.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);

        if (pauseView != null) {
            pauseView.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);

        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);

        if (prevView != null) {
            prevView.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);

        if (nextView != null) {
            nextView.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid track index, not a
     * live stream, and a phone radio when the target is the ringtone; each failure shows its own
     * long toast. Passing all starts SetRingtoneService with the item, the playlist folder and the
     * type. Example: a device without telephony asking for a notification sound passes, but asking
     * for a ringtone gets the unable_to_set_ringtone_on_wifi toast.
     */
    private void setAsSystemSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item =
                        (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex)
                                : null);

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent =
                                new Intent(this,
                                        SetRingtoneService.class);

                        intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the label up lazily and skips the text when the layout has none; setCurrentTimeText
     * does the same for the current time.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes index current in this playlist and asks the service to play it. The track is read back
     * from the adapter at the same index, and nothing is sent when the adapter has no item there
     * or no service is known. The adapter must be an AudioListAdapter for the cast.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem currentTrack = (adapter != null ? (AudioItem) adapter.getItem(index) : null);

        if (currentTrack != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                // Start position and auto-play are reset before the play intent carries the chosen
                // index.
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());

                intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.TRACK_INDEX", index);

                startService(intent);

                // Clearing the title view makes the next updateSeekBar fetch the now-playing text
                // again.
                trackTitleView = null;

                // When not yet bound, binding with the play intent leads to onServiceConnected,
                // which updates the seek bar; when bound, it is updated now.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Builds the lower-case event name "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException out of the calling toast or receiver.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText is set even when the view is missing, so saved state and the stop checks still
     * see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A playlist
     * carrying path, folder mode, stored modes and this class name is handed over through the
     * manager's static setter before the intent starts; the intent carries the resource ids, the
     * file name and a request to save afterwards. The spinner stays up until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status reaches PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent startIntent =
                new Intent(
                        "com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260180.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(),
                        Audio260180_PlaylistManager.class);

        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);

        builder.path = "Audio260180/playlist_741347_647135_260180";
        builder.folderMode = Playlist.PlaylistFolderMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio260180_PlaylistManager.setPlaylist(builder.build());

        startIntent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio260180_track_files);
        startIntent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio260180_track_titles);
        startIntent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio260180_track_descriptions);
        startIntent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio260180_track_types);
        startIntent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME",
                "Audio260180_playlist.json");
        startIntent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIntent);
        showRefreshProgress();
    }

    /**
     * Shows playlist in the list: the adapter is created once and later only given the new
     * playlist. The scroll position from savePlaybackState comes from the activity's own
     * preferences, which are separate from the named file holding the modes.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new AudioListAdapter(this,
                                this, this, playlist,
                                R.layout.audio_list_row_audio260180));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs =
                    getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                int listIndex = prefs.getInt(
                        "listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh starts track 0 when the service is stopped, or paused on another
            // playlist. The flag is cleared whether or not playback started, so it acts once.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean playingThisPlaylist
                        = playlist.matches(audioService.getPlaylist());

                if ((audioService.isStopped())
                        || (audioService.isPaused()
                        && !playingThisPlaylist)) {
                    playTrack(0);
                }

                pendingRefresh = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode, OFF when nothing is stored; a stored name that is not a
     * RepeatMode constant makes valueOf throw. The playlist and service fallbacks apply only when
     * no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs =
                getSharedPreferences(
                        "com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioActivity",
                        Context.MODE_PRIVATE);

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(
                            PREF_REPEAT_MODE,
                            Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same as loadRepeatMode for the shuffle mode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs =
                getSharedPreferences(
                        "com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioActivity",
                        Context.MODE_PRIVATE);

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(
                            PREF_PLAYLIST_MODE,
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the first fully visible row, the playlist's player state and its current index into
     * the activity's preferences, where refreshList reads listIndex back. Runs on each onPause and
     * before a refresh, and does nothing before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();

            // When no row is fully visible, 0 is stored and the restore scrolls to the top.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs =
                    getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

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
     * True when the service is known, a playlist exists and the two playlists match; the
     * receivers, seek bar and buttons gate their updates on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API level 23 there is no user-granted write-settings permission, so the answer is
     * true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true);
    }

    /**
     * False only when the phone type is PHONE_TYPE_NONE; without a TelephonyManager it answers
     * true. It hides the ringtone menu entry and refuses ringtones in setAsSystemSound.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null) {
            return (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return true;
    }

    /**
     * Replaces the refresh icon with the progress layout; before the menu exists it only records
     * the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request too, so a menu created later does not show a stale spinner.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Always looks the seek bar up again, then syncs it with the service; it stays disabled unless
     * the service plays this playlist. For a prepared track it sets the maximum to the duration,
     * shows position and duration (0:00 for -1) and schedules progressUpdater one second later
     * while playing; an unprepared track shows zero progress.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // A title view cleared by playTrack or onStop triggers a fresh now-playing
                    // title here.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. Only user drags seek, and only while the
                // service plays this playlist; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlayingThisPlaylist()) {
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
                        }
                );

                updatePlayPauseButtons(
                        audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent starts, so the
     * manager has it when writing the named file.
     */
    private void savePlaylist() {
        Intent saveIntent =
                new Intent(
                        "com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260180.PlaylistManager.action.SAVE",
                        null, this, Audio260180_PlaylistManager.class);

        saveIntent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME",
                "Audio260180_playlist.json");
        Audio260180_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Connection used by the bindService calls in onStart and playTrack; the service instance is
     * taken from the ServiceBinder's serviceRef.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // An empty or missing service playlist gets this screen's list with auto-play off. If
            // the service already plays a matching playlist, the activity adopts the service's
            // instance and the adapter shows it, so both change the same object.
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

                        AudioListAdapter adapter =
                                (AudioListAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A refresh that was waiting for the service starts track 0 now.
                if (pendingRefresh == true) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Takes the cache service from the binder and asks it for this screen's cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.requestCache("Audio260180_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Disconnect clears the flag and any pending operation; audioCacheService keeps its
            // reference.
            cacheServiceBound = false;
            pendingOperation = null;
        }
    };

    /**
     * Each tick shows or hides the current time label in turn. It is started while paused and
     * stopped on Preparing, Playing and Stopped, which then force the label visible.
     */
    private BlinkTimer blinkTimer
            = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Refreshes the position every 1000 ms while playing and stops rescheduling itself once the
     * service is no longer playing; updateSeekBar starts it again. A -1 position shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();

                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Row taps: a negative index is ignored, otherwise that track plays.
     */
    @Override
    public void onTrackSelected(int index) {
        if (index >= 0) {
            playTrack(index);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses the track index as its item id and the action as its group, which
     * onContextItemSelected decodes. An invalid index adds nothing; a null item gets the generic
     * title and no track info entry. The ringtone entry needs telephony as well as its switch.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, index, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Class names of the possible parent screens come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with this activity and the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write-settings screen. If writing is now allowed and a request is
     * pending, the flow continues to the storage permission step; if not, the pending pair is
     * dropped. Other request codes only reach super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1
                        && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the service this playlist and starts it at the
     * playlist's current index (0 without a playlist). Prev and next go to the service while it
     * plays this playlist; otherwise they only move this playlist's current index and redraw, so
     * the next play starts from the new row.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);

                    intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this,
                            audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this,
                            audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SHUFFLE and SEQUENTIAL according to the stored mode, not
                // the indicator's look.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode mode = loadRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));

                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));

                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));

                        break;
                }
            }
        }
    }

    /**
     * The item id is the track index and the group picks the action, as set up in
     * onCreateTrackContextMenu. Handled groups return true even when a check stops the action; an
     * unknown group or an id of -1 goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = false;
        int trackIndex = menuItem.getItemId();

        if (trackIndex != -1) {
            int group = menuItem.getGroupId();

            switch (group) {
                case MENU_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // Write-settings approval is checked first; the storage permission step
                        // runs only once writing is allowed, under the same code.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }

                    break;

                case MENU_GROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }

                    break;

                case MENU_GROUP_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }

                    break;

                case MENU_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        // Shares the formatted label as plain text, falling back to the app label
                        // for themeColor when the label is empty. A missing playlist or item shows
                        // an error toast and starts nothing.
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);

                            if (item != null) {
                                String message = formatTrackLabel(item);

                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            AppLabels.getLabel(this, themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;

                // Only records the item and shows the progress dialog; onPrepareDialog starts the
                // fetch for it.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);

                        if (item != null) {

                            gettingTrackInfo = item;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }

                    break;

                case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);

                        if (item != null) {
                            // Downloads apply only to downloadable items that are not live
                            // streams. With the bound cache service the call is made directly;
                            // without it an intent with the URI and AUTOPLAY true starts the cache
                            // service.
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, true);
                                } else {
                                    Intent downloadIntent
                                            = new Intent("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);

                                    downloadIntent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.AUTOPLAY", true);
                                    startService(downloadIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }

                    break;
                }

                // Same as download-and-play with AUTOPLAY false.
                case MENU_GROUP_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);

                        if (item != null) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, false);
                                } else {
                                    Intent downloadIntent =
                                            new Intent("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(),
                                                    AudioCacheService.class);

                                    downloadIntent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }

                    break;
                }

                // Cancelling needs the bound cache service; without it nothing happens.
                case MENU_GROUP_STOP_DOWNLOAD: {
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem item = playlist.getItem(trackIndex);

                            if (item != null) {
                                audioCacheService.cancelDownload(item.uri);
                            }
                        }
                    }

                    break;
                }

                // Deletes the item's cached copy, directly or by intent.
                case MENU_GROUP_DELETE_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);

                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item.uri);
                            } else {
                                Intent deleteIntent =
                                        new Intent("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCache.action.DELETE",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);

                                deleteIntent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                        }
                    }

                    break;
                }

                case MENU_GROUP_PLAY:
                    playTrack(trackIndex);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    break;

                // Group 15 is handled the same way as MENU_GROUP_PLAY.
                case 15:
                    playTrack(trackIndex);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    break;

                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track; other rows are ignored.
                case MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean playingThisPlaylist
                                = playlist.matches(audioService.getPlaylist());
                        boolean isCurrentTrack
                                = playingThisPlaylist && playlist.isCurrentIndex(trackIndex);

                        if (playingThisPlaylist && isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(
                                    new Intent(audioService.getPauseAction(),
                                            null, this, audioService.getClass()));
                        }
                    }

                    break;

                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean playingThisPlaylist =
                                playlist.matches(audioService.getPlaylist());
                        boolean isCurrentTrack =
                                playingThisPlaylist && playlist.isCurrentIndex(trackIndex);

                        if (playingThisPlaylist && isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(
                                    new Intent(audioService.getStopAction(),
                                            null, this, audioService.getClass()));
                        }
                    }

                    break;

                // For the current track it seeks to 0 and clears the cached progress; for other
                // rows only the cached progress is cleared, which needs the cache service. The
                // list redraws when either happened.
                case MENU_GROUP_RESET:
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        boolean playingThisPlaylist
                                = playlist.matches(audioService.getPlaylist());
                        boolean isCurrentTrack
                                = playingThisPlaylist && playlist.isCurrentIndex(trackIndex);

                        if (playingThisPlaylist && isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }

                            reset = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                                reset = true;
                            }
                        }

                        if (reset) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }

            result = true;
        } else {
            result = super.onContextItemSelected(menuItem);
        }

        return result;
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, the list is
     * set up before any playlist is shown, and saved state is restored before the playlist source
     * is chosen, because showingTrackInfo and gettingInfo decide the load age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio260180_activity_title);

        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);

        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's own root id in place.
            controls.setInflatedId(View.NO_ID);

            View inflated = controls.inflate();

            if (inflated == null) {
                controls.setVisibility(View.GONE);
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

        // The layout must contain the recycler; the result is used without a null check here and
        // in other methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppLabels.getDefaultId(this);
        }

        boolean gettingInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastTrackInfoHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            gettingTrackInfo = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);

            if (gettingTrackInfo != null) {
                gettingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                    savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        pendingRefresh = false;

        // When the manager is idle, an expandable playlist is loaded, with a maximum age of 0 if a
        // track info dialog was open or being fetched and 24 hours otherwise; a plain playlist is
        // built from the resource arrays at once.
        if (!Audio260180_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio260180_track_types,
                    R.array.Audio260180_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAge = (showingTrackInfo || gettingInfo)
                        ? 0
                        : 86400000L;

                loadPlaylistIfStale(maxAge);
            } else {
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);

                builder.path = "Audio260180/playlist_741347_647135_260180";
                builder = builder.fromResources(this,
                        R.array.Audio260180_track_files,
                        R.array.Audio260180_track_titles,
                        R.array.Audio260180_track_descriptions,
                        R.array.Audio260180_track_types);
                builder.folderMode = Playlist.PlaylistFolderMode.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio260180_track_types,
                        R.array.Audio260180_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio260180_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects theme-derived colors until onToolbarSwatchReady supplies a toolbar color.
        applyThemeColors(-1);
    }

    /**
     * Creates the two track info dialogs on first use. Cancelling the progress dialog stops the
     * running fetch; the info dialog's view is kept in trackInfoView so onPrepareDialog can fill
     * it each time, and OK or cancel marks it as no longer shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog
                        = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });

                dialog = progressDialog;

                break;

            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, 
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog,
                                                              int which) {
                                        showingTrackInfo = false;
                                    }
                                }).setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }).create();

                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Keeps the share item in the action bar when shareOnActionBar is set, otherwise removes it.
     * The refresh item stays only when needRefreshAction is set, and a spinner requested before
     * the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOnActionBar) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareMenuItem.setIcon(
                            R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady == true) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running track info fetch and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;
        audioService = null;
    }

    /**
     * The refresh item stores the scroll state before expanding; the repeat items act only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                result = true;

                break;
            }

            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                result = true;

                break;
            }

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }

                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }

                break;

            // Prefers the service's now-playing text when it has a prepared track, adding the URI
            // for remote items; next the playlist's current item through formatTrackLabel; last
            // the app label. Example: a prepared remote stream titled "X" gives the listening_to
            // text for "X", a space and the URI.
            case R.id.share: {
                Intent intent;
                String message = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(
                            getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem playingItem = audioService.getCurrentItem();

                    if (playingItem != null && playingItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += playingItem.uri;
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();

                    if (index != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();

                        message = formatTrackLabel(currentItem);
                    }
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppLabels.getLabel(this, themeColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                result = true;

                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }

                result = true;

                break;

        }

        return (result || super.onOptionsItemSelected(item));
    }

    /**
     * Each pause stores the list position and playback state.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();

        configChanging = false;
    }

    /**
     * Runs each time a dialog is shown. For the info dialog it fills each section from the fields,
     * hiding heading, rule and text of any empty section; for the progress dialog it starts the
     * fetch for gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = null;
                View header = null;
                View line = null;

                text = (TextView) trackInfoView.findViewById(
                        R.id.title_text);

                if (text != null) {
                    // An empty title shows the track_has_no_title text rather than hiding the
                    // section.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                header = trackInfoView.findViewById(
                        R.id.artist_heading);

                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(
                        R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(
                                trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollview =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollview != null) {
                            // The scroll is posted so it runs after layout has given the text its
                            // height.
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            final AudioItem item = gettingTrackInfo;

            if (item != null) {
                // Live streams fetch page metadata only for a URI other than the last one; a
                // repeated or null URI shows the dialog with no stream metadata.
                if (item.type.isLiveStream()) {
                    final String uri = item.uri;

                    if (isNewTrackInfoHtml(uri)) {
                        gettingTrackInfo = item;

                        trackInfoTask
                                = new HtmlFetchTask(new Audio260180$16(this, item));

                        trackInfoTask.execute(new String[] {uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    gettingTrackInfo = item;

                    // When the tags can't be read, artist, album and year are left empty. The
                    // description comes from the playlist item.
                    TrackInfoListener listener = new Audio260180$17(this, item);

                    // Asset tracks are opened through the asset manager, with the playlist folder
                    // prefixed when set, so folder "Audio" and URI "a.mp3" give "Audio/a.mp3".
                    // Other tracks are read by FileInfoTask from their URI.
                    if (item.isAsset()) {
                        trackInfoTask
                                = new AssetFetchTask(listener);

                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(uri);

                            trackInfoTask.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            if (handler != null) {
                                handler.post(new Audio260180$18(this, item));
                            }
                        }
                    } else {
                        trackInfoTask
                                = new FileInfoTask(listener);

                        trackInfoTask.execute(new String[] {item.uri});
                    }
                }
            } else {
                // Nothing was selected when the dialog came up: the dialog is closed and an
                // error toast is shown.
                if (handler != null) {
                    handler.post(new Audio260180$19(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; a repeat mode outside the three checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                boolean shuffled =
                        (loadShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL);

                menuItem = subMenu.findItem(
                        (shuffled ? R.id.shuffle_mode_on
                                : R.id.shuffle_mode_off));

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int id;

                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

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

                menuItem = subMenu.findItem(id);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 set the matching sound for pendingTrackIndex when the first result is
     * granted; a denial or empty result does nothing. The pending pair is cleared for every code,
     * and other codes also go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists act here: ads refresh, an EXPANDED status leads to a new expansion
     * and a SAVED status to a load if the file is older than 24 hours; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio260180_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog at save time, and only while it is showing;
     * the other values mirror what onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, gettingTrackInfo);
        }

        outState.putString(STATE_LAST_BAD7_HTML, lastTrackInfoHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollview =
                    trackInfoView.findViewById(R.id.scrollview);

            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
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
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service once and registers the three receivers, each only if not already
     * registered; onStop undoes all of it. updateSeekBar then shows the current position, or a
     * disabled bar until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested is set before binding, so a second onStart before the connection
        // arrives does not bind again.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.audio.action.START", null,
                    this, AudioService.class);

            intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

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
            IntentFilter filter = new IntentFilter("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260180.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260180.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260180.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.Audio260180.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache pass,
     * unbinds and unregisters, then drops cached views so they are found again after the next
     * onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio260180_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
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

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * titleColor, when not -1, is stored and painted on the control bar background; toolbarColor
     * goes on to applyThemeColors, where -1 again means theme-derived colors.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int toolbarColor) {
        if (titleColor != -1) {
            this.toolbarColor = titleColor;
            LinearLayout musicLayout =
                    (LinearLayout) findViewById(R.id.music_controls);

            if (musicLayout != null) {
                musicLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the audio_main layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Keys of the instance state bundle written in onSaveInstanceState and read in onCreate.
     */
    static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    static final String STATE_START_PROGRESS_WHEN_ACTION_READY =
            "StartProgressWhenActionReady";
    static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Keys in the named preferences file holding the shuffle and repeat modes as constant names.
     */
    static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Ids used with showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Request code for the write-settings screen, distinct from the permission codes 1 to 3.
     */
    static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Context menu groups; within each, the item id carries the track index.
     */
    static final int MENU_GROUP_PLAY = 14;
    static final int MENU_GROUP_PAUSE = 16;
    static final int MENU_GROUP_STOP = 17;
    static final int MENU_GROUP_RESET = 18;

    static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    static final int MENU_GROUP_DOWNLOAD = 12;
    static final int MENU_GROUP_STOP_DOWNLOAD = 13;
    static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * The ringtone, notification and alarm groups share the values 1, 2 and 3 with the request
     * codes passed to requestRingtonePermission.
     */
    static final int MENU_GROUP_RINGTONE = 1;
    static final int MENU_GROUP_NOTIFICATION = 2;
    static final int MENU_GROUP_ALARM = 3;
    static final int MENU_GROUP_SHARE = 4;
    static final int MENU_GROUP_TRACK_INFO = 6;
}
