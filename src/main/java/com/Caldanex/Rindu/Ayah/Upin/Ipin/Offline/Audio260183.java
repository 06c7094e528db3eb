/*
 * Runs an audio playlist screen: it lists the tracks, drives AudioService, and keeps the play,
 * seek, shuffle and repeat controls in step with the service's broadcasts. The playlist is built
 * from resource arrays or, when expandable, loaded, expanded and saved as JSON by
 * Audio260183_PlaylistManager, which answers by broadcast. The playlist field is the shared state
 * that the service connection, the receivers and CacheSyncTask compare with the service's playlist
 * through matches. onStart binds the service and registers receivers; onStop saves, unbinds and
 * unregisters. Context menu actions set sounds, show track info, share or request downloads.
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

/**
 * The activity is its own click listener for the transport and mode buttons and its own
 * TrackSelectListener and ContextMenuListener for AudioListAdapter; refreshPlaylistList hands the
 * activity to the adapter constructor three times, and the adapter reports rows by their index in
 * the playlist.
 */
public class Audio260183 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.TrackSelectListener, AudioListAdapter.ContextMenuListener {
    private static boolean defaultFlag = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set from the darker swatch in onToolbarSwatchReady and used as the music controls'
     * background; a swatch of -1 leaves it unset.
     */
    private int toolbarColor;
    /**
     * Mirrors the last text given to setTrackTitle, even when the title view is missing, so it can
     * be saved under "StatusText" and compared with the no_track string by the service receiver.
     */
    private String statusText;
    /**
     * Pulled out of the binder in onServiceConnected and cleared in onDestroy. Most uses check it
     * for null or rely on isCurrentPlaylistPlaying, which is false while it is null, because
     * clicks, menus and broadcasts can arrive before the connection exists.
     */
    private AudioService audioService;
    /**
     * The three receivers are non-null exactly while registered: onStart registers one only when
     * its field is null, and onStop unregisters it and nulls the field, so repeated onStart calls
     * never register twice.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheServiceBound;
    /**
     * Set by cacheConnection; the context menu and CacheSyncTask call it directly when present,
     * and downloads and deletes otherwise fall back to intents sent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop; onPostExecute checks isCancelled, so a cancelled run does
     * not touch the list.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The inflated audio_track_info layout of dialog 2, kept so onPrepareDialog can fill its
     * sections and onSaveInstanceState can read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info ScrollView; it is measured in onSaveInstanceState, restored
     * in onCreate, reset to 0 by showTrackInfo for each new track and applied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what dialog 2 shows; applyTrackMetadata fills them, they survive
     * recreation through the saved state bundle, and onPrepareDialog hides every section whose
     * string is null or empty, while an empty title falls back to track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is up; it is parcelled as
     * "GettingTrackInfo" so a fetch interrupted by recreation can start again, and showTrackInfo
     * or a cancel of the progress dialog clears it.
     */
    AudioItem pendingTrack;
    /**
     * The running fetch for pendingTrack; the progress dialog's cancel and onDestroy cancel it,
     * and showTrackInfo drops the reference once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream uri that isNewInfoUrl compares against; a live stream whose uri equals it is not
     * fetched and its dialog opens with TrackMetadata.empty(). Declared volatile so a write made
     * on any thread is seen by later reads on another; saved under the key "LastBad7Html".
     */
    volatile String lastInfoUrl;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding by the
     * playlist manager; it picks the load path in onCreate and gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistList or service connection starts track 0 and clears it;
     * onCreate resets it to false.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null before the menu exists or when the refresh item was removed;
     * showRefreshAction swaps its action view for a progress spinner.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that the spinner was asked for while refreshItem was still null, so
     * onCreateOptionsMenu shows it once the item exists; it is also saved as
     * "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists and
     * saved as "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be on screen; the dialog's OK button and cancel clear it,
     * and onCreate uses it to choose the playlist's maximum age.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; the service keeps its own through setPlaylist, and
     * isCurrentPlaylistPlaying, the receivers and CacheSyncTask compare the two with matches.
     */
    private Playlist playlist;
    private StatusListener cacheListener;
    /**
     * Views are looked up lazily with findViewById and cached; onStop nulls trackTitleView and
     * seekBar so they are looked up again after the next start, and playTrack nulls trackTitleView
     * so updateSeekBar reloads the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate replaces it with AppLabels.getDefaultId; both share actions use its label
     * when no track text exists.
     */
    int sourceId = -1;
    /**
     * The what value (1 ringtone, 2 notification, 3 alarm) and track index of a set-as request
     * waiting on a permission or settings screen; -1 in both means none is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the text of the current toast
     * instead of creating another toast.
     */
    private Toast toast = null;
    /**
     * activeColor tints the transport icons, time labels and active mode icons, inactiveColor the
     * inactive mode icons; both start equal and are replaced by applyToolbarTheme from onCreate
     * and onToolbarSwatchReady.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop; bindRequested is
     * true from a bindService call until onStop, so onStart does not bind again while a connection
     * is pending or live.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The four context menu flags are checked both when the menu is built and when an item is
     * chosen; shareActionEnabled only decides whether the share item stays in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The visibility the blink runnable applies next; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that created the
     * activity; showTrackInfo and onPrepareDialog post their dialog work through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Handles the binding to AudioService made in onStart and playTrack.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Assumes the binder is a ServiceBinder whose serviceRef holds the AudioService; any
            // other binder type would throw ClassCastException here.
            Audio260183.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio260183.this.serviceBound = true;
            // The seek bar is brought up to date first, and a service that is already paused
            // starts the blinking time label right away.
            Audio260183.this.updateSeekBar();
            if (Audio260183.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio260183.this.startBlinking();
            }
            // Reconciles the two playlists. If the service holds a non-empty playlist that matches
            // the local one, the activity adopts the service's object and gives it to the adapter;
            // if the service has none or an empty one, it receives the local playlist. A
            // non-matching service playlist is left alone, so the screen shows its own list while
            // the service plays another.
            if (Audio260183.this.playlist != null && Audio260183.this.audioService != null) {
                Playlist servicePlaylist = Audio260183.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio260183.this.playlist.matches(servicePlaylist)) {
                        Audio260183.this.playlist = servicePlaylist;
                        Audio260183.this.audioService.startPosition = 0;
                        Audio260183.this.audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) Audio260183.this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio260183.this.audioService.setPlaylist(Audio260183.this.playlist);
                    Audio260183.this.audioService.startPosition = 0;
                    Audio260183.this.audioService.setAutoPlay(false);
                }
                // A refresh that was waiting for the service now starts track 0, and the flag is
                // cleared so this happens once.
                if (Audio260183.this.pendingRefresh) {
                    Audio260183.this.playTrack(0);
                    Audio260183.this.pendingRefresh = false;
                }
            }
            // Mode icons are redrawn from the saved preferences, not from either playlist.
            Audio260183.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; bindRequested stays true, so onStart does not issue a
            // second bindService while the existing binding waits for the service to come back.
            Audio260183.this.serviceBound = false;
        }
    };
    /**
     * Same binder pattern for AudioCacheService; on connect it asks the service for the cache data
     * file "Audio260183_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio260183.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio260183.this.cacheServiceBound = true;
            Audio260183.this.cacheService.requestCache("Audio260183_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio260183.this.cacheServiceBound = false;
            Audio260183.this.cacheListener = null;
        }
    };
    // Toggles the current time label while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each call shows the label if blinkVisible is true and hides it otherwise, then flips the
        // flag; starting from false the label goes invisible, visible, invisible and so on.
        // Nothing happens before currentTimeView has been looked up.
        @Override
        public final void run() {
            if (Audio260183.this.currentTimeView != null) {
                if (Audio260183.this.blinkVisible) {
                    Audio260183.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio260183.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio260183.this.blinkVisible = !Audio260183.this.blinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and current time once, then reposts itself after 1000 ms while isPlaying
     * is true; the loop ends by itself when playback stops or when the service or seek bar
     * reference is gone. A position of -1 is passed to the bar as is and the label shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio260183.this.audioService != null) {
                if (Audio260183.this.seekBar != null) {
                    int position = Audio260183.this.audioService.getPosition();
                    if (position != -1) {
                        Audio260183.this.seekBar.setProgress(position);
                        Audio260183.this.setCurrentTime(TimeFormat.format(position));
                    } else {
                        Audio260183.this.seekBar.setProgress(position);
                        Audio260183.this.setCurrentTime("0:00");
                    }
                    if (Audio260183.this.audioService.isPlaying()) {
                        Audio260183.this.seekBar.postDelayed(Audio260183.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one track. With a title, whichever of album, artist and year are
     * set are added in brackets in that order, comma-separated: title "Song", album "Live", year
     * "2001" gives "Song (Live, 2001)". A remote track then gets a space and its uri. Without a
     * title the uri alone is used, or "" when that is empty too, and a null track gives "". The
     * result is always formatted into listening_to.
     */
    private String buildTrackDescription(AudioItem track) {
        String trackDescription;
        if (track != null) {
            trackDescription = track.title;
            if (trackDescription != null && trackDescription.length() > 0) {
                String metaAlbum = track.album;
                String metaArtist = track.artist;
                String metaYear = track.year;
                boolean hasAlbum = metaAlbum != null && metaAlbum.length() > 0;
                boolean hasArtist = metaArtist != null && metaArtist.length() > 0;
                boolean hasYear = metaYear != null && metaYear.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = trackDescription + " (";
                    if (hasAlbum) {
                        details = details + metaAlbum;
                        if (hasArtist) {
                            details = details + ", " + metaArtist;
                        }
                        if (hasYear) {
                            details = details + ", " + metaYear;
                        }
                    } else if (hasArtist) {
                        details = details + metaArtist;
                        if (hasYear) {
                            details = details + ", " + metaYear;
                        }
                    } else if (hasYear) {
                        details = details + metaYear;
                    }
                    trackDescription = details + ")";
                }
                if (track.isRemote()) {
                    if (trackDescription.length() > 0) {
                        trackDescription = trackDescription + " ";
                    }
                    trackDescription = trackDescription + track.uri;
                }
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    trackDescription = track.uri;
                } else {
                    trackDescription = "";
                }
            }
        } else {
            trackDescription = "";
        }
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Sets up the ringtone, notification or alarm sound once the storage write permission is
     * granted. The values of what are 1 ringtone, 2 notification and 3 alarm. The pair is stored
     * first, because the rationale dialog, the permission callback and onActivityResult all read
     * it back.
     */
    private void setAudioAsWithPermission(int what, int trackIndex) {
        this.pendingRequestCode = what;
        this.pendingRequestArg = trackIndex;
        // Below API 23 storage permission is granted at install, so this check passes and the
        // sound is set straight away.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after the user has denied the
            // permission once without choosing not to be asked again; the dialog then explains the
            // request before asking.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio260183.this.pendingRequestCode = -1;
                                Audio260183.this.pendingRequestArg = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored what value, 1 to 3, which
                                // onRequestPermissionsResult maps back to a ringtone type and
                                // pairs with pendingRequestArg.
                                ActivityCompat.requestPermissions(Audio260183.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio260183.this.pendingRequestCode);
                                break;
                            default:
                                Audio260183.this.pendingRequestCode = -1;
                                Audio260183.this.pendingRequestArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio260183.this.pendingRequestCode = -1;
                        Audio260183.this.pendingRequestArg = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system prompt is shown at once with what as its
                // request code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, what);
            }
        } else {
            // Permission is already held: the sound is set now and the pair cleared; a what
            // outside 1 to 3 sets nothing but is cleared too.
            switch (what) {
                case 1:
                    setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingRequestArg = -1;
        }
    }

    /**
     * Asks the playlist manager service to read "Audio260183_playlist.json" no older than the
     * given age; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter leads to expandPlaylist. onCreate passes 0 while a track info dialog is being
     * restored and 86400000 ms, 24 hours, otherwise; onRestart passes 24 hours.
     */
    private void loadPlaylist(long maxPlaylistAgeMillisecs) {
        Intent loadIntent = new Intent("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260183.PlaylistManager.action.LOAD", null, this, Audio260183_PlaylistManager.class);
        loadIntent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME", "Audio260183_playlist.json");
        loadIntent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Fills the dialog fields for one track. The check against TrackMetadata.empty() is by
     * reference, so only that instance or null counts as no metadata. A song title from the stream
     * goes under the track title after an empty line: title "Radio" and song "Hit" give "Radio",
     * an empty line, then "Hit". Artist, album and year are always cleared, so dialog 2 hides
     * those sections, and the description comes from the track itself.
     */
    private void applyTrackMetadata(AudioItem track, TrackMetadata metaData) {
        if (metaData != null && metaData != TrackMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            if (metaData.getSongTitle().length() > 0) {
                this.trackInfoTitle = track.title + newLine + newLine + metaData.getSongTitle();
            } else {
                this.trackInfoTitle = track.title;
            }
            // Builds one line each for online or offline, current and unique listeners, peak,
            // maximum and bitrate. An online value of 0 counts as offline.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(metaData.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    .append(newLine)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metaData.currentListeners), Integer.valueOf(metaData.uniqueListeners))).append(newLine)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metaData.peakListeners))).append(newLine)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metaData.maxListeners))).append(newLine)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metaData.bitrate))).toString();
        } else {
            // Without metadata the stream section is emptied so onPrepareDialog hides it.
            this.trackInfoTitle = track.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = track.description;
    }

    /**
     * Ends a track info fetch. The task and pending track are dropped at once, and the dialog swap
     * is posted to handler so it runs on the handler's thread whichever thread calls this:
     * progress dialog 3 is removed, the fields are filled, the scroll goes back to the top and
     * dialog 2 is shown, which runs onPrepareDialog.
     */
    void showTrackInfo(final AudioItem track, final TrackMetadata metaData) {
        this.trackInfoTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio260183.this.removeDialog(3);
                    Audio260183.this.applyTrackMetadata(track, metaData);
                    Audio260183.this.trackInfoScrollY = 0;
                    Audio260183.this.showingTrackInfo = true;
                    Audio260183.this.showDialog(2);
                    Audio260183.this.isNewInfoUrl(track.uri);
                }
            });
        }
    }

    /**
     * Colors the shuffle button for a mode. SHUFFLE only changes the tint to activeColor and keeps
     * the current image; SEQUENTIAL and any other value reload the shuffle image and tint it
     * inactiveColor. A missing button makes this a no-op.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the icon and the
     * preferences, in that order. SHUFFLE reorders the local list; the service's list is reordered
     * only when there is no local list or hasSameOrder reports that the two orders differ.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist;
        if (this.audioService != null) {
            audioServicePlaylist = this.audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !audioServicePlaylist.hasSameOrder(this.playlist) : true)) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // Stored as the enum name under "PLAYLIST_MODE" in the shared preferences file that
        // getShuffleMode reads back; commit writes synchronously before returning.
        SharedPreferences preferences = getSharedPreferences("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The options menu passes null, so only the shuffle button press shows a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Colors the repeat button: ONE_TRACK switches to the repeat-one image, ONE_TRACK and
     * ALL_TRACKS end up tinted activeColor, and OFF or any other value shows the plain repeat
     * image in inactiveColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service first, then the local playlist, the icon and the
     * "REPEAT_MODE" preference that getRepeatMode and onPrepareOptionsMenu read; a null service or
     * playlist is skipped.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One click listener serves both buttons, so callers tell OK from Cancel by the which
     * argument; cancelling the dialog, such as with the back key, calls the separate cancel
     * listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows exactly one of the play and pause buttons. The argument counts only when the service
     * also holds a matching playlist: true with a different service playlist still shows play.
     * Both buttons are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean audioSourceCurrentAndPlaying) {
        boolean isPlaying = audioSourceCurrentAndPlaying && isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is connected, the uri is non-empty and a file exists at the
     * cache service's path for that uri; this touches the disk and is called from CacheSyncTask's
     * background work.
     */
    private boolean isCachedFilePresent(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
    }

    /**
     * False for a null uri and for the uri stored in lastInfoUrl, true for any other; equals
     * compares case-sensitively.
     */
    private boolean isNewInfoUrl(String url) {
        return url != null && !url.equals(this.lastInfoUrl);
    }

    /**
     * Shows a confirmation and, on the positive button, opens the system write-settings page for
     * this package. The result returns in onActivityResult with code 50, and the negative button,
     * any other button or a cancel drops the pending request.
     */
    private void requestWriteSettingsThenSetAs(int what, int trackIndex) {
        // The pair is stored before the dialog so onActivityResult can resume the request when the
        // settings screen returns.
        this.pendingRequestCode = what;
        this.pendingRequestArg = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio260183.this.pendingRequestCode = -1;
                        Audio260183.this.pendingRequestArg = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline"));
                        // Request code 50 is the one onActivityResult watches for.
                        Audio260183.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio260183.this.pendingRequestCode = -1;
                        Audio260183.this.pendingRequestArg = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio260183.this.pendingRequestCode = -1;
                Audio260183.this.pendingRequestArg = -1;
            }
        });
    }

    // Carries the service's current track position over to a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded or expanded playlist to the service while keeping the service's
        // place in it. If isSame reports the service holds the activity's current playlist, the
        // index is left as is. Otherwise a non-matching service playlist ends the method with no
        // hand-over. For a match, the service's index is reused when it still points at the
        // service's current item, else that item is looked up in the new list by item and then by
        // uri: a track at index 3 in the old list found at index 5 gives index 5.
        if (this.audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = this.audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.checkState();
                if (!audioServicePlaylist.isSame(this.playlist)) {
                    if (!audioServicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int oldCurrentIdx = audioServicePlaylist.getCurrentIndex();
                    if (oldCurrentIdx == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(oldCurrentIdx), this.audioService.getCurrentItem())) {
                        AudioItem currentTrack = this.audioService.getCurrentItem();
                        if (currentTrack != null) {
                            oldCurrentIdx = newPlaylist.indexOf(currentTrack);
                            if (oldCurrentIdx == -1) {
                                oldCurrentIdx = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            oldCurrentIdx = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(oldCurrentIdx)) {
                        newPlaylist.setCurrentIndex(oldCurrentIdx);
                    }
                }
                newPlaylist.playerState = this.audioService.getState();
            }
            // A service holding no playlist at all simply receives the new one here with no index
            // mapping.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Null and empty messages are ignored; the toast is created once with empty text and reused
     * for every later message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Picks the control colors. A swatch of -1 takes the active color from the text color of the
     * toolbar_theme attribute's theme, or keeps it when that attribute is 0; any other value is
     * used as is. The inactive color starts equal to the active one and is derived from it through
     * the toolbar theme when there is one. Transport icons and time labels get the active color;
     * shuffle and repeat get the inactive one whatever the mode, until updateShuffleIcon and
     * updateRepeatIcon recolor them.
     */
    private void applyToolbarTheme(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarThemeID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeID != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarThemeID));
            }
        } else {
            this.activeColor = swatchColor;
        }
        this.inactiveColor = this.activeColor;
        int toolbarThemeID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeID != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarThemeID), this.activeColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks in this order and toasts the first failure: external storage must be "mounted", a
     * playlist must exist, the index must be valid, the track must not be a live stream, and a
     * ringtone needs cellular service. Only then is SetRingtoneService started with the item, the
     * playlist folder and the type; SetRingtoneReceiver reports the outcome.
     */
    private void setAudioAs(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem feedItem;
                if (this.playlist.isValidIndex(trackIndex)) {
                    feedItem = this.playlist.getItem(trackIndex);
                } else {
                    feedItem = null;
                }
                if (feedItem != null) {
                    if (feedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.AUDIO_ITEM", feedItem);
                        setRingtoneIntent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setRingtoneIntent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Marks trackIndex as current in the local playlist first, even if nothing is played. Playback
     * needs both an adapter row at trackIndex and a service reference: the service gets the
     * playlist, startPosition 0 and setAutoPlay(false), then a play intent carrying TRACK_INDEX.
     * trackList must already exist, which onCreate ensures.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.trackList.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next updateSeekBar fetch the now-playing
            // text, since it sets the title only while this view is null.
            this.trackTitleView = null;
            // bindRequested stops onStart from binding a second time before onServiceConnected
            // arrives.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Builds "audio_event" from the activity type.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types are valid; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * statusText is updated even when the view is missing, so the title still reaches the saved
     * state.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Starts a full rebuild from the resource arrays. The manager gets a playlist built from the
     * path, folder mode, saved shuffle and repeat modes and this activity's class name, plus the
     * four array resource ids; with SAVE_AFTER_EXPANDING it also writes
     * "Audio260183_playlist.json". The spinner shown here is hidden on PLAYLIST_EXPANDED, on an
     * ERROR broadcast with status ERROR_EXPANDING, or in onStop.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260183.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio260183_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio260183/playlist_741347_647135_260183";
        builder.folderMode = Playlist.PlaylistFolderMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio260183_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio260183_track_files);
        expandIntent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio260183_track_titles);
        expandIntent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio260183_track_descriptions);
        expandIntent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio260183_track_types);
        expandIntent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME", "Audio260183_playlist.json");
        expandIntent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Creates the list adapter on first use and otherwise swaps the playlist into the existing
     * one, then scrolls to the "listIndex" that saveListPosition wrote. A pending refresh then
     * starts track 0 when the service is stopped, or paused on a different playlist, as
     * isStopped() || (isPaused() && !match); a service playing another list is left alone, and the
     * flag is cleared whenever this check runs.
     */
    private void refreshPlaylistList() {
        if (this.trackList != null) {
            if (this.trackList.getAdapter() == null) {
                this.trackList.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio260183));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // getPreferences is private to this activity and separate from the shared file that
            // holds the modes.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
                boolean isCurrentAudioPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrentAudioPlaylist) {
                    playTrack(0);
                }
                this.pendingRefresh = false;
            }
        }
    }

    /**
     * Reads "REPEAT_MODE" from the shared preferences file, defaulting to OFF when the key is
     * missing. valueOf either returns a constant or throws IllegalArgumentException for an unknown
     * name, so the fallback to the playlist, the service and then OFF is reached only when
     * getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same pattern for "PLAYLIST_MODE", defaulting to SEQUENTIAL; the playlist and service are
     * consulted only when no preferences object exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, the playlist's player state and current index in the
     * activity's own preferences. No fully visible row, as in an empty list, gives -1, which is
     * stored as 0. It runs in onPause and before a refresh, and commit writes synchronously.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Tests only that the service holds a playlist matching the local one, whatever the play
     * state; it is false while audioService or playlist is null, so callers that see true can use
     * audioService directly.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 write-settings access needs no runtime grant, so this is always true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true when no TelephonyManager is available. A phone type of
     * TelephonyManager.PHONE_TYPE_NONE hides the ringtone option and blocks setting a
     * ringtone.
     */
    private boolean hasCellularService() {
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu item present the spinner replaces its action view now; without it
     * progressPending keeps the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }

    /**
     * Clears both the spinner and any pending request for it.
     */
    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.progressPending = false;
    }

    /**
     * Resets the bar to zero and the current time to "0:00"; the total time label keeps its text.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Looks the seek bar up again on every call. The bar is enabled only when the service holds a
     * matching playlist. Once the service is prepared, the maximum, position, both time labels
     * and, if the title view was dropped, the title are refreshed, and progressRunnable is queued
     * while playing; an unprepared service leaves the bar at 0. The change listener is installed
     * each time this branch runs.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    // The bar's range is the service's duration, in the same units as
                    // getPosition. A position or duration of -1 is shown as "0:00".
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int seekPos = this.audioService.getPosition();
                    if (seekPos != -1) {
                        this.seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormat.format(seekPos));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags act: they seek the service while its playlist still matches and
                // always update the current time label, so the label follows the finger;
                // setProgress calls from code arrive with fromUser false and do nothing here.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio260183.this.audioService != null) {
                            if (Audio260183.this.isCurrentPlaylistPlaying()) {
                                Audio260183.this.audioService.seekTo(progress);
                            }
                            Audio260183.this.setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // isPlaying decides the buttons, and updatePlayPauseButtons repeats the playlist
                // match check.
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist reaches the manager through setCurrentPlaylist and only the file name travels
     * in the intent, so the slot is set before the SAVE intent goes out; the PLAYLIST_SAVED reply
     * triggers no handling.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260183.PlaylistManager.action.SAVE", null, this, Audio260183_PlaylistManager.class);
        saveIntent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME", "Audio260183_playlist.json");
        Audio260183_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Both icons follow the saved preferences rather than the playlist objects.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Negative indexes are ignored; any other goes to playTrack, which also checks that the
     * adapter has a row there.
     */
    @Override
    public final void onTrackSelected(int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a track's context menu. The group id names the action and the item id carries the
     * track index, which is how onContextItemSelected knows what to do and to which row. Track
     * info (group 6) is offered only for a non-null track; ringtone (1) also needs
     * hasCellularService, and notification (2), alarm (3) and share (4) follow their flags. An
     * invalid index leaves the menu empty with no header.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem track = this.playlist.getItem(trackIndex);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && hasCellularService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio260183_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the return from the write-settings screen. If access is now granted and a set-as
     * request is pending, it goes on to the storage permission step in setAudioAsWithPermission;
     * otherwise the request is dropped. Every result still reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestArg != -1) {
                    setAudioAsWithPermission(this.pendingRequestCode, this.pendingRequestArg);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play hands the local playlist to the service and
     * sends a play intent for the playlist's current index, or 0 with no playlist, with
     * PLAYER_TYPE 0; pause and stop send their actions. Play, pause and stop do nothing without a
     * service reference.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service only while it holds a matching playlist;
                // otherwise they just move the local current index and redraw the list without
                // playing anything.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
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

    /**
     * Runs a context menu action. The item id is the track index and the group id the action; -1
     * goes straight to super, and unknown groups return super's answer. Every known group returns
     * true, even when its flag is off or its checks fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        boolean handled;
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Setting a sound needs write-settings access first: with it the storage
                    // permission chain starts now, without it the settings screen is requested and
                    // onActivityResult resumes the request afterward.
                    if (this.ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setAudioAsWithPermission(1, trackIndex);
                            break;
                        }
                        requestWriteSettingsThenSetAs(1, trackIndex);
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setAudioAsWithPermission(2, trackIndex);
                            break;
                        }
                        requestWriteSettingsThenSetAs(2, trackIndex);
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setAudioAsWithPermission(3, trackIndex);
                            break;
                        }
                        requestWriteSettingsThenSetAs(3, trackIndex);
                    }
                    break;
                case 4:
                    // Share text comes from buildTrackDescription, with the app label line as
                    // fallback; a null item or a missing playlist gives a toast and no share.
                    if (this.shareMenuEnabled) {
                        Intent shareIntent;
                        if (this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                String trackDescription = buildTrackDescription(selectedItem);
                                String shareText = trackDescription.length() == 0
                                        ? getString(R.string.listening_to, AppLabels.getLabel(this, this.sourceId)) : trackDescription;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Setting pendingTrack and calling showDialog(3) makes onPrepareDialog start the
                // info fetch for this track.
                case 6:
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            this.pendingTrack = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download with autoplay; the cache service's third argument carries the same flag
                // as the AUTOPLAY extra of the intent used when that service is not connected.
                // Only downloadable, non-live tracks qualify.
                case 11:
                    if (this.playlist != null) {
                        AudioItem pendingCachedTrack = this.playlist.getItem(trackIndex);
                        if (pendingCachedTrack != null && pendingCachedTrack.isDownloadable() && !pendingCachedTrack.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(pendingCachedTrack.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FROM_URI", pendingCachedTrack.uri);
                                downloadIntent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as group 11 with autoplay off.
                case 12:
                    if (this.playlist != null) {
                        AudioItem trackToCache = this.playlist.getItem(trackIndex);
                        if (trackToCache != null && trackToCache.isDownloadable() && !trackToCache.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(trackToCache.uri, false, false);
                                break;
                            }
                            Intent cacheIntent = new Intent("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FROM_URI", trackToCache.uri);
                            cacheIntent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                    break;
                // Cancelling a download needs a connected cache service; no intent is sent
                // otherwise.
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem selectedTrack = this.playlist.getItem(trackIndex);
                        if (selectedTrack != null) {
                            this.cacheService.cancelDownload(selectedTrack.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen track.
                case 14:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause (16) and stop (17) act only when the service holds a matching playlist and
                // this row is its current track; startPosition and autoplay are reset before the
                // intent.
                case 16:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // Back to the start. For the current track of a matching service playlist the
                // service seeks to 0 and any cached progress is reset; for another track only the
                // cached progress is reset, which needs the cache service. The list redraws when
                // either happened.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter recyclerAdapter = this.trackList.getAdapter();
                            if (recyclerAdapter != null) {
                                recyclerAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy through the cache service, or through a DELETE intent to
                // AudioCacheService when it is not connected.
                case 19:
                    if (this.playlist != null) {
                        AudioItem trackToDelete = this.playlist.getItem(trackIndex);
                        if (trackToDelete != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(trackToDelete.uri);
                                break;
                            }
                            Intent deleteIntent = new Intent("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FROM_URI", trackToDelete.uri);
                            startService(deleteIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio260183_activity_title);
        // The music controls layout is inflated in place of the stub.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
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
        // The layout must contain R.id.recycler, since the calls below use the result directly.
        this.trackList = (RecyclerView) findViewById(R.id.recycler);
        this.trackList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.layoutManager);
        // On a new instance sourceId is still -1 here, so the default label id is taken.
        if (this.sourceId == -1) {
            this.sourceId = AppLabels.getDefaultId(this);
        }
        boolean restoringTrackInfo;
        // Restores the dialog and title state written by onSaveInstanceState. restoringTrackInfo
        // is true when a fetch was in progress or dialog 2 was showing, and it makes the load
        // below pass 0 as the maximum age instead of 24 hours.
        if (savedInstanceState != null) {
            boolean wasShowingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastInfoUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = this.pendingTrack != null ? true : wasShowingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        this.pendingRefresh = false;
        // When the manager is idle, an expandable playlist is loaded from its file and a plain one
        // is built from the four resource arrays on the spot. When the manager is busy, its
        // broadcast will deliver the playlist, so only the flags and the spinner are set here.
        if (!Audio260183_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio260183_track_types, R.array.Audio260183_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours, 24 × 60 × 60 × 1000.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio260183/playlist_741347_647135_260183";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio260183_track_files,
                        R.array.Audio260183_track_titles, R.array.Audio260183_track_descriptions,
                        R.array.Audio260183_track_types);
                resourceBuilder.folderMode = Playlist.PlaylistFolderMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshPlaylistList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start the flags are computed here; a restored instance keeps the
                // values it saved.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio260183_track_types, R.array.Audio260183_track_files);
            }
            if (Audio260183_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarTheme take colors from the toolbar theme until onToolbarSwatchReady
        // supplies a swatch.
        applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs: showDialog builds each id once through this method and calls
     * onPrepareDialog on every show, while removeDialog discards the built one. Dialog 2 shows
     * track info and keeps its view in trackInfoView; dialog 3 is the indeterminate progress
     * dialog of a fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // OK and cancel both clear showingTrackInfo, which onSaveInstanceState
                        // stores for the next instance.
                        Audio260183.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio260183.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch task and removes the dialog so the next showDialog(3)
                // builds a fresh one; with no task running the cancel does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio260183.this.trackInfoTask != null) {
                            Audio260183.this.trackInfoTask.cancel(true);
                            Audio260183.this.trackInfoTask = null;
                            Audio260183.this.pendingTrack = null;
                            Audio260183.this.removeDialog(3);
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
     * The share item is pinned to the action bar with its icon when shareActionEnabled is set and
     * removed otherwise. The refresh item is kept only when needRefreshAction is set, and a
     * spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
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
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels any info fetch and drops the references; unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
    }

    /**
     * Options menu actions. goto_current_track only shows the no_current_track toast. Refresh
     * saves the list position before expanding, so refreshPlaylistList can scroll back to it.
     * Repeat items need a playlist and otherwise fall through to super; the shuffle items return
     * false after acting, so super sees them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                // Share text prefers the service: its now-playing text unless empty or equal to
                // no_track, plus the uri of a remote current item, so "Song" on a remote item
                // gives listening_to("Song"), a space and the uri. Without a prepared service it
                // is the local current track's description, and with nothing the listening_to line
                // with the app label.
                String shareText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String currentTitle = this.audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackDescription(this.playlist.getCurrentItem());
                }
                String sendText = shareText.length() == 0
                        ? getString(R.string.listening_to, AppLabels.getLabel(this, this.sourceId)) : shareText;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, sendText);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on every pause so a refresh or restart can scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Fills dialog 2, or starts the fetch behind dialog 3, each time one of them is shown.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            // Artist, album, year, stream info and description each have a heading, a line and a
            // text view; all three are shown only when the string is non-empty and set to GONE
            // otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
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
                        // The scroll is posted so it runs after the dialog lays out its content;
                        // it is restored only when a description is shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio260183.this.trackInfoScrollY);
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
        } else if (dialogId == 3) {
            // Starts the fetch. Live streams with a new uri go to HtmlFetchTask, asset tracks to
            // AssetFetchTask with a file descriptor, and other tracks to FileInfoTask with the
            // uri; trackInfoTask holds the running task so the progress dialog's cancel can stop
            // it.
            final AudioItem track = this.pendingTrack;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    // isNewInfoUrl is false for a null uri or for the stream recorded as returning
                    // nothing, and both cases go straight to the dialog with empty metadata.
                    if (isNewInfoUrl(track.uri)) {
                        this.pendingTrack = track;
                        HtmlFetchTask htmlTask = new HtmlFetchTask(new Audio260183$16(this, track));
                        this.trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{track.uri});
                    } else {
                        showTrackInfo(track, TrackMetadata.empty());
                    }
                } else {
                    this.pendingTrack = track;
                    TrackInfoListener fileInfoListener = new Audio260183$17(this, track);
                    if (track.isAsset()) {
                        AssetFetchTask assetTask = new AssetFetchTask(fileInfoListener);
                        this.trackInfoTask = assetTask;
                        try {
                            // The asset path puts the playlist folder in front when one is set:
                            // folder "music" and uri "a.mp3" give "music/a.mp3", while a null or
                            // empty folder gives "a.mp3".
                            String assetFilename = track.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + assetFilename : assetFilename;
                            // openFd throws IOException for a missing asset and for one stored
                            // compressed, which lands in the catch below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // On failure the fetch state is cleared and Audio260183$18 is posted
                            // with the track.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrack = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio260183$18(this, track));
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(fileInfoListener);
                        this.trackInfoTask = fileTask;
                        fileTask.execute(new String[]{track.uri});
                    }
                }
            } else if (this.handler != null) {
                // No pending track, for example after the fetch state was lost, means there is
                // nothing to fetch; the progress dialog is removed on the next loop turn and a toast
                // says that no track info could be had.
                this.handler.post(new Audio260183$19(this));
            }
        }
    }

    /**
     * Ticks the shuffle and repeat entries that match the saved preferences each time the menu is
     * about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                MenuItem menuItem = shuffleModeSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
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
                MenuItem repeatModeSubItem = repeatSubMenu.findItem(checkedId);
                if (repeatModeSubItem != null) {
                    repeatModeSubItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The codes 1 to 3 are the what values passed to requestPermissions; they set the ringtone,
     * notification and alarm sound. Only a granted first result goes on to set the sound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(this.pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(this.pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(this.pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared whatever the outcome, including an empty grantResults array,
        // which the platform delivers when the request is interrupted, and any other request code
        // passed to super.
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    /**
     * Coming back from stopped repeats the expandable playlist's last step: an EXPANDED status
     * triggers a new expand and a SAVED status a reload no older than 24 hours; other statuses and
     * plain playlists do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio260183_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back. The track info scroll offset is measured only while
     * dialog 2 is showing; otherwise no offset is stored and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        outState.putString("LastBad7Html", this.lastInfoUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds AudioService with a START intent and PLAYER_TYPE 0 unless a binding is live or
     * pending, then registers the three receivers and refreshes the seek bar; onServiceConnected
     * calls updateSeekBar again once the binding completes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playbackSource = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent startIntent = new Intent("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.PLAYER_TYPE", 0);
            bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                registerReceiver(this.audioReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260183.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260183.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260183.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260183.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, playlistManagerFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops the
     * cache sync, unbinds, which also drops a bind still pending, unregisters the receivers, drops
     * the cached views that the next updateSeekBar must look up again, and hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio260183_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioReceiver != null) {
            unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    /**
     * A swatch of -1 leaves the controls' background as it is; the title color goes to
     * applyToolbarTheme, where -1 also means the theme decides.
     */
    @Override
    protected void onToolbarSwatchReady(int darkMutedSwatchColor, int titleTextColor) {
        if (darkMutedSwatchColor != -1) {
            this.toolbarColor = darkMutedSwatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Turns SetRingtoneService results into toasts. RINGTONE_SET names the type from its extra,
     * defaulting to ringtone; ERROR shows the service's message, and a null or empty message shows
     * nothing.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                showToast(getString(R.string.ringtone_set, getRingtoneTypeName(intent.getIntExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE))));
            } else if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.ERROR".equals(action)) {
                showToast(intent.getStringExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.ERROR_MESSAGE"));
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isCurrentAudioPlaylist = true;
            String action = intent.getAction();
            if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260183.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the local playlist is replaced: false without a service or when
                // the service holds a playlist that does not match the old local one, true when it
                // holds none or a matching one. When true the service is non-null, so the
                // hand-over below uses it directly.
                if (Audio260183.this.audioService == null
                        || Audio260183.this.audioService.getPlaylist() != null && !Audio260183.this.audioService.getPlaylist().matches(Audio260183.this.playlist)) {
                    isCurrentAudioPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Audio260183.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio260183.this.getShuffleMode();
                // The manager's current playlist replaces the local one and takes the shuffle and
                // repeat modes from preferences, so the saved choices win over what the file held.
                // syncServicePlaylist then keeps the service's place, the list and icons refresh,
                // and the playlist is saved back.
                Playlist currentPlaylist = Audio260183_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio260183.this.playlist = currentPlaylist;
                    Audio260183.this.playlist.repeatMode = repeatMode;
                    Audio260183.this.playlist.shuffleMode = shuffleMode;
                    Audio260183.this.syncServicePlaylist(Audio260183.this.playlist);
                    Audio260183.this.refreshPlaylistList();
                    Audio260183.this.updateModeIcons();
                    Audio260183.this.savePlaylist();
                    if (isCurrentAudioPlaylist) {
                        Audio260183.this.audioService.setPlaylist(Audio260183.this.playlist);
                        Audio260183.this.audioService.startPosition = 0;
                    }
                    Audio260183.this.updateSeekBar();
                    // After a load the seek bar is refreshed and a paused service restarts the
                    // blinking time label.
                    if (Audio260183.this.audioService != null && Audio260183.this.isCurrentPlaylistPlaying()
                            && Audio260183.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio260183.this.startBlinking();
                    }
                }
            } else if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A file that could not be loaded leads to a full expansion from the resource
                // arrays.
                Audio260183.this.expandPlaylist();
            } else if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260183.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a load, without saving here because expandPlaylist already
                // asked the manager to save; the spinner is hidden even when the manager had no
                // playlist.
                if (Audio260183.this.audioService == null
                        || Audio260183.this.audioService.getPlaylist() != null && !Audio260183.this.audioService.getPlaylist().matches(Audio260183.this.playlist)) {
                    isCurrentAudioPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Audio260183.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio260183.this.getShuffleMode();
                Playlist currentPlaylist = Audio260183_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio260183.this.playlist = currentPlaylist;
                    Audio260183.this.playlist.repeatMode = repeatMode;
                    Audio260183.this.playlist.shuffleMode = shuffleMode;
                    Audio260183.this.syncServicePlaylist(Audio260183.this.playlist);
                    Audio260183.this.refreshPlaylistList();
                    Audio260183.this.updateModeIcons();
                    if (isCurrentAudioPlaylist) {
                        Audio260183.this.audioService.setPlaylist(Audio260183.this.playlist);
                        Audio260183.this.audioService.startPosition = 0;
                    }
                }
                Audio260183.this.hideRefreshAction();
            } else if (!"com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260183.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260183.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach here, and only an ERROR_EXPANDING status acts, by
                // hiding the spinner; PLAYLIST_SAVED is ignored. valueOf throws for a status name
                // that is not a PlaylistStatus constant.
                String state = intent.getStringExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.STATUS");
                if (state != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(state);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio260183.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Its onReceive does nothing with any broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, ignoring every one of them while the
     * service does not hold a playlist matching the local one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio260183.this.isCurrentPlaylistPlaying()) {
                if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.STATE");
                    intent.getIntExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlaybackState name; valueOf throws
                    // NullPointerException when it is missing and IllegalArgumentException for an
                    // unknown name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the pause button and zeroes the position before a track
                        // starts; Stopped resets the bar, shows play and blanks the title unless
                        // it already reads no_track; Playing refreshes the seek bar, which
                        // requeues the 1000 ms updates; Paused shows play and blinks the time
                        // label. Every state change then redraws the list rows.
                        case Preparing:
                            if (Audio260183.this.audioService != null) {
                                Audio260183.this.setTrackTitle(Audio260183.this.audioService.getNowPlayingText());
                            }
                            Audio260183.this.updatePlayPauseButtons(true);
                            Audio260183.this.stopBlinking();
                            if (Audio260183.this.seekBar != null) {
                                Audio260183.this.seekBar.setProgress(0);
                            }
                            Audio260183.this.setCurrentTime("0:00");
                            break;
                        case Stopped:
                            Audio260183.this.resetSeekBar();
                            Audio260183.this.updatePlayPauseButtons(false);
                            Audio260183.this.stopBlinking();
                            if (Audio260183.this.statusText != null
                                    && !Audio260183.this.statusText.equals(Audio260183.this.getString(R.string.no_track))) {
                                Audio260183.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio260183.this.updateSeekBar();
                            Audio260183.this.updatePlayPauseButtons(true);
                            Audio260183.this.stopBlinking();
                            break;
                        case Paused:
                            Audio260183.this.updatePlayPauseButtons(false);
                            Audio260183.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = Audio260183.this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio260183.this.seekBar != null) {
                        // A missing SEEK_POSITION extra counts as 0.
                        int progress = intent.getIntExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.SEEK_POSITION", 0);
                        Audio260183.this.seekBar.setProgress(progress);
                        Audio260183.this.setCurrentTime(TimeFormat.format(progress));
                    }
                } else if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text becomes no_track. A non-empty text while the
                    // service is stopped is shown as "" unless the title already reads no_track:
                    // with statusText "Old" and a stopped service, a new text "Song" clears the
                    // title.
                    String title = intent.getStringExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.NOW_PLAYING_TEXT");
                    if (title != null && title.length() != 0) {
                        if (Audio260183.this.audioService != null && Audio260183.this.audioService.getState() == AudioService.PlaybackState.Stopped
                                && Audio260183.this.statusText != null
                                && !Audio260183.this.statusText.equals(Audio260183.this.getString(R.string.no_track))) {
                            title = "";
                        }
                    } else {
                        title = Audio260183.this.getString(R.string.no_track);
                    }
                    Audio260183.this.setTrackTitle(title);
                } else if (!"com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.TRACK_CHANGED".equals(action)
                        && "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED is ignored; an ERROR broadcast with a message puts that
                    // message in the title.
                    String message = intent.getStringExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.ERROR_MESSAGE");
                    if (message != null) {
                        Audio260183.this.setTrackTitle(message);
                    }
                }
            }
        }
    }

    // Brings the cache state of every playlist track in line with the player and cached files.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads the activity's fields at once.
         */
        Audio260183 activity;

        /**
         * Runs on a background thread and reads the activity's playlist and services directly. For
         * each track with a cache entry, a file marked available but missing, or with caching off,
         * is marked unavailable; with auto download on, a QUEUED downloadable non-live track is
         * downloaded; a PLAYING or STREAMING entry that is not the service's current track becomes
         * STOPPED. The current track then gets STREAMING, PLAYING or PAUSED from the service.
         * Cancellation stops the loop between tracks.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean autoCacheEnabled = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean currentPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is used so that no
                    // track here matches as current.
                    AudioItem currentTrack = currentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String cachingUri = track.uri;
                            boolean trackIsCurrentTrack = track.isSameAs(currentTrack);
                            if (this.activity.cacheService.hasItem(cachingUri)) {
                                CacheItem item = this.activity.cacheService.getItem(cachingUri);
                                // Caching on with the file present keeps fileAvailable; caching
                                // off marks it unavailable even when the file exists.
                                if (item.fileAvailable && !(cachingEnabled && this.activity.isCachedFilePresent(cachingUri))) {
                                    this.activity.cacheService.setFileAvailable(cachingUri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = item.state;
                                if (autoCacheEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.activity.cacheService.download(track.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!currentPlaylist || !trackIsCurrentTrack)) {
                                    this.activity.cacheService.setStatus(cachingUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state is written on every run while the service
                            // is playing or paused, so changed is true then even when the state
                            // was already the same.
                            if (currentPlaylist && trackIsCurrentTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(cachingUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.cacheService.setStatus(cachingUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(cachingUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file availability check runs.
                    int trackCount = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String cachingUri = track.uri;
                            if (this.activity.cacheService.hasItem(cachingUri) && this.activity.cacheService.getItem(cachingUri).fileAvailable
                                    && !(cachingEnabled && this.activity.isCachedFilePresent(cachingUri))) {
                                this.activity.cacheService.setFileAvailable(cachingUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without a playlist or cache service nothing is checked and false is returned.
                if (this.activity.playlist != null) {
                    AudioCacheService audioCacheService = this.activity.cacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when a track changed and the task was not cancelled;
            // trackList may be null if the views were never set up.
            Boolean update = (Boolean) result;
            if (!isCancelled() && update && this.activity.trackList != null) {
                RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
