/*
 * Plays one list of audio tracks through a bound AudioService and shows it as a scrolling list
 * with transport buttons, shuffle and repeat indicators and a seek bar. The list is built at once
 * from four resource arrays, or, when it is expandable, it is requested from
 * Audio260185_PlaylistManager. That service's broadcasts make PlaylistManagerReceiver take the
 * result from a static slot and sync it with the audio service. onStart binds the service and
 * registers the receivers, and onStop saves, unbinds and unregisters. Shuffle and repeat modes
 * persist in shared preferences, and context-menu actions set a track as a system sound, share it
 * or show fetched track info.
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
 * Acts as the click listener for its own control buttons and as both callbacks of
 * AudioListAdapter, so taps on rows and long-press menus for rows come back here with the row
 * position.
 */
public class Audio260185 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackSelectListener, AudioListAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    private static boolean firstRun = true;
    /**
     * These three receivers are null while unregistered; onStart creates and registers each one
     * only if its field is null, and onStop unregisters and nulls it, so a start after a stop
     * registers fresh instances.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Inflated only when dialog 2 is first created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position, both only while showingTrackInfo is true.
     */
    private View trackInfoView;
    /**
     * The trackInfo strings are the text of the track-info dialog; showTrackInfo writes them,
     * onPrepareDialog shows each non-empty one, and they are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while the item's info is being fetched for dialog 3; it is saved in the bundle, and
     * a non-null value after restore counts as showing track info in onCreate.
     */
    AudioItem gettingTrackItem;
    /**
     * Vertical scroll of the track-info dialog, captured in onSaveInstanceState and reapplied by a
     * posted scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for a new item.
     */
    int trackInfoScrollY;
    /**
     * The running metadata fetch; cancelled with interruption when the progress dialog is
     * cancelled and in onDestroy, and nulled by showTrackInfo once a result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared against a track uri by hasNewHtml, saved and restored under its bundle key;
     * volatile so a write from one thread is seen by reads on another.
     */
    volatile String lastHtml;
    /**
     * True from showTrackInfo until the dialog's OK or cancel; when restored as true, onCreate
     * loads the playlist with a max age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * Decides whether onStop saves the playlist and onRestart reloads or re-expands it; computed
     * in onCreate unless the manager is busy and a saved value exists.
     */
    private boolean playlistExpandable;
    /**
     * Mirrors whatever setTrackTitleText last shown, so the title survives recreation and the
     * receivers can tell an error or track title from the no_track text.
     */
    private String statusText;
    /**
     * When true, the next refreshList or service connection with a playlist starts track 0 and
     * then clears it; onCreate starts it at false.
     */
    private boolean refreshPending;
    /**
     * Created on first use and reused, so each new message replaces the text of one Toast instead
     * of stacking new ones.
     */
    private Toast toast = null;
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Set when the activity hands out its non-configuration instance and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * serviceBound is set only in onServiceConnected; serviceBindRequested is set before
     * bindService, so the pair stops onStart from binding twice while a bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * The view fields below are looked up lazily and cached; onStop and playTrackAt null titleView
     * and seekBar so the next use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Both colours are replaced by applyThemeColors from the toolbar theme or swatch; the
     * indicator methods use activeColor for an enabled mode and inactiveColor otherwise.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * The refresh menu item, held only while needRefreshAction keeps it in the menu;
     * startProgressWhenReady records a spinner request that arrived before the menu existed.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set in onCreate when the playlist is expandable
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Cancelled with interruption in onStop so its loop stops between items.
     */
    private CacheSyncTask cacheTask;
    /**
     * Both are set through cacheConnection; onServiceDisconnected clears cacheBound and loader but
     * leaves cacheService as it was.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheStore loader;
    /**
     * These flags gate which context-menu entries are added and acted on, and whether share
     * appears as a toolbar action.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity; showTrackInfo relies on it to move fetch results onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Flipped on each blink tick; the value before the flip decides whether the time text is shown
     * or hidden.
     */
    private boolean blinkVisible = false;
    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // currentTimeView is only looked up by setCurrentTimeText, so a tick before that call
            // does nothing and leaves blinkVisible unchanged.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after applying means that, starting from false, the ticks go hidden,
                // shown, hidden, and so on.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * -1 means no label has been chosen yet; onCreate then takes AppLabels.getDefaultId, and the
     * share actions use it as the fallback text.
     */
    int appLabelResId = -1;
    /**
     * Rotation of the default display, recorded once in onCreate; -1 if no display was returned.
     */
    private int displayRotationIndex = -1;
    /**
     * -1 means nothing is pending. pendingPermissionRequest holds 1, 2 or 3 (ringtone,
     * notification, alarm), and pendingPermissionPosition holds the track's list position.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionPosition = -1;
    /**
     * Reads the stored name under REPEAT_MODE, with OFF's name as the default, so with preferences
     * present the result is never null. The playlist, the service and OFF are consulted only when
     * getSharedPreferences returns null. Enum valueOf throws IllegalArgumentException if the
     * stored string is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        // The same private preferences file holds REPEAT_MODE and PLAYLIST_MODE; both getters and
        // both setters must use this exact name to see each other's values.
        SharedPreferences sharedPrefs = getSharedPreferences("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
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
    /**
     * Pushes the mode to the service and the local playlist, each only if present, redraws the
     * indicator, persists it so getRepeatMode returns it next time, then shows the message. The
     * menu items pass null to change the mode silently, while the repeat button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPrefs = getSharedPreferences("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously and returns a success flag, which is ignored here.
                sharedPrefsEditor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }
    /**
     * OFF and unknown modes show the plain repeat icon in inactiveColor, ALL_TRACKS shows it in
     * activeColor, and ONE_TRACK swaps to the repeat-one icon in activeColor. The view is looked
     * up on every call, so it works before any other view is cached.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Each branch sets the drawable again because ONE_TRACK replaced it; without that,
                // going from ONE_TRACK back to OFF would keep the repeat-one icon.
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Same pattern as getRepeatMode under PLAYLIST_MODE, defaulting to SEQUENTIAL; the fallbacks
     * run only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPrefs = getSharedPreferences("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be a
     * different object. When a local playlist exists, the service playlist is shuffled only if
     * hasSameOrder reports that its order differs from the local one. With no local playlist it is
     * shuffled whenever SHUFFLE is chosen. Switching back to SEQUENTIAL only sets the field and
     * shuffles nothing.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String statusMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Shuffling happens here, at the moment the mode is turned on, not when the next track
            // is chosen.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (playlist != null) {
                    shuffle = !servicePlaylist.hasSameOrder(playlist);
                }
                if (shuffle) servicePlaylist.shuffle();
            }
        }
        // The indicator and the stored value are updated even when neither playlist exists, so the
        // choice applies to the next playlist built from getShuffleMode.
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPrefs = getSharedPreferences("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                sharedPrefsEditor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }
    /**
     * SHUFFLE only recolours and keeps the current drawable; the other cases reset the shuffle
     * icon before applying inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Exactly one of the two buttons is visible once both are found. Pause shows only when playing
     * is true and the service holds this activity's playlist; for example, playing=true while the
     * service plays another list still shows Play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean samePlaylist = playing == true && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (samePlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (samePlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Despite its name this checks only that the service's playlist matches this one; it is true
     * for a paused or stopped service too, and false while unbound or without a playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }
    /**
     * Builds "title (artist, album, year)", leaving out empty parts, then appends the uri for
     * remote items and wraps the result in listening_to. For example, title "Song", artist "A", no
     * album and year "2001" give "Song (A, 2001)". With no title, the uri alone is used, and a
     * null item formats an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String playingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only if at least one of artist, album or year is
                // non-empty, and the first present part never gets a leading comma.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) title += ", " + album;
                        if (hasYear) title += ", " + year;
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
                playingText = title;
            } else {
                // Reached for an untitled item, so an untitled local file yields listening_to with
                // its uri, not with an empty string, unless the uri is empty too.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    playingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, playingText);
    }
    /**
     * Both buttons share one listener, which tells them apart by the which argument. Back or an
     * outside tap goes to cancelListener instead, so both listeners must undo any pending state.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }
    /**
     * False for a null uri; otherwise true unless the uri equals lastHtml. Dialog 3 uses it to
     * decide between starting HtmlFetchTask and showing empty metadata.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastHtml);
    }
    /**
     * Reconciles the cache service's record of each playlist item with the files on disk and with
     * the service's playback state, off the UI thread. It returns whether any record changed, and
     * onPostExecute then redraws the list. The activity's fields are read directly from the worker
     * thread while the task runs.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio260185 outerActivity;
        CacheSyncTask(Audio260185 activity) {
            super();
            outerActivity = activity;
        }
        /**
         * Runs two loops: with a bound audio service it fixes file flags, starts queued downloads
         * and sets PLAYING, STREAMING, PAUSED or STOPPED states; without one it only fixes file
         * flags.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changes = false;
            // Without a playlist or a cache service, nothing is checked and false is returned.
            if (outerActivity.playlist != null && outerActivity.cacheService != null) {
                boolean keepCached = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (outerActivity.audioService != null) {
                    // When the service plays another list, AudioItem.empty() is compared instead
                    // of its current item, so no row of this list counts as current.
                    boolean matches = outerActivity.playlist.matches(outerActivity.audioService.getPlaylist());
                    AudioItem curItem = (matches) ? outerActivity.audioService.getCurrentItem() : AudioItem.empty();
                    int i = 0;
                    for (int n = outerActivity.playlist.size(); i < n; ++i) {
                        // Checked once per item, so cancel(true) from onStop ends the loop before
                        // the next item rather than mid-update.
                        if (isCancelled()) break;
                        AudioItem item = outerActivity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(curItem);
                            if (outerActivity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = outerActivity.cacheService.getItem(uri);
                                if (cacheItem.fileAvailable) {
                                    // A file counts as present only when caching is enabled and a
                                    // file exists at the cache path for a non-empty uri; with
                                    // caching disabled, every flag still marked available is
                                    // cleared.
                                    boolean foundFile = (keepCached && (outerActivity.cacheService != null && (uri != null && uri.length() > 0) && new File(outerActivity.cacheService.getFilePath(uri)).exists()));
                                    if (!foundFile) {
                                        changes = true;
                                        outerActivity.cacheService.setFileAvailable(uri, false);
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a QUEUED item starts downloading unless
                                // it is not downloadable or is a live stream. A QUEUED item with
                                // auto-download off falls to the next branch, which ignores it.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        outerActivity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record left on an item that is no
                                    // longer the service's current one is reset to STOPPED.
                                    if (!matches || !isCurrent) {
                                        changes = true;
                                        outerActivity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    }
                                }
                            }
                            // The current item's record follows the service. Playing and streaming
                            // gives STREAMING, playing otherwise gives PLAYING, and paused gives
                            // PAUSED. Any other state leaves the record untouched.
                            if (matches && isCurrent) {
                                if (outerActivity.audioService.isPlaying()) {
                                    if (outerActivity.audioService.isStreaming()) {
                                        changes = true;
                                        outerActivity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        changes = true;
                                        outerActivity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (outerActivity.audioService.isPaused()) {
                                    changes = true;
                                    outerActivity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service there is no current item to compare, so only the
                    // file-availability check of the first loop is repeated.
                    int i = 0;
                    for (int n = outerActivity.playlist.size(); i < n; ++i) {
                        if (isCancelled()) break;
                        AudioItem item = outerActivity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (outerActivity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = outerActivity.cacheService.getItem(uri);
                                if (cacheItem.fileAvailable) {
                                    boolean foundFile = (keepCached && (outerActivity.cacheService != null && (uri != null && uri.length() > 0) && new File(outerActivity.cacheService.getFilePath(uri)).exists()));
                                    if (!foundFile) {
                                        changes = true;
                                        outerActivity.cacheService.setFileAvailable(uri, false);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask types its result as Object; onPostExecute casts it
            // back.
            return Boolean.valueOf(changes);
        }
        @Override
        protected final void onCancelled() {
        }
        /**
         * Runs on the UI thread. A cancelled task skips the redraw, and an unchanged result also
         * skips it to avoid rebinding every row.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changes = (Boolean) result;
            if (!isCancelled()) {
                if (changes && outerActivity.recyclerView != null) {
                    RecyclerView.Adapter adapter = outerActivity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Caches the view on first successful lookup; a missing view makes the call a no-op.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }
    /**
     * statusText is stored before the view lookup, so the text is saved for recreation even if the
     * controls are not inflated.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(text);
        }
    }
    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value. SetRingtoneReceiver passes the type extra straight in, defaulting to
     * TYPE_RINGTONE when it is absent.
     */
    private String getSoundTypeName(int whichSound) {
        String name = "";
        switch (whichSound) {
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
                throw new IllegalArgumentException("Invalid type: " + whichSound);
        }
        return name;
    }
    /**
     * Checks in order that external storage is mounted, a playlist exists, position is valid, the
     * item is not a live stream, and, for ringtones only, the device has a phone radio. Each
     * failure shows its own long toast. On success SetRingtoneService is started with the item,
     * the playlist folder and the type, and its result comes back through SetRingtoneReceiver.
     */
    private void setAsSound(int position, int whichSound) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(whichSound)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && whichSound == RingtoneManager.TYPE_RINGTONE) {
                        // Only the ringtone type is refused on devices without a phone radio;
                        // notification and alarm sounds still go through.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service needs the playlist folder along with the item, because asset
                        // uris are relative to it, as the asset path building in onPrepareDialog
                        // shows.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.RINGTONE_TYPE", whichSound);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(whichSound)), Toast.LENGTH_LONG).show();
        }
    }
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        // The pending pair is stored before the dialog so onActivityResult can resume the same
        // request after the user returns from system settings.
        pendingPermissionRequest = requestCode;
        pendingPermissionPosition = position;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system page where the user grants this package permission to
                        // modify settings; the package uri must name this app's package.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline"));
                        // Request code 50 is the value onActivityResult checks to continue with
                        // requestStoragePermission.
                        startActivityForResult(intent, 50);
                        break;
                    // The negative button lands here as well, and clears the pending pair just as
                    // a cancel does.
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        });
    }
    /**
     * Stores the request code and the track position first, so every later step can use them: the
     * rationale dialog, onRequestPermissionsResult and onActivityResult. If the permission is
     * already granted, the matching setAsSound call runs at once. Otherwise the request goes out
     * with the same code and completes in onRequestPermissionsResult.
     */
    private void requestStoragePermission(final int requestCode, final int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionPosition = position;
        // If storage permission is missing, either a rationale dialog or a direct request follows;
        // only the already-granted branch calls setAsSound from here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale is shown only when the platform says the user declined before; the
            // positive button then makes the same request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than the requestCode parameter; both hold
                                // the same value unless another request replaced the pending one
                                // while the dialog was open.
                                ActivityCompat.requestPermissions(Audio260185.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                    }
                });
            } else {
                // Completes in onRequestPermissionsResult, which reads pendingPermissionPosition,
                // so the pair set above must stay intact until then.
                ActivityCompat.requestPermissions(Audio260185.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes other than 1, 2 and 3 do nothing here but still clear the pending pair below.
            switch (requestCode) {
                case 1:
                    setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionPosition = -1;
        }
    }
    /**
     * Returns "audio_event"; the play, track-selection, download and refresh paths call it
     * alongside getActivityTitleForAnalytics.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The Toast is made with an empty text and then given the real message, so one
            // instance serves every later message.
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
     * Counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE; if the system service is
     * unavailable the device is treated as a phone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        // This decides whether the ringtone context item appears and whether setAsSound accepts
        // the ringtone type.
        return true;
    }
    /**
     * Asks the manager service to read the saved playlist file. The result arrives as
     * PLAYLIST_LOADED, which installs it, or PLAYLIST_NOT_LOADED, which starts expandPlaylist.
     * maxAge is given in milliseconds: onCreate passes 86,400,000, which is one day, or 0, and
     * onRestart passes one day.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260185.PlaylistManager.action.LOAD", null,
                this, Audio260185_PlaylistManager.class);
        intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME", "Audio260185_playlist.json");
        // The file name is the same one savePlaylist and expandPlaylist use, so a load reads what
        // they wrote.
        intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    /**
     * The playlist is parked with setCurrentPlaylist before the service starts, since the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260185.PlaylistManager.action.SAVE", null,
                this, Audio260185_PlaylistManager.class);
        intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME", "Audio260185_playlist.json");
        Audio260185_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    private void expandPlaylist() {
        // Uses the application context for the service intent; the activity still receives the
        // result through its registered receiver.
        Intent intent = new Intent("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260185.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio260185_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The pending playlist carries only path, folder mode, modes and activity class; its
        // tracks come from the four resource arrays the manager reads.
        builder.path = "Audio260185/playlist_741347_647135_260185";
        builder.folderMode = Playlist.PlaylistFolderMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Playlist pendingPlaylist = builder.build();
        // Parked in the manager's static slot before startService, because the intent carries only
        // resource ids and the file name.
        Audio260185_PlaylistManager.setCurrentPlaylist(pendingPlaylist);
        intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio260185_track_files);
        intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio260185_track_titles);
        intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio260185_track_descriptions);
        intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio260185_track_types);
        intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME", "Audio260185_playlist.json");
        // With SAVE_AFTER_EXPANDING true the manager also writes the file, so a later loadPlaylist
        // can read it instead of expanding again.
        intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the spinner on the refresh item, or defers it until the menu exists;
        // PLAYLIST_EXPANDED or ERROR_EXPANDING hides it again.
        showRefreshAction();
    }
    // Hands the new playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens while unbound or for a null playlist; the service then keeps whatever it
        // had.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // The receivers assign playlist = newPlaylist before calling this, so this check
                // compares the service's playlist against the new one too.
                if (!servicePlaylist.isSame(playlist)) {
                    // A service playing some other list keeps its list untouched; the early return
                    // also skips copying the player state.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // If the service's own index no longer points at its current item, the item is
                    // looked up in the new list, first as an item and then by uri. For example, a
                    // reordered list with the current uri at position 4 yields 4.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceIndex = newPlaylist.indexOf(currentItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index as it was.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // Copying the state lets the list and the Play/Pause buttons show the service's
                // playing or paused track in the new list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Every hand-over in this class sets startPosition to 0 right after setPlaylist.
            audioService.startPosition = 0;
        }
    }
    /**
     * Receives the manager's LOADED, NOT_LOADED, EXPANDED, SAVED and ERROR broadcasts. SAVED has
     * no effect, and ERROR acts only on ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260185.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced. It is true when the
                // service has no playlist or a matching one, and false while unbound, so
                // audioService is non-null whenever it is true.
                boolean playingInList = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        if (audioService.getPlaylist().matches(playlist)) {
                            playingInList = true;
                        }
                    } else {
                        playingInList = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist is handed over through the manager's static slot, not the
                // broadcast intent, so it is null if nothing was parked.
                Playlist pendingPlaylist = Audio260185_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    // The stored file may hold older modes; the current preferences win.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the list back at once, with the modes just applied, through the same
                    // static slot.
                    savePlaylist();
                    if (playingInList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    setupSeekBar();
                    // A paused service on this list gets the blinking time restored, since the new
                    // playlist replaced the one the receiver was tracking.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            } else if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is built from resources through the manager
                // instead.
                expandPlaylist();
            } else if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260185.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, except the list is not saved again here,
                // since the manager was asked to save after expanding.
                boolean playingInList = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        if (audioService.getPlaylist().matches(playlist)) {
                            playingInList = true;
                        }
                    } else {
                        playingInList = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pendingPlaylist = Audio260185_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingInList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs whether or not a playlist was parked, so a failed hand-over still stops the
                // spinner.
                hideRefreshAction();
            } else if (!"com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260185.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260185.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch; PLAYLIST_SAVED and unknown actions fall through
                // without effect.
                String statusValue = intent.getStringExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws IllegalArgumentException if the status extra names no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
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
    /**
     * Both outcomes are shown in a toast: the sound type that was set, or the error message.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // The type extra defaults to TYPE_RINGTONE; any value outside the three
                // RingtoneManager types makes getSoundTypeName throw.
                showToast(getString(R.string.ringtone_set, getSoundTypeName(intent.getIntExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE))));
            } else if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.ERROR".equals(action)) {
                showToast(intent.getStringExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.ERROR_MESSAGE"));
            }
        }
    }
    /**
     * Every broadcast is ignored unless the service's playlist matches this one, so playback of
     * another list never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.STATE_CHANGED".equals(action)) {
                    String serviceState = intent.getStringExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.STATE");
                    intent.getIntExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.PLAYER_TYPE", 0);
                    // valueOf throws NullPointerException for a missing state extra and
                    // IllegalArgumentException for an unknown name.
                    switch (AudioService.PlaybackState.valueOf(serviceState)) {
                        // A new track is starting, so the seek bar and time restart at 0 and the
                        // time stops blinking before playback begins.
                        case Preparing:
                            if (audioService != null) setTrackTitleText(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // setupSeekBar reads the new duration and starts the once-per-second
                            // progress updates.
                            setupSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Pausing starts the blink, which hides and shows the current time on each
                        // tick until Playing, Preparing or Stopped stops it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) blinkTimer.start();
                            break;
                        // The seek bar is looked up here because Stopped may arrive before
                        // setupSeekBar has run.
                        case Stopped:
                            if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Any shown title other than the no_track text is cleared when
                            // playback stops.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Redraws every row so the playing or paused marker follows the new state;
                    // recyclerView is assumed set by onCreate.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.POSITION_CHANGED".equals(action)) {
                    // The bar and the time text move only while the seek bar is cached.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                } else if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text shows no_track. Non-empty text is blanked when the
                    // service is stopped and the title shows anything but no_track, so a stale
                    // track name does not reappear after stop.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitleText(nowPlayingText);
                } else if (!"com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.TRACK_CHANGED".equals(action)
                        && "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED has no handler, and only ERROR reaches here; its message
                    // replaces the title text.
                    String errorMessage = intent.getStringExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.ERROR_MESSAGE");
                    if (errorMessage != null) setTrackTitleText(errorMessage);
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
     * Below Android M no runtime write-settings grant exists, so the chain goes straight to the
     * storage permission.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    /**
     * Swaps the refresh item's view for the refresh_progress layout. If the menu is not built yet,
     * the request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            // onCreateOptionsMenu checks this flag after finding the refresh item, and it is also
            // saved so the request survives recreation.
            startProgressWhenReady = true;
        }
    }
    /**
     * Clearing the flag too stops a deferred request from showing the spinner after the work it
     * was for has finished.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }
    /**
     * Moves the seek bar to the service position and reschedules itself every 1000 ms while the
     * service reports playing. Once playback stops it is not rescheduled, and the Playing state
     * later restarts it through setupSeekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows "0:00" instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * Looks up the seek bar on each call. The bar is enabled only while the service holds this
     * playlist, and its max, progress and both times are filled only once the service reports
     * prepared. Otherwise the bar is reset to 0.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean matches = false;
            if (audioService != null) {
                matches = isPlayingCurrentPlaylist();
            }
            if (audioService != null && matches) {
                seekBar.setEnabled(true);
                // Before preparation, duration and position are not read, so the bar just sits at
                // 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // titleView is null after onStop or playTrackAt, so this refreshes the title
                    // from the service once a track is ready.
                    if (titleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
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
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call; it acts only on user drags.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The fromUser filter keeps setProgress calls from progressRunnable and
                        // the receivers from seeking the service, which would loop.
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
                // audioService is non-null in this branch, so the buttons follow its playing
                // state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }
    /**
     * Runs when binding completes. It seeds or adopts the service's playlist, sets up the seek
     * bar, the blink and the indicators, and plays track 0 if a refresh asked for it.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object; this works only for a service
            // in the same process.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            setupSeekBar();
            // A service already paused, for example after a rotation, restarts the blinking time
            // at once.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) blinkTimer.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist gets this one without autoplay, so binding
                // alone never starts playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // Adopting the service's instance makes both sides share one object, so index
                    // changes made by the service show up in the list without a copy. The adapter
                    // is pointed at it too.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (audioListAdapter != null) {
                        audioListAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // Plays only when a playlist exists; refreshPending stays set otherwise until
                // refreshList handles it.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // Refreshed after binding because the stored modes may now differ from what the
            // indicators last showed.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Once bound, the cache service is told which cache file backs this activity; disconnection
     * clears cacheBound and loader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.requestCache("Audio260185_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            loader = null;
        }
    };
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    /**
     * Also evaluated on play, track selection, download and refresh, alongside getEventName.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio260185_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    /**
     * The toolbar may report colours after onCreate; the background goes to the controls bar and
     * the foreground to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means there is no background color, and the controls keep their layout background.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // A foreground of -1 makes applyThemeColors read the text colour from the toolbar theme
        // instead.
        applyThemeColors(foregroundColor);
    }
    /**
     * Sets activeColor from the given colour, or for -1 from the toolbar theme's text colour,
     * keeping the old value if the theme attribute is missing. inactiveColor is derived from it.
     * Transport buttons and times get activeColor, and both indicators start in inactiveColor.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int resolvedTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resolvedTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, resolvedTheme));
            }
        } else {
            activeColor = color;
        }
        // inactiveColor equals activeColor unless the toolbar theme attribute resolves, for
        // example on a theme without that attribute.
        inactiveColor = activeColor;
        int resolvedTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resolvedTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, resolvedTheme), activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators are reset to inactive here; updateShuffleIndicator and
        // updateRepeatIndicator recolour them for the active mode later.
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
            totalTime.setTextColor(activeColor);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code from requestWriteSettingsPermission. The result code is ignored, and the
        // system setting itself is checked again instead.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The chain resumes only with both parts pending. Any request code kept from
                // before still works because requestStoragePermission stores the pair again.
                if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionPosition);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        }
        // Every code reaches super, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Codes 1, 2 and 3 come from requestStoragePermission and map to ringtone, notification and
     * alarm. A denial or empty result sets nothing and still clears the pending pair, and other
     * codes go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every code, including ones passed to super, so a pending sound request never
        // outlives one permission result.
        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }
    /**
     * Called by the fetch listeners once a result is ready, possibly off the UI thread. It clears
     * the fetch state at once and posts the dialog work to handler. Artist, album and year are set
     * empty, so onPrepareDialog hides those sections.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Nulled before the post, so a cancel arriving in between finds no task and leaves dialog
        // 3 for this method to remove.
        metadataTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing rather than dismissing makes onCreateDialog build a fresh progress
                    // dialog for the next fetch.
                    removeDialog(3);
                    String newLine = System.getProperty("line.separator");
                    // The empty metadata is compared by reference, so only the shared
                    // TrackMetadata.empty() instance takes the short path.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        // A non-empty song title is added below the item title after a blank line.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero online field counts as online; the rest of the block lists
                        // listener counts and bitrate, one per line.
                        String status = metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = status + newLine
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the playlist item, not from the fetched metadata.
                    trackInfoDescription = item.description;
                    // A new dialog opens at the top; only a restored dialog reuses a saved scroll
                    // value.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }
    /**
     * Inflates the controls, wires the buttons and the list, restores saved state, then either
     * asks the manager for the playlist or builds it from resources at once. Colours are applied
     * last, after the controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio260185_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated layout already has, so later lookups by that id
            // depend on the layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // If inflation yields no view the stub is hidden; the later lookups then return null
            // and each control is skipped.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);
        // The layout must contain R.id.recycler; later methods dereference recyclerView without
        // checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved only when still -1; the share paths read it as the fallback label.
        if (appLabelResId == -1) appLabelResId = AppLabels.getDefaultId(this);
        boolean configChangeWithTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            configChangeWithTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress at save time counts as showing track info, which changes the max
            // age passed to loadPlaylist below.
            if (gettingTrackItem != null) configChangeWithTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restored through the setter so the title view shows it at once.
            if (statusText != null) setTrackTitleText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Any autoplay request from a previous instance is dropped on creation.
        refreshPending = false;
        // When the manager is already loading or expanding, no second request is started; its
        // broadcast will still reach the receiver registered in onStart.
        if (!Audio260185_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio260185_track_types, R.array.Audio260185_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; it becomes 0 when track info was
                // showing before recreation.
                long maxAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || configChangeWithTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // A list that cannot be expanded is built here on the main thread from four
                // parallel resource arrays, using the stored modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio260185/playlist_741347_647135_260185";
                builder = builder.fromResources(this, R.array.Audio260185_track_files, R.array.Audio260185_track_titles,
                        R.array.Audio260185_track_descriptions, R.array.Audio260185_track_types);
                builder.folderMode = Playlist.PlaylistFolderMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flags are computed here; after recreation the saved
            // values stay.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio260185_track_types, R.array.Audio260185_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only expansion shows the spinner; a load in progress does not.
            if (Audio260185_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adView);
        // The window manager service is assumed present; only a null display is guarded.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotationIndex = display.getRotation();
        // -1 requests theme colours; onToolbarSwatchReady may recolour again later.
        applyThemeColors(-1);
    }
    /**
     * Saves the track-info, title and menu state that onCreate restores. The scroll position is
     * read from the live dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // When the dialog is not showing, no scroll key is written, so onCreate's default of 0
        // applies.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * Binds the audio service, registers the three receivers and prepares the seek bar. Binding is
     * asynchronous, so the seek bar may stay disabled until onServiceConnected calls setupSeekBar
     * again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Read on each start; it is not used in any code shown here.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the START action goes
            // with the bind intent.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // CATEGORY_DEFAULT is added to each filter, so broadcasts must match those actions and
        // this category.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) registerReceiver(setRingtoneReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260185.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260185.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260185.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260185.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, intentFilter);
        }
        // Uses whatever audioService survived from an earlier start; onStop does not null it.
        setupSeekBar();
    }
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops the
     * cache task, unbinds and unregisters. Cached views are dropped and the spinner is hidden, so
     * the next onStart starts clean.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Saving while the manager is busy could overwrite its work, so the save is skipped then.
        if (playlistExpandable && !Audio260185_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind still pending is unbound too, since serviceBindRequested covers the time before
        // onServiceConnected.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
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
        // Nulled so the next setupSeekBar and title update find the views again.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }
    /**
     * Stores the first fully visible row, or 0 when no row is fully visible. If a playlist
     * exists, its player state and current index are stored too.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstVisibleListItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleListItem == RecyclerView.NO_POSITION) {
                firstVisibleListItem = 0;
            }
            // getPreferences is private to this activity class, separate from the mode preferences
            // file; refreshList reads listIndex back from it.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisibleListItem);
                    if (playlist != null) {
                        String playerStateValue = playlist.playerState.name();
                        prefsEditor.putString("playerState", playerStateValue);
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }
    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
     * first row. When refreshPending is set with a playlist and a bound service, track 0 is played
     * only if the service is stopped, or paused on another list.
     */
    private void refreshList() {
        if (recyclerView != null) {
            // The adapter gets this activity as both listeners, which is how row taps and long
            // presses reach onTrackSelected and onCreateTrackContextMenu.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio260185));
            } else {
                AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                if (audioListAdapter != null) audioListAdapter.setPlaylist(playlist);
            }
            // A position past the end of a shorter new list is handled by the layout manager's
            // scroll.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingInList = playlist.matches(servicePlaylist);
                // A paused service on this same list is left paused instead of restarting at track
                // 0.
                if (audioService.isStopped() || (audioService.isPaused() && !playingInList)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        configChanging = false;
    }
    /**
     * When returning to a stopped activity with an expandable list, an EXPANDED status re-expands
     * it and a SAVED status reloads it with one-day age. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio260185_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Marks the recreation for a configuration change; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * A fetch still running is cancelled so its listener does not reach a destroyed activity; the
     * service reference is dropped too.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * Moves the local cursor to index, takes the item from the adapter, hands the playlist to the
     * service without autoplay, and starts the play action with TRACK_INDEX. Nothing plays if the
     * adapter has no item there or the service is unbound, but the cursor has already moved.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView must be set; the item comes from the adapter, which shows the same
        // playlist.
        AudioListAdapter rvAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (rvAdapter != null) {
            item = (AudioItem) rvAdapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.TRACK_INDEX", index);
                startService(intent);
                // Cleared so setupSeekBar re-reads the title once the service is prepared.
                titleView = null;
                // Binding reuses the play intent; serviceBindRequested is set so onStop unbinds
                // it.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    setupSeekBar();
                }
            }
        }
    }
    /**
     * Play and pause send intents to the service; previous and next go to the service when it
     * holds this list, otherwise they move the local cursor. Shuffle toggles between two modes,
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, TRACK_INDEX is 0.
                    int currentIndex = 0;
                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.TRACK_INDEX", currentIndex);
                    playIntent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays another list, only the local cursor moves and the list
                // redraws; nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a press turns it off.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String statusMessage = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, statusMessage);
                } else {
                    String statusMessage = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, statusMessage);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each press moves one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS
                // to OFF, each with its own toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                    {
                        String statusMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, statusMessage);
                    }   break;
                    case ONE_TRACK:
                    {
                        String statusMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, statusMessage);
                    }   break;
                    case ALL_TRACKS:
                    {
                        String statusMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, statusMessage);
                    }   break;
                    default:
                        break;
                }
            }
        }
    }
    /**
     * Negative positions are ignored; others start playback of that row.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
    /**
     * Each entry's group id names the action and its item id carries the row position: 6 info, 1
     * ringtone on phones only, 2 notification, 3 alarm and 4 share. onContextItemSelected decodes
     * the pair. An invalid position adds nothing.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry appears only when the row has an item; otherwise a generic header
                // is used.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneItem) {
                if (isPhoneDevice()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (showNotificationItem) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * Reads the row from the item id and the action from the group id. Groups 1 to 3 start the
     * permission chain, 4 shares and 6 opens track info. 11 to 19 play, pause, stop, rewind,
     * delete or download, and other groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // An item id of NO_POSITION skips all cases and goes to super.
        int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            gettingTrackItem = audioItem;
                            // onPrepareDialog starts the fetch for gettingTrackItem when dialog 3
                            // is shown.
                            showDialog(3);
                        }
                    }
                    break;
                case 4:
                    if (showShareItem) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);
                                // If the built text is empty, the app label fills listening_to
                                // instead.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelResId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 1:
                    if (showRingtoneItem) {
                        if (canWriteSettings()) {
                            // The request code 1, 2 or 3 is what picks ringtone, notification or
                            // alarm.
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationItem) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmItem) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop in groups 16 and 17 act only on the row that is current in the
                // service's list.
                case 16:
                    if (audioService != null) {
                        if (playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            boolean isCurrentList = playlist.matches(servicePlaylist);
                            if (isCurrentList && playlist.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            boolean isCurrentList = playlist.matches(servicePlaylist);
                            if (isCurrentList && playlist.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    break;
                // Rewinds to 0: on the current track the service seeks and the cached progress is
                // reset, while another track only has its cached progress reset.
                case 18:
                    boolean updatePosition = false;
                    if (audioService != null) {
                        if (playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (playlist.matches(servicePlaylist) && playlist.isCurrentIndex(position)) {
                                updatePosition = true;
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(position), 0);
                                }
                            } else if (cacheService != null) {
                                updatePosition = true;
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                        }
                    }
                    if (updatePosition) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    break;
                // Deletes the cached copy through the bound service, or by a start command
                // carrying the uri when unbound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                // Without a bound cache service, the request is sent as a start
                                // command with the uri extra.
                                Intent cacheIntent = new Intent("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Group 12 downloads without autoplay and group 11 with autoplay; both skip items
                // that are not downloadable or are live streams.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent cacheIntent = new Intent("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true);
                                } else {
                                    Intent cacheIntent = new Intent("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.AUTOPLAY", true);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; when unbound nothing is sent.
                case 13:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
    /**
     * Share becomes an always-shown action or is removed. The refresh item is kept only when
     * needRefreshAction is set, and a deferred spinner request is applied once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        // refreshMenuItem is set here, so showRefreshAction can swap the view only after the menu
        // exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    /**
     * Shuffle items change the mode silently but leave handled false, so they also reach super.
     * Repeat items count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
            {
                // Prefers the service's now-playing text when prepared, skips the no_track text,
                // and appends the uri for remote items. Otherwise the local current item is used,
                // and the app label is the last fallback.
                String shareText = "";
                handled = true;
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        if (!nowPlaying.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, nowPlaying);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (shareText.length() > 0) shareText += " ";
                            shareText += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the service is missing or unprepared and the playlist has a
                    // current index.
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelResId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }
            // There is no navigation here; this item only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) handled = super.onOptionsItemSelected(item);
        return handled;
    }
    /**
     * Ticks the submenu item for the stored shuffle and repeat modes each time the menu opens; any
     * shuffle mode other than SEQUENTIAL ticks the on item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                MenuItem subItem = submenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = submenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Dialog 2 is the track-info view and dialog 3 the progress spinner. Each is built once and
     * then refreshed in onPrepareDialog until removeDialog forces a rebuild.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // trackInfoView keeps the inflated view so onPrepareDialog and onSaveInstanceState
                // can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancel acts only while a task exists; a result that already arrived has
                        // nulled it, and showTrackInfo removes the dialog instead.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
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
    /**
     * For dialog 2, fills the title and shows each of artist, album, year, the trackInfoShoutcast
     * block and the description only when its text is non-empty. For dialog 3, it starts the fetch
     * that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // With showingTrackInfo false, a restored dialog keeps its old content.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Heading, text and rule line are shown or hidden together, so an empty
                    // section leaves no gap.
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    TextView infoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    View ruleView = trackInfoView.findViewById(R.id.artist_line);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoArtist);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    ruleView = trackInfoView.findViewById(R.id.album_line);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoAlbum);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    ruleView = trackInfoView.findViewById(R.id.year_line);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoYear);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    TextView shoutCastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    ruleView = trackInfoView.findViewById(R.id.shoutcast_line);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.VISIBLE);
                        }
                        if (shoutCastTextView != null) {
                            shoutCastTextView.setText(trackInfoShoutcast);
                            shoutCastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.GONE);
                        }
                        if (shoutCastTextView != null) {
                            shoutCastTextView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    ruleView = trackInfoView.findViewById(R.id.description_line);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout; scrolling before the
                            // text is measured would stop at 0.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the metadata fetch as it is shown. Live sources go through
            // HtmlFetchTask, unless hasNewHtml says the uri was already seen, in which case empty
            // metadata is shown at once. Local assets go through AssetFetchTask and other items
            // through FileInfoTask. Every path ends in showTrackInfo, which closes this dialog.
            final AudioItem item = gettingTrackItem;
            // A null item posts a runnable to the handler instead of fetching anything.
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A uri already recorded in lastHtml skips the fetch and shows empty metadata.
                    if (hasNewHtml(item.uri)) {
                        gettingTrackItem = item;
                        HtmlFetchTask htmlFetchTask = new HtmlFetchTask(new Audio260185$16(this, item));
                        // Recorded so a cancel of dialog 3 and onDestroy can stop the task.
                        metadataTask = htmlFetchTask;
                        htmlFetchTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    gettingTrackItem = item;
                    TrackInfoListener localListener = new Audio260185$17(this, item);
                    // Assets are opened through the asset manager; other local items are read by
                    // FileInfoTask from their uri.
                    if (item.isAsset()) {
                        AssetFetchTask assetInfoTask = new AssetFetchTask(localListener);
                        metadataTask = assetInfoTask;
                        try {
                            String filename = item.uri;
                            // The playlist folder prefixes the asset name; for example, folder "f"
                            // and uri "a.mp3" open "f/a.mp3". A null or empty folder uses the uri
                            // alone.
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder))) {
                                filename = folder + "/" + filename;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the fetch state is cleared and a
                            // runnable for the item is posted instead.
                            e.printStackTrace();
                            metadataTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio260185$18(this, item));
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(localListener);
                        metadataTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio260185$19(this));
            }
        }
    }
}
