/*
 * Screen that lists a playlist of audio tracks and drives playback through a bound AudioService,
 * with shuffle, repeat, track info, sharing, caching and set-as-sound actions. onCreate either
 * builds the playlist straight from resource arrays or asks Audio263635_PlaylistManager to load or
 * expand it, and the result comes back as a broadcast to PlaylistManagerReceiver. onStart binds
 * the player service and registers three receivers, and onStop saves the playlist, unbinds and
 * unregisters them. Player broadcasts update the seek bar, the play and pause buttons and the
 * title, while the shuffle and repeat modes persist in shared preferences.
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
 * Implements the control-button click handler and the list adapter's selection and context-menu
 * callbacks itself, which is why refreshList passes this activity to the adapter constructor three
 * times.
 */
public class Audio263635 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.TrackSelectListener, AudioListAdapter.ContextMenuListener {
    private static boolean initialized;
    /**
     * Shared by every instance; isParentReachable delegates to it with this activity and the key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker;
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver serviceReceiver;
    /**
     * True between cacheConnection's connect and disconnect callbacks.
     */
    private boolean cacheBound;
    /**
     * Set by cacheConnection. While it is null, the download and delete actions in
     * onContextItemSelected send intents to AudioCacheService instead, and isCached reports
     * nothing as cached.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop, so its doInBackground loop exits at the next isCancelled
     * check.
     */
    private Audio263635.CacheCheckTask cacheTask;
    /**
     * Root of the track-info dialog layout, inflated when dialog 2 is first created.
     * onPrepareDialog fills its children and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog. It is saved with the instance state, reapplied
     * after the description is laid out in onPrepareDialog, and reset to 0 for each new stream
     * info.
     */
    int trackInfoScrollY;
    /**
     * The fields from here to trackInfoDescription hold the text shown by the track-info dialog. A
     * null or empty field hides its heading, separator and text view, and all of them survive
     * recreation through the instance-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for the progress dialog. A non-null value means a fetch
     * was requested or is running; it is saved under "GettingTrackInfo" so onCreate can tell that
     * a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by isNewHtml: a live stream whose uri equals it is shown without a new fetch.
     * It is kept across recreation under "LastBad7Html".
     */
    volatile String lastHtml;
    /**
     * Whether the track list is built by the playlist manager service rather than directly from
     * resources; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or player-service connection that has a playlist starts
     * track 0 and then clears the flag; onCreate sets it to false.
     */
    private boolean pendingRefresh;
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is requested before the options menu exists;
     * onCreateOptionsMenu replays the request once refreshMenuItem has been found.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh item stays in the options menu; it is set when the playlist is
     * expandable and kept in the instance state.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog should show its contents; the dialog's OK button and cancel
     * clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheStore trackInfoLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * String resource for the app label used in share text. -1 means unset, and onCreate then
     * fills it with AppLabels.getDefaultId.
     */
    int appNameResId;
    /**
     * Pending set-as-sound action across the permission round trips: request code 1, 2 or 3 for
     * ringtone, notification or alarm, and -1 for none.
     */
    private int pendingType;
    /**
     * Track index the pending action applies to, or -1. It is reset together with pendingType
     * after each grant, denial or dialog dismissal.
     */
    private int pendingTrackIndex;
    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType streamType;
    private Toast toast;
    /**
     * Tint for enabled controls. It starts as white with alpha 0xDF and is replaced in
     * applyToolbarColors from onCreate onward.
     */
    private int activeColor;
    /**
     * Tint for the shuffle and repeat indicators while off, derived from activeColor and the
     * toolbar theme.
     */
    private int inactiveColor;
    /**
     * True from the player-service connect callback until it disconnects or onStop unbinds.
     */
    private boolean serviceBound;
    /**
     * True once a bind has been requested, so onStart and playTrack do not bind a second time
     * before the connection arrives.
     */
    private boolean serviceStarted;
    /**
     * Feature switches for the context and options menus. All start true, and each one removes its
     * menu entry or action when false.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    /**
     * Phase of the paused-time blink: each blinker tick shows the time when true and hides it when
     * false, then flips the value.
     */
    private boolean blinkOn;
    /**
     * Created in the constructor, so it posts to the thread that created the activity; track-info
     * results use it to reach that thread.
     */
    private final Handler handler;
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation;
    /**
     * Callbacks for the AudioService binding that onStart and playTrack request.
     */
    private ServiceConnection playerConnection;
    /**
     * Callbacks for an AudioCacheService binding; on connect it points the cache service at this
     * screen's cache file.
     */
    private ServiceConnection cacheConnection;
    /**
     * Drives the paused indicator by toggling the current-time view. Pausing starts it; preparing,
     * playing and stopping stop it.
     */
    private BlinkTimer blinker;
    /**
     * Self-rescheduling task that moves the seek bar once per second while the service is playing.
     */
    private Runnable progressUpdater;

    static {
        initialized = true;
        parentChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * Sets the defaults before onCreate runs and builds the objects that need the outer instance:
     * the two service connections, the blink tick and the progress poller.
     */
    public Audio263635() {
        appNameResId = -1;
        pendingType = -1;
        pendingTrackIndex = -1;
        streamType = PlayerType.STREAM;
        toast = null;
        activeColor = 0xDFFFFFFF;
        inactiveColor = 0xDFFFFFFF;
        serviceBound = false;
        serviceStarted = false;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareActionEnabled = true;
        blinkOn = false;
        handler = new Handler();
        displayRotation = -1;
        playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // Assumes the binder returned by AudioService is a ServiceBinder, and takes the
                // service instance from its serviceRef.
                Audio263635.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio263635.this.serviceBound = true;
                // The seek bar can be enabled only now that audioService is set, because
                // updateSeekBar checks isPlayingPlaylist.
                Audio263635.this.updateSeekBar();
                // Reconnecting to a service that is already paused restores the blinking time that
                // marks the pause.
                if (Audio263635.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio263635.this.startBlinking();
                }
                // Reconciles the two playlists once both exist. If the service holds a non-empty
                // list that matches the activity's list, the activity adopts the service's
                // instance with auto play off; a non-empty list that does not match is left alone.
                if (Audio263635.this.playlist != null && Audio263635.this.audioService != null) {
                    final Playlist servicePlaylist = Audio263635.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio263635.this.playlist.matches(servicePlaylist)) {
                            // After adoption both sides reference one object, so index and state
                            // changes made by the service show in the list without copying.
                            Audio263635.this.playlist = servicePlaylist;
                            Audio263635.this.audioService.startPosition = 0;
                            Audio263635.this.audioService.setAutoPlay(false);
                            final AudioListAdapter adapter = (AudioListAdapter) Audio263635.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                // The adapter is pointed at the adopted instance so the rows
                                // render the service's current index and state.
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // The service has no playlist or an empty one, so it takes the activity's
                        // list with auto play off and a start position of 0.
                        Audio263635.this.audioService.setPlaylist(Audio263635.this.playlist);
                        Audio263635.this.audioService.startPosition = 0;
                        Audio263635.this.audioService.setAutoPlay(false);
                    }
                    // A refresh that was waiting for the service now starts the first track.
                    if (Audio263635.this.pendingRefresh) {
                        Audio263635.this.playTrack(0);
                        Audio263635.this.pendingRefresh = false;
                    }
                }
                // Reapplied here because getShuffleMode and getRepeatMode fall back to the
                // service's values when no preferences object is available.
                Audio263635.this.updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // audioService keeps its last reference; only the bound flag is cleared.
                Audio263635.this.serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio263635.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio263635.this.cacheBound = true;
                // Asks the cache service for this screen's cache file as soon as the service is
                // reachable.
                Audio263635.this.audioCacheService.requestCache("Audio263635_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio263635.this.cacheBound = false;
                // The loader is dropped together with the binding.
                Audio263635.this.trackInfoLoader = null;
            }
        };
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // A tick can fire before the time view has been looked up; it then does nothing
                // and blinkOn does not flip.
                if (currentTimeView != null) {
                    if (blinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkOn = !blinkOn;
                }
            }
        });
        // Each run copies the service position into the bar and the time label, then decides
        // whether to run again.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio263635.this.audioService != null) {
                    if (Audio263635.this.seekBar != null) {
                        final int position = Audio263635.this.audioService.getPosition();
                        // getPosition returns -1 when no position is available. The bar is then
                        // set to -1, which the progress bar clamps to its minimum, and the label
                        // shows 0:00.
                        if (position != -1) {
                            Audio263635.this.seekBar.setProgress(position);
                            Audio263635.this.setCurrentTime(TimeFormat.format(position));
                        } else {
                            Audio263635.this.seekBar.setProgress(position);
                            Audio263635.this.setCurrentTime("0:00");
                        }
                        // Reposts only while the service is playing, so pausing or stopping ends
                        // the loop until updateSeekBar starts it again. Once onStop has cleared
                        // seekBar, the next run returns without reposting.
                        if (Audio263635.this.audioService.isPlaying()) {
                            Audio263635.this.seekBar.postDelayed(Audio263635.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for one track: the title, then artist, album and year in parentheses
     * with absent parts skipped, then the uri for remote items, all wrapped in the listening_to
     * string. Example: title "Song", artist "Band", album and year empty gives "Song (Band)".
     */
    private String describeTrack(final AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            text = audioItem.title;
            // Without a title only the uri is used, so a remote uri is not appended a second time.
            if (text != null && text.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The comma appears only between parts that are present; for example an album
                // "Live" with no artist and no year gives "Song (Live)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // Remote items get a space and their uri appended, so "Song (Band)" becomes "Song
                // (Band)" followed by a space and the address.
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            }
            else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
                else {
                    text = "";
                }
            }
        }
        else {
            text = "";
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Second step of the set-as-sound flow, after write-settings access. It records the pending
     * action, then applies it at once when storage writing is already granted, or asks for the
     * permission, whose answer arrives in onRequestPermissionsResult under the same request code.
     */
    private void checkStoragePermission(final int requestCode, final int trackIndex) {
        this.pendingType = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system wants an explanation shown first, the dialog comes before the
            // request, and only its OK button goes on to ask.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // Only the positive button goes on to the system permission request;
                            // every other outcome drops the pending action.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio263635.this.pendingType = -1;
                                Audio263635.this.pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the stored pendingType, which
                                // onRequestPermissionsResult maps back to a sound type.
                                ActivityCompat.requestPermissions(Audio263635.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio263635.this.pendingType);
                                break;
                            }
                            default: {
                                Audio263635.this.pendingType = -1;
                                Audio263635.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio263635.this.pendingType = -1;
                        Audio263635.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
        }
        else {
            // Request codes map to sound types as 1 to 1, 2 to 2 and 3 to 4, which are the values
            // soundTypeName accepts.
            switch (requestCode) {
                case 1:
                    this.applySound(trackIndex, 1);
                    break;
                case 2:
                    this.applySound(trackIndex, 2);
                    break;
                case 3:
                    this.applySound(trackIndex, 4);
                    break;
                default:
                    break;
            }
            // Cleared here because the action finished without a permission round trip.
            this.pendingType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The outcome arrives on
     * playlistReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
     * expandPlaylist. Callers pass 86400000 ms, which is 24 hours, or 0 from onCreate when a
     * track-info dialog is being restored.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.Audio263635.PlaylistManager.action.LOAD", null, this, Audio263635_PlaylistManager.class);
        intent.putExtra("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME", "Audio263635_playlist.json");
        intent.putExtra("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the track-info fields for a live stream. Real metadata puts the current song under the
     * stream title after a blank line and builds a five-line stream section: online or offline
     * status, current and unique listeners, peak, maximum and bitrate. Without metadata only the
     * title and the description are set.
     */
    private void fillStreamInfo(final AudioItem item, final TrackMetadata metadata) {
        // Compares by reference against the shared empty instance, which callers pass to mean that
        // no data was fetched.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            final String separator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
            }
            else {
                this.trackInfoTitle = item.title;
            }
            this.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.online != 0
                    ? this.getString(R.string.metadata_status_online)
                    : this.getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        }
        else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared so the dialog hides those sections for streams.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Entry point for a finished stream fetch, and for a stream shown from its cached state. The
     * task and the pending item are cleared at once, while the dialog switch is posted to handler
     * so it runs on the thread that owns it.
     */
    void showStreamInfo(final AudioItem item, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the progress dialog from the managed set before showDialog(2), which
                    // then calls onPrepareDialog to copy the fields just filled.
                    Audio263635.this.removeDialog(3);
                    Audio263635.this.fillStreamInfo(item, metadata);
                    Audio263635.this.trackInfoScrollY = 0;
                    Audio263635.this.showingTrackInfo = true;
                    Audio263635.this.showDialog(2);
                    Audio263635.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps the current drawable. SEQUENTIAL and any other value
     * restore the shuffle icon in the inactive tint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and the service's playlist, redraws the
     * indicator, stores the mode under PLAYLIST_MODE and shows the message when it is non-empty.
     * Options-menu callers pass null, which skips the toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service copy is reshuffled only when the activity has no playlist, or when
            // hasSameOrder reports that its order differs from the activity's list shuffled just
            // above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.Sample7.Rindu.Ayah.Upin.Ipin.Offline.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously; getShuffleMode reads this key before any playlist
                // or service value.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK shows the repeat-one icon in
     * the active tint, and ALL_TRACKS shows the plain icon in the active tint; any other value is
     * drawn like OFF.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and to the activity's playlist, then redraws the
     * indicator, stores the mode under REPEAT_MODE and shows the message when it is non-empty, in
     * the same way as setShuffleMode.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.Sample7.Rindu.Ayah.Upin.Ipin.Offline.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * A single listener handles both buttons and tells them apart by the which argument. Dismissal
     * with back or an outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when the caller reports playing and the service is playing this
     * screen's playlist; otherwise the play button shows. Both lookups are cached in fields.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                // Exactly one of play and pause takes up space.
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * path the cache service gives for that uri.
     */
    private boolean isCached(final String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * A null uri counts as not new.
     */
    private boolean isNewHtml(final String uri) {
        return uri != null && !uri.equals(this.lastHtml);
    }

    /**
     * First step of the set-as-sound flow where writing system settings needs user consent. It
     * explains the need, then opens the system screen for this package with request code 50.
     * onActivityResult checks access again and continues with checkStoragePermission using the
     * stored pending values.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        this.pendingType = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio263635.this.pendingType = -1;
                        Audio263635.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri opens the settings page for this app alone.
                        intent.setData(Uri.parse("package:" + Audio263635.this.getPackageName()));
                        Audio263635.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio263635.this.pendingType = -1;
                        Audio263635.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio263635.this.pendingType = -1;
                Audio263635.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            // With no service playlist, the new list is handed over directly below.
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service holds some other list, the new one replaces it only if it
                // matches; otherwise the method returns and the service keeps its own list.
                if (!servicePlaylist.isSame(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Carries the service's position over. Its current index is kept while it
                    // still points at the item the service is playing; otherwise the playing item
                    // is looked up in the new list, first as the same item and then by uri.
                    // Example: the service is on index 3 but plays an item found at index 5 of the
                    // new list, so 5 is used.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the player's state, so its rows show whether the service is
                // playing or paused.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Every hand-over in this class resets startPosition to 0.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Reuses one Toast so a new message replaces the text of the one shown rather than queuing
     * behind it; null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Tints the playback controls from a foreground color. -1 means the text color of the theme
     * named by the toolbar_theme attribute, and activeColor is left as it was when that attribute
     * is absent. inactiveColor starts equal to activeColor and is then dimmed through the same
     * theme. Play, pause, previous, next, the title and both time labels get activeColor; shuffle
     * and repeat get inactiveColor until updateModeIndicators runs.
     */
    private void applyToolbarColors(final int color) {
        if (color == -1) {
            final int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeId));
            }
        }
        else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        final int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeId), this.activeColor);
        }
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        final TextView currentView = (TextView) this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeColor);
        }
        final ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalView = (TextView) this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeColor);
        }
    }

    /**
     * Starts SetRingtoneService for one track and sound type (1 ringtone, 2 notification, 4
     * alarm). It checks first that external storage is mounted, a playlist exists, the index is
     * valid, the item is not a live stream and, for ringtones, the device has a telephony radio.
     * Each failed check shows a long toast instead, and the service reports back through
     * SetRingtoneReceiver.
     */
    private void applySound(final int trackIndex, final int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.soundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasCellularRadio() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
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
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The total-time label is looked up on first use and cached; with no such view the text is
     * dropped.
     */
    private void setTotalTime(final String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Starts one track. It marks the index current in the activity's playlist, hands the playlist
     * to the service with auto play off and a start position of 0, and sends the play action with
     * the index. Nothing is sent while the adapter has no item at that index or the service is not
     * connected.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes updateSeekBar refresh the status text from the
            // service's now-playing text.
            this.trackTitleView = null;
            // The play intent doubles as the bind intent, and serviceStarted keeps onStart from
            // binding a second time before the connection arrives.
            if (!this.serviceBound) {
                this.serviceStarted = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateSeekBar();
            }
        }
    }

    /**
     * Looked up on first use and cached; onStop does not clear this field, unlike the seek bar and
     * title view.
     */
    private void setCurrentTime(final String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String genEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names. Any other value throws
     * IllegalArgumentException, so callers must pass one of these three.
     */
    private String soundTypeName(final int type) {
        String name;
        switch (type) {
            case 1:
                name = this.getString(R.string.ringtone);
                break;
            case 2:
                name = this.getString(R.string.notification_sound);
                break;
            case 4:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * The text is also stored, because onSaveInstanceState saves it and the player receiver
     * compares it with the no_track text.
     */
    private void setStatusText(final String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the track resource arrays. A
     * blank playlist that carries the current shuffle and repeat modes and this class name is
     * first published as the manager's current playlist. The result returns as PLAYLIST_EXPANDED
     * and is saved to the JSON file, and the refresh spinner runs until the expanded or error
     * broadcast hides it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.Audio263635.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio263635_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio263635/playlist_741347_647135_263635";
        builder.folderMode = Playlist.PlaylistFolderMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Audio263635_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio263635_track_files);
        intent.putExtra("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio263635_track_titles);
        intent.putExtra("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio263635_track_descriptions);
        intent.putExtra("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio263635_track_types);
        intent.putExtra("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME", "Audio263635_playlist.json");
        intent.putExtra("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshItem();
    }

    /**
     * Shows the current playlist: the first call creates the adapter, later calls swap its
     * playlist, and the list then scrolls to the row savePlaybackState stored under listIndex.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio263635));
            }
            else {
                final AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh starts track 0 when the service is stopped, or when it is paused
            // on a list that does not match. && binds tighter than ||, so a stopped service starts
            // whether or not the lists match, and pendingRefresh is cleared in every case.
            if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
                final boolean same = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !same) {
                    this.playTrack(0);
                }
                this.pendingRefresh = false;
            }
        }
    }

    /**
     * The stored REPEAT_MODE wins, with OFF as its default; the playlist and then the service are
     * consulted only when no preferences object is available. valueOf throws for a stored name
     * that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.Sample7.Rindu.Ayah.Upin.Ipin.Offline.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode, using the PLAYLIST_MODE key and SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.Sample7.Rindu.Ayah.Upin.Ipin.Offline.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state and current index, in this activity's private preferences. Nothing
     * is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected, a playlist is loaded and the service's playlist
     * matches it; most updates driven by the service are gated on this.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before API level M, writing system settings needs no runtime grant, so it counts as held.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Both the blinker and the time view must exist; the view ends up visible whatever phase the
     * blink was in.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasCellularRadio() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having a radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Turns the refresh item into a progress spinner, or records the request when the menu has not
     * been built yet.
     */
    private void showRefreshItem() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.progressPending = false;
        }
        else {
            this.progressPending = true;
        }
    }

    /**
     * Clears the spinner and any recorded request.
     */
    private void hideRefreshItem() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.progressPending = false;
    }

    /**
     * Returns the bar and the current time to zero, looking the bar up again if onStop cleared it.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Looks up the seek bar again on every call, because onStop clears it. The bar is enabled only
     * while the service plays this screen's playlist; a prepared service gives it its duration as
     * the maximum and shows position and total time, an unprepared one sets it to 0, and any other
     * case disables it.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        // The status text is refreshed here only when the title view has been
                        // cleared, as playTrack and onStop do.
                        this.setStatusText(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(TimeFormat.format(duration));
                    }
                    else {
                        this.setTotalTime("0:00");
                    }
                    // Starts the poller, which keeps rescheduling itself while the service plays.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is set on every call. Only user drags seek, and only while this
                // playlist is the one playing; the time label follows the thumb in both cases.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio263635.this.audioService != null) {
                            if (Audio263635.this.isPlayingPlaylist()) {
                                Audio263635.this.audioService.seekTo(progress);
                            }
                            Audio263635.this.setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the activity's playlist as the manager's current one and asks the manager to write
     * it to the JSON file. Completion arrives as PLAYLIST_SAVED, which the receiver takes no
     * action on.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.Audio263635.PlaylistManager.action.SAVE", null, this, Audio263635_PlaylistManager.class);
        intent.putExtra("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME", "Audio263635_playlist.json");
        Audio263635_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Both getters read preferences first, so the indicators show the last chosen modes even
     * before a playlist loads.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public final void onTrackSelected(final int index) {
        if (index >= 0) {
            this.playTrack(index);
            genEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id is the action code that onContextItemSelected switches on, and its
     * item id is the track index: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Info is
     * offered only for a non-null item and ringtone only with a telephony radio.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.hasCellularRadio()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio263635_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio263635.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen opened by requestWriteSettings. If
     * access is now held, the pending action continues through checkStoragePermission; if not, it
     * is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingTrackIndex != -1) {
                    this.checkStoragePermission(this.pendingType, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play, pause and stop send actions to the service. Previous and
     * next go to the service only while it plays this playlist; otherwise they move the activity's
     * selection and redraw the list, or toast when there is no playlist.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // With no playlist the service is told to play index 0.
                    intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    genEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, so two taps starting from
                // OFF give ALL_TRACKS.
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean handled;
        // Context menu entries carry the action in their group id and the track index in their
        // item id, as built by onCreateTrackContextMenu. An item id of -1 is not a track and goes
        // to the superclass.
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 need write-settings access first. With access held the flow goes
                // straight to the storage check; otherwise it detours through the system settings
                // screen.
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.checkStoragePermission(1, itemId);
                            break;
                        }
                        this.requestWriteSettings(1, itemId);
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.checkStoragePermission(2, itemId);
                            break;
                        }
                        this.requestWriteSettings(2, itemId);
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.checkStoragePermission(3, itemId);
                            break;
                        }
                        this.requestWriteSettings(3, itemId);
                    }
                    break;
                case 4:
                    if (this.shareMenuEnabled) {
                        // When describeTrack returns empty text, sharing falls back to the
                        // listening_to string with the app label.
                        Intent intent;
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                final String description = this.describeTrack(item);
                                final String text = description.length() == 0
                                        ? this.getString(R.string.listening_to, AppLabels.getLabel(this, this.appNameResId)) : description;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Info only records the item; showDialog(3) leads to onPrepareDialog, which starts
                // the fetch.
                case 6:
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.pendingTrackInfoItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download a downloadable, non-live item through the bound cache
                // service, or with a DOWNLOAD intent when it is unbound. The third download
                // argument and the AUTOPLAY extra are true for 11 and false for 12.
                case 11:
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, true);
                            }
                            else {
                                final Intent intent = new Intent("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FROM_URI", item.uri);
                                intent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            genEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, false);
                                break;
                            }
                            final Intent intent = new Intent("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FROM_URI", item.uri);
                            intent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen track.
                case 14: {
                    this.playTrack(itemId);
                    genEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    this.playTrack(itemId);
                    genEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop apply only when the chosen row is the current track of the list
                // the service is playing.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // Restarts a track from the beginning. For the track being played the service
                // seeks to 0 and the cached progress is reset; for any other track only the cached
                // progress is reset, which needs the cache service. The list is redrawn when
                // anything changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        }
                        else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy through the bound cache service, or with a DELETE intent
                // when it is unbound.
                case 19:
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(item.uri);
                                break;
                            }
                            final Intent intent = new Intent("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FROM_URI", item.uri);
                            this.startService(intent);
                        }
                    }
                    break;
                // Unknown groups go to the superclass, and its result is returned directly.
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio263635_activity_title);
        // Inflates the playback controls into the stub; NO_ID leaves the inflated root with the id
        // from its own layout instead of replacing it.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler must be found here, because later code calls getAdapter on it without
        // checking for null.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppLabels.getDefaultId(this);
        }
        // True when a track-info dialog was showing or a fetch was pending before recreation; it
        // then changes the playlist load age from 86400000 to 0.
        boolean trackInfoActive;
        // Restores the track-info fields, the title and the menu flags that onSaveInstanceState
        // stored; a saved status text is put back into the title view at once.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                trackInfoActive = true;
            }
            else {
                trackInfoActive = this.showingTrackInfo;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoActive = false;
        }
        this.pendingRefresh = false;
        // While the manager is already loading or expanding for this screen, no new request is
        // made, and the answer arrives through the receiver registered in onStart.
        if (!Audio263635_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio263635_track_types, R.array.Audio263635_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // 86400000 ms is 24 hours; 0 is passed instead while track info was showing or
                // being fetched.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            }
            else {
                // A list that is not expandable is built directly from the four resource arrays
                // and shown at once.
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio263635/playlist_741347_647135_263635";
                final Playlist.PlaylistBuilder builder = playlistBuilder.fromResources(this, R.array.Audio263635_track_files, R.array.Audio263635_track_titles, R.array.Audio263635_track_descriptions, R.array.Audio263635_track_types);
                builder.folderMode = Playlist.PlaylistFolderMode.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.activityClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshList();
            }
        }
        else {
            if (bundle == null) {
                // A fresh start while the manager is busy still needs to know whether the list is
                // expandable, because no saved state holds that.
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio263635_track_types, R.array.Audio263635_track_files);
            }
            if (Audio263635_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }
        // The volume keys adjust playback volume while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Records the rotation at creation time.
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 selects the theme's toolbar text color until onToolbarSwatchReady supplies a color.
        this.applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info from the trackInfo fields and dialog 3 is an indeterminate
     * progress dialog; any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio263635.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio263635.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling abandons the fetch: the task is cancelled and the dialog removed, so
                // the next request builds it anew. When no task is running, cancelling leaves the
                // state as it is.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio263635.this.trackInfoTask != null) {
                            Audio263635.this.trackInfoTask.cancel(true);
                            Audio263635.this.trackInfoTask = null;
                            Audio263635.this.pendingTrackInfoItem = null;
                            Audio263635.this.removeDialog(3);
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
     * Share is pinned to the toolbar when enabled and removed otherwise. The refresh item is kept
     * only when needRefresh is set; its reference lets showRefreshItem turn it into a spinner, and
     * a spinner requested earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.showRefreshItem();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancelling the fetch keeps its result from being delivered after destruction; the service
     * reference is dropped as well.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list scroll is saved before the rebuild so refreshList can return to the same
            // row.
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                genEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text prefers the service's now-playing text, unless it is the no_track
            // placeholder, plus the uri of a remote item. Without a prepared service it describes
            // the playlist's current item, and with neither source it names the app.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + current.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeTrack(this.playlist.getCurrentItem());
                }
                final String text = shareText.length() == 0
                        ? this.getString(R.string.listening_to, AppLabels.getLabel(this, this.appNameResId)) : shareText;
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items apply the mode but report unhandled, so the superclass also
            // receives them.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Anything not handled here is also offered to the superclass.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position and player state each time the screen leaves the foreground, and
     * clears the flag that onRetainCustomNonConfigurationInstance sets.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Contents are applied only while showingTrackInfo is true and the dialog view exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream details, description) shows
                // its heading, separator line and text together, or hides all three when its field
                // is null or empty.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out; a scroll
                            // applied earlier would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio263635.this.trackInfoScrollY);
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
            // Dialog 3 is the progress dialog. Preparing it starts the fetch for the item chosen
            // in the context menu: live streams go through HtmlFetchTask, assets through
            // AssetFetchTask and everything else through FileInfoTask.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose uri equals lastHtml is shown with empty metadata instead of
                    // being fetched again.
                    if (this.isNewHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        // HtmlFetchTask fetches from the stream uri, and TrackFetchListener
                        // receives its result.
                        final HtmlFetchTask task = new HtmlFetchTask(new TrackFetchListener(this, item));
                        this.trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                    else {
                        this.showStreamInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    this.pendingTrackInfoItem = item;
                    // Shoutcast text is cleared so that section stays hidden for non-stream
                    // tracks; tags that can't be read leave artist, album and year empty.
                    final TrackInfoListener listener = new TrackInfoLoadedListener(this, item);
                    if (item.isAsset()) {
                        final AssetFetchTask task = new AssetFetchTask(listener);
                        this.trackInfoTask = task;
                        try {
                            final String uri = item.uri;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            // Asset tracks sit under the playlist folder when it is non-empty:
                            // folder "music" and uri "a.mp3" open "music/a.mp3". Otherwise the uri
                            // alone is the asset path.
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        }
                        catch (IOException ex) {
                            // An asset that cannot be opened clears the fetch state and posts
                            // TrackInfoShowRunnable for the item.
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new TrackInfoShowRunnable(this, item));
                            }
                        }
                    }
                    else {
                        final FileInfoTask task = new FileInfoTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else if (this.handler != null) {
                // Without a pending item the error runnable is posted instead.
                this.handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries for the stored shuffle and repeat modes each time the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            final SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                final MenuItem modeItem = shuffleSubmenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            final SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {
                int itemId;
                switch (this.getRepeatMode()) {
                    case OFF: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                final MenuItem modeItem = repeatSubmenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes the storage-permission step. A grant applies the pending track with the sound type
     * for its request code, where 3 maps to 4; a denial does nothing. The pending values are
     * cleared in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.applySound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.applySound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.applySound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * When the screen returns with an expandable list, the banner is refreshed and the manager's
     * stored status decides what follows: EXPANDED leads to a new expansion and SAVED to a load
     * with the 86400000 ms maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio263635_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match the ones onCreate reads. The dialog's scroll offset is captured only while the
     * dialog is showing, and the pending item is written only when it is non-null.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Runs on each return to the foreground. It binds the player service with the START action
     * unless bound or already requested, registers each receiver only if it is not registered yet,
     * and refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        // serviceStarted is set before the connection arrives so a second onStart does not bind
        // again; onStop resets it after unbinding.
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            final Intent intent = new Intent("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.serviceReceiver == null) {
            // Receives the player's state, now-playing text, position, track-change and error
            // broadcasts.
            final IntentFilter filter = new IntentFilter("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.STATE_CHANGED");
            filter.addAction("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.serviceReceiver = new AudioServiceReceiver();
            if (this.serviceReceiver != null) {
                this.registerReceiver(this.serviceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            // Success and failure reports from SetRingtoneService.
            final IntentFilter filter = new IntentFilter("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            // Load, save, expand and error reports from the playlist manager.
            final IntentFilter filter = new IntentFilter("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.Audio263635.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.Audio263635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.Audio263635.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.Audio263635.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.Audio263635.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // While audioService is still null this disables the bar, until onServiceConnected calls
        // it again.
        this.updateSeekBar();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache check, unbinds when bound or a bind is pending, unregisters the
     * receivers, and forgets the cached views so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio263635_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding also covers a bind that was requested but has not connected yet, because
        // bindService already registered the connection.
        if (this.serviceBound || this.serviceStarted) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }
        if (this.serviceReceiver != null) {
            this.unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshItem();
    }

    /**
     * A background of -1 leaves the controls' background unchanged; the foreground goes to
     * applyToolbarColors, where -1 means the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Toasts the outcome of SetRingtoneService. A type extra that is absent defaults to 1, the
     * ringtone name, and an absent error message shows nothing.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                Audio263635.this.showToast(Audio263635.this.getString(R.string.ringtone_set, Audio263635.this.soundTypeName(intent.getIntExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.RINGTONE_TYPE", 1))));
            }
            else if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.ERROR".equals(action)) {
                Audio263635.this.showToast(intent.getStringExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.ERROR_MESSAGE"));
            }
        }
    }

    /**
     * Takes the playlists the manager service produces and installs them in the activity, the list
     * and the player service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            boolean handOver = true;
            final String action = intent.getAction();
            if ("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.Audio263635.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // handOver is decided before the playlist is replaced: it stays true only when the
                // service is connected and holds no playlist or one that matches the activity's
                // old list. A null service clears it, so the hand-over below runs only with a
                // connected service.
                if (Audio263635.this.audioService == null
                        || Audio263635.this.audioService.getPlaylist() != null && !Audio263635.this.audioService.getPlaylist().matches(Audio263635.this.playlist)) {
                    handOver = false;
                }
                // The stored modes override whatever the manager's list carries.
                final Playlist.RepeatMode repeatMode = Audio263635.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio263635.this.getShuffleMode();
                final Playlist currentPlaylist = Audio263635_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio263635.this.playlist = currentPlaylist;
                    Audio263635.this.playlist.repeatMode = repeatMode;
                    Audio263635.this.playlist.shuffleMode = shuffleMode;
                    Audio263635.this.syncServicePlaylist(Audio263635.this.playlist);
                    Audio263635.this.refreshList();
                    Audio263635.this.updateModeIndicators();
                    // Writes the loaded list back to the file once the modes are applied.
                    Audio263635.this.savePlaylist();
                    if (handOver) {
                        Audio263635.this.audioService.setPlaylist(Audio263635.this.playlist);
                        Audio263635.this.audioService.startPosition = 0;
                    }
                    Audio263635.this.updateSeekBar();
                    // A paused service gets the blinking time back after the list swap.
                    if (Audio263635.this.audioService != null && Audio263635.this.isPlayingPlaylist()
                            && Audio263635.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio263635.this.startBlinking();
                    }
                }
            }
            else if ("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.Audio263635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is rebuilt from resources.
                Audio263635.this.expandPlaylist();
            }
            else if ("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.Audio263635.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio263635.this.audioService == null
                        || Audio263635.this.audioService.getPlaylist() != null && !Audio263635.this.audioService.getPlaylist().matches(Audio263635.this.playlist)) {
                    handOver = false;
                }
                final Playlist.RepeatMode repeatMode = Audio263635.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio263635.this.getShuffleMode();
                final Playlist currentPlaylist = Audio263635_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio263635.this.playlist = currentPlaylist;
                    Audio263635.this.playlist.repeatMode = repeatMode;
                    Audio263635.this.playlist.shuffleMode = shuffleMode;
                    Audio263635.this.syncServicePlaylist(Audio263635.this.playlist);
                    Audio263635.this.refreshList();
                    Audio263635.this.updateModeIndicators();
                    if (handOver) {
                        Audio263635.this.audioService.setPlaylist(Audio263635.this.playlist);
                        Audio263635.this.audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when no playlist was produced.
                Audio263635.this.hideRefreshItem();
            }
            else if (!"com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.Audio263635.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.Audio263635.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch; PLAYLIST_SAVED needs no action.
                final String status = intent.getStringExtra("com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws when the status is not a PlaylistStatus name; only
                    // ERROR_EXPANDING stops the spinner.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio263635.this.hideRefreshItem();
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
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Mirrors player broadcasts into the controls, but only while the service is playing this
     * screen's playlist; broadcasts about other lists are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio263635.this.isPlayingPlaylist()) {
                if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.STATE");
                    intent.getIntExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.PLAYER_TYPE", 0);
                    // STATE carries a PlaybackState name, and valueOf throws for a null or unknown
                    // one. Preparing zeroes the time and shows pause, Stopped resets and clears a
                    // real title, Playing resyncs the bar, and Paused shows play and starts the
                    // blink.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (Audio263635.this.audioService != null) {
                                Audio263635.this.setStatusText(Audio263635.this.audioService.getNowPlayingText());
                            }
                            Audio263635.this.updatePlayPauseButtons(true);
                            Audio263635.this.stopBlinking();
                            if (Audio263635.this.seekBar != null) {
                                Audio263635.this.seekBar.setProgress(0);
                            }
                            Audio263635.this.setCurrentTime("0:00");
                            break;
                        case Stopped:
                            Audio263635.this.resetSeekBar();
                            Audio263635.this.updatePlayPauseButtons(false);
                            Audio263635.this.stopBlinking();
                            // The title is blanked only when it holds something other than the
                            // no_track text, so that placeholder stays.
                            if (Audio263635.this.statusText != null
                                    && !Audio263635.this.statusText.equals(Audio263635.this.getString(R.string.no_track))) {
                                Audio263635.this.setStatusText("");
                            }
                            break;
                        case Playing: {
                            Audio263635.this.updateSeekBar();
                            Audio263635.this.updatePlayPauseButtons(true);
                            Audio263635.this.stopBlinking();
                            break;
                        }
                        case Paused:
                            Audio263635.this.updatePlayPauseButtons(false);
                            Audio263635.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Each state change redraws the rows so their playing markers follow the
                    // player.
                    final RecyclerView.Adapter adapter = Audio263635.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio263635.this.seekBar != null) {
                        // A position extra that is absent moves the bar to 0.
                        final int position = intent.getIntExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.SEEK_POSITION", 0);
                        Audio263635.this.seekBar.setProgress(position);
                        Audio263635.this.setCurrentTime(TimeFormat.format(position));
                    }
                }
                else if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. Real text is blanked when the service is stopped
                    // and the title already holds real text.
                    if (text != null && text.length() != 0) {
                        if (Audio263635.this.audioService != null && Audio263635.this.audioService.getState() == AudioService.PlaybackState.Stopped
                                && Audio263635.this.statusText != null
                                && !Audio263635.this.statusText.equals(Audio263635.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    else {
                        text = Audio263635.this.getString(R.string.no_track);
                    }
                    Audio263635.this.setStatusText(text);
                }
                else if (!"com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.TRACK_CHANGED".equals(action)
                        && "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.ERROR".equals(action)) {
                    // Only ERROR reaches this branch, and TRACK_CHANGED is ignored; a present
                    // message replaces the title.
                    final String message = intent.getStringExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.ERROR_MESSAGE");
                    if (message != null) {
                        Audio263635.this.setStatusText(message);
                    }
                }
            }
        }
    }

    // Brings the cache entries of the playlist in line with the player's current state.
    final class CacheCheckTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground reads it without a check.
         */
        Audio263635 activity;

        /**
         * Runs on the task's worker thread and reports whether any cache entry changed. With the
         * player connected, each playlist item is checked in order, stopping early once the task
         * is cancelled.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                final boolean cachingEnabled = CachePreferences.isCacheEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean samePlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared against
                    // as the current item.
                    final AudioItem current = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(current);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // An entry marked available is marked unavailable when caching is
                                // off or its file is gone, so disabling caching flips every
                                // available entry.
                                if (cacheItem.fileAvailable && !(cachingEnabled && this.activity.isCached(uri))) {
                                    this.activity.audioCacheService.setFileAvailable(uri, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState status = cacheItem.state;
                                // With auto download on, queued entries of downloadable, non-live
                                // items start downloading.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    // Entries still marked playing or streaming that are not the
                                    // current item of this list are reset to STOPPED.
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's entry takes the player's state: STREAMING or
                            // PLAYING while playing, PAUSED while paused; any other state leaves
                            // it as it is.
                            if (samePlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player connection only file availability is checked.
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.audioCacheService.hasItem(uri) && this.activity.audioCacheService.getItem(uri).fileAvailable
                                    && !(cachingEnabled && this.activity.isCached(uri))) {
                                this.activity.audioCacheService.setFileAvailable(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                if (this.activity.playlist != null) {
                    final AudioCacheService service = this.activity.audioCacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the list only when something changed and the task
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean) o;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
