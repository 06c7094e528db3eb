/*
 * Shows one audio playlist as a scrolling list with play, pause, previous, next, seek, shuffle and
 * repeat controls, while the bound AudioService does the actual playback. The playlist is either
 * built straight from resource arrays or loaded and expanded by Audio260182_PlaylistManager, which
 * reports back through broadcasts to PlaylistManagerReceiver. Playback changes come back as
 * broadcasts to AudioServiceReceiver, which redraws the title, seek bar, play/pause buttons and
 * the paused-time blinker. Shuffle and repeat choices are kept in a named preferences file and
 * copied onto both the activity's playlist and the service's playlist. A track's context menu can
 * set it as a ringtone, notification or alarm sound through a settings-then-storage permission
 * chain held in pendingType and pendingIndex. It can also share the track or show its info through
 * a progress dialog followed by an info dialog. onStart sets up the binding and the three
 * receivers, and onStop tears them down.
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

public class Audio260182 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackSelectListener, AudioListAdapter.ContextMenuListener {

    /**
     * Returned unchanged by isToolbarEnabled, so the toolbar is on for every instance unless this
     * static is changed.
     */
    private static boolean enabledByDefault = true;
    /**
     * One checker shared by all instances, used by isParentReachable with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * instance state, and the Stopped and now-playing-text branches compare it with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Set when the player binding connects. Only onDestroy clears it, and a disconnect leaves it
     * in place, so the code tests it for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set only through cacheConnection. The download and delete context actions fall back to
     * starting AudioCacheService with an intent while this is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Reconciles cache entries in the background; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * -1 until onCreate replaces it with the default label id.
     */
    int sourceId = -1;
    /**
     * Track whose info is being fetched. onPrepareDialog for dialog 3 reads it to start the fetch,
     * and onSaveInstanceState and onCreate carry it across recreation. showTrackInfo, the dialog's
     * cancel and onDestroy clear it.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task for pendingItem. Cancelling dialog 3 and onDestroy cancel it, and
     * showTrackInfo drops it once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live item's uri by isNewInfoUrl, which decides whether a fresh fetch starts
     * in onPrepareDialog. It is volatile because fetch callbacks may touch it off the main thread,
     * and it is saved in instance state.
     */
    volatile String lastHtml;
    /**
     * Sound type waiting on a permission (1 ringtone, 2 notification, 3 alarm) and the track it
     * applies to, with -1 meaning nothing is pending. The type doubles as the runtime permission
     * request code, so onRequestPermissionsResult can map the code back to the sound type.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, so each new message replaces the text of the same
     * toast.
     */
    private Toast toast = null;
    /**
     * ARGB with alpha 0xdf (223 of 255) over white. defaultColor paints the active controls, and
     * tintColor paints inactive shuffle and repeat indicators. applyColors replaces both once
     * theme or swatch colours are known.
     */
    private int defaultColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * True when the track list needs Audio260182_PlaylistManager to load or expand it. It decides
     * the load path in onCreate, the reload in onRestart and the save in onStop, and it survives
     * recreation through instance state.
     */
    private boolean playlistExpandable;
    /**
     * onCreate sets this false. While it is true, the first player connection or a refreshList
     * with a bound service starts track 0 and then clears it.
     */
    private boolean needsRefresh;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configRetained;
    /**
     * bindRequested stops a second bindService while the first is still connecting. onStop unbinds
     * when either flag is set, then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Flipped on every blinker tick, so the elapsed-time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * The no-argument Handler uses the looper of the thread that constructs the activity, which is
     * the main thread. Track-info callbacks post through it so dialog work runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, known only after onCreateOptionsMenu. When startRefreshSpinner runs
     * before the menu exists, refreshAnimating stays true and onCreateOptionsMenu starts the
     * spinner later. needRefreshAction decides whether the refresh item is kept at all.
     */
    private MenuItem refreshItem;
    private boolean refreshAnimating;
    private boolean needRefreshAction;

    /**
     * Track-info dialog state. It is saved and restored so onPrepareDialog can rebuild dialog 2
     * with the same text and scroll offset after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    View trackInfoView;

    /**
     * The activity's playlist. It is replaced by the service's instance when the two match on
     * connect, and by the manager's result when a load or expand finishes.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheStore cacheLoader;
    /**
     * View references looked up lazily. titleView is set back to null in playTrack and onStop, so
     * the next updateSeekBar takes the title from the service again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;


    /**
     * Binding to the player. On connect it reconciles the service's playlist with this activity's
     * and redraws the controls.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object, and get() yields the running
            // instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // A service that reconnects while paused starts the blinker here, because no
            // STATE_CHANGED broadcast arrives for a state that was already reached.
            updateSeekBar();
            // A service that reconnects while paused starts the blinker here, because no
            // STATE_CHANGED broadcast arrives for a state that was already reached.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, gets this activity's list
                    // without autoplay, so binding alone never starts sound.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        // When the service already plays an equivalent list, the activity adopts
                        // the service's instance so both share one object. The adapter then draws
                        // the service's current index and state.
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

                    // Only reached when needsRefresh was set; it starts the first track and is not
                    // repeated on later connects.
                    if (needsRefresh) {
                        playTrack(0);

                        needsRefresh = false;
                    }
                }
            }

            // The indicators are redrawn from the stored preferences, which may differ from what
            // the service held.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService stays set until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding to the cache service; once connected it asks for the cache file named here.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.requestCache("Audio260182_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Each tick toggles the elapsed-time view. AudioServiceReceiver starts the blinker on Paused
     * and stops it on Preparing, Playing and Stopped, making the view visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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

    /**
     * Redraws the seek bar and elapsed time. It re-posts itself every 1000 ms only while the
     * service reports playing, so it ends on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position yet, and the elapsed text
                    // then reads "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setElapsedTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setElapsedTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track as "title (album, artist, year)", leaving out empty parts.
     * For example album "Live" with no artist or year gives "Song (Live)", and a remote item then
     * gets " " and its uri appended. With no title the uri alone is used, and a null item gives an
     * empty string. The result is always wrapped in the listening_to string.
     */
    private String describeTrack(final AudioItem item) {
        String message = "";
        if (item != null) {
            message = item.title;
            if ((!"".equals(message)) && (message != null)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    message += " (";
                    if (hasAlbum) {
                        message += album;
                        if (hasArtist) {
                            message += ", " + artist;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasArtist) {
                        message += artist;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                }
                boolean isStreamable = item.isRemote();
                if (isStreamable) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            } else {
                message = item.uri;
                if ("".equals(message) || (message == null)) {
                    message = "";
                }
            }
        }
        message = getString(R.string.listening_to, message);
        return message;
    }

    /**
     * Second step of setting a sound, after write-settings access. Without storage permission it
     * either explains first through a dialog or requests at once, with whichItem as the request
     * code, and onRequestPermissionsResult then finishes the job. With the permission held it sets
     * the sound now and clears the pending choice.
     */
    private void ensureStorageThenSave(int whichItem, final int trackIndex) {
        pendingType = whichItem;
        pendingIndex = trackIndex;
        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            final boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRationale) {
                final String message = getString(R.string.file_save_permission_request);
                showChoiceDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Anything but the positive button is treated as a refusal and drops the
                        // pending choice.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType equals whichItem here, so the result comes back with
                                // request code 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio260182.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, whichItem);
            }
        } else {
            // The codes match the context-menu group ids: 1 ringtone, 2 notification sound, 3
            // alarm sound.
            switch (whichItem) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
     * its age extra (86400000 ms is 24 × 60 × 60 × 1000, one day). The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.Audio260182.PlaylistManager.action.LOAD", null, this, Audio260182_PlaylistManager.class);
        intent.putExtra("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME", "Audio260182_playlist.json");
        intent.putExtra("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called when a track-info fetch ends. It clears the task state at once, then posts to the
     * main-thread handler to close progress dialog 3, fill the info fields and open dialog 2.
     * Artist, album and year are set blank, so onPrepareDialog hides those rows.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String nl = System.getProperty("line.separator");
                    String shoutcast = "";
                    // The empty() value is checked by reference and treated like null, leaving
                    // just the plain title.
                    if ((trackMetadata != null) && (trackMetadata != TrackMetadata.empty())) {
                        if (trackMetadata.getSongTitle().length() > 0) {
                            // A song title from the metadata is placed under the item title after
                            // a blank line, for example "Station" + nl + nl + "Song".
                            trackInfoTitle = item.title + nl + nl + trackMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero online flag chooses the online status text.
                        if (trackMetadata.online != 0) {
                            shoutcast = getString(R.string.metadata_status_online);
                        } else {
                            shoutcast = getString(R.string.metadata_status_offline);
                        }
                        shoutcast += nl;
                        // Each listener line ends with the line separator, and the bitrate line
                        // comes last with none.
                        shoutcast += getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + nl;
                        shoutcast += getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + nl;
                        shoutcast += getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + nl;
                        shoutcast += getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewInfoUrl(item.uri);
                }
            });
        }
    }

    /**
     * The activity's list is shuffled whenever SHUFFLE is chosen. The service's list is shuffled
     * only when there is no activity list or the two are not in the same order, so one order is
     * not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // The mode is stored as the enum name under PLAYLIST_MODE in the same file getShuffleMode
        // reads, and commit writes it synchronously. The choice therefore survives restarts and
        // applies to later playlists.
        SharedPreferences settings = getSharedPreferences("com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());

                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE draws the indicator in the full defaultColor and keeps its current drawable. Any
     * other mode resets the drawable and dims it with tintColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Pushes the repeat mode to the service, the activity's playlist and the indicator, then
     * stores its name under REPEAT_MODE for getRepeatMode. A toast shows only for a non-empty
     * message, which the menu paths skip by passing null.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences settings = getSharedPreferences("com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());

                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF draws the plain repeat icon dimmed. ONE_TRACK switches to the repeat-one icon and
     * ALL_TRACKS to the plain icon, and both are shown in the full defaultColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Back or an
     * outside touch goes to the cancel listener instead, so callers clear their pending state in
     * both places.
     */
    private void showChoiceDialog(String message, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Dialog dialog = builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playback of some other list counts as not playing, so this screen then shows the play
        // button.
        playing = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Exactly one of the two buttons is visible when both exist.
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The cache service maps the uri to a local file path, and the file's existence decides the
     * answer. It is false with no cache service or an empty path.
     */
    private boolean hasCachedFile(String path) {
        return (cacheService != null) && (path != null) && (path.length() > 0) && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * A null url is never new. While lastHtml is null, any non-null url counts as new.
     */
    private boolean isNewInfoUrl(final String url) {
        boolean isNew = (url != null) && (!url.equals(lastHtml));
        return isNew;
    }

    /**
     * First step of setting a sound when the system write-settings permission is missing. OK opens
     * the system screen for this package with request code 50, and onActivityResult checks again
     * and continues to the storage step. Cancel or dismissal drops the pending choice.
     */
    private void requestWriteSettingsPermission(int whichItem, final int trackIndex) {
        pendingType = whichItem;
        pendingIndex = trackIndex;
        final String message = getString(R.string.write_settings_permission_request);
        showChoiceDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    // Brings the given playlist in line with the one the audio service is playing, then hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new list. A service with no list gets the
        // new one directly, without index or state changes.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkState();
                // If the service still holds this activity's own list object, the index is kept.
                // Otherwise a service list that does not match the new one stays untouched,
                // because the service is playing something else.
                if (!current.isSame(playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's index is reused when its item is still the service's
                    // current item. Otherwise the new list is searched for that item, first as an
                    // item and then by uri. For example, a current item moved from index 2 to 5
                    // during expansion is found at 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the new list's own current
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so rows draw it the same
                // way.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null and empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * A swatch text colour of -1 means none was supplied, so the toolbar theme's text colour is
     * used, or the previous defaultColor is kept when the theme has none. Opaque white is also -1
     * as an int, so it takes the same path. tintColor becomes the theme's inactive variant of
     * defaultColor, or defaultColor itself without a toolbar theme.
     */
    private void applyColors(int toolbarSwatchTextColor) {
        if (toolbarSwatchTextColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themeContext = ThemeUtils.resolveTheme(this, toolbarTheme);
                defaultColor = ThemeUtils.getTextColor(themeContext);
            }
        } else {
            this.defaultColor = toolbarSwatchTextColor;
        }
        tintColor = defaultColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themeContext = ThemeUtils.resolveTheme(this, toolbarTheme);
            tintColor = ThemeUtils.getInactiveColor(themeContext, defaultColor);
        }

        // Play, pause, previous, next, title and both time labels use defaultColor, while shuffle
        // and repeat start in tintColor until their update methods run.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultColor);
        }
    }

    /**
     * Checks, in this order: external storage mounted, a playlist present, a valid index, not a
     * live stream, and for ringtones a phone-capable device. Only then does it start
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type. The
     * result returns as a broadcast to SetRingtoneReceiver, and each failed check shows a long
     * toast instead.
     */
    private void setTrackAsSound(final int trackIndex, final int type) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                final AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if ((!isPhoneCapable()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Moves the selection, then plays only when the adapter has an item at that position and the
     * service is known. The service gets this list without autoplay and a play intent carrying the
     * index. startService keeps playback alive past unbinding, and a bind follows if none exists
     * yet.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.TRACK_INDEX", position);

                startService(intent);

                // Clearing the cached view lets updateSeekBar fetch the now-playing title again.
                titleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setElapsedTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Gives "audio_event": "Audio" lower-cased plus the "_event" suffix.
     */
    private static String eventName() {
        final String suffix = "_event";
        String eventName = "Audio";
        eventName = eventName.toLowerCase() + suffix;
        return eventName;
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other type throws
     * IllegalArgumentException, and SetRingtoneReceiver falls back to TYPE_RINGTONE when the
     * broadcast has no type.
     */
    private String getSoundTypeName(int type) {
        String sound = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                sound = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                sound = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                sound = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return sound;
    }

    /**
     * statusText is updated even when the view cannot be found, so the text still reaches instance
     * state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Requests a rebuild of the playlist from the four resource arrays. A playlist descriptor with
     * the path, folder mode and stored modes is handed to the manager before startService, so it
     * is in place when the EXPAND intent is handled. The manager saves the result to the JSON
     * file, and PLAYLIST_EXPANDED or ERROR_EXPANDING stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.Audio260182.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio260182_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio260182/playlist_741347_647135_260182";
        builder.folderMode = Playlist.PlaylistFolderMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        Audio260182_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio260182_track_files);
        intent.putExtra("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio260182_track_titles);
        intent.putExtra("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio260182_track_descriptions);
        intent.putExtra("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio260182_track_types);
        intent.putExtra("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME", "Audio260182_playlist.json");
        intent.putExtra("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * The adapter is created once and only gets its playlist replaced later. The scroll position
     * comes from the listIndex that savePosition wrote into this activity's own preferences, a
     * different store from the mode preferences file.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio260182);
                recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                final int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh starts track 0 only when the service is stopped, or paused on a
            // list that does not match. needsRefresh is cleared only when a service is bound, so
            // it is retried on a later call.
            if (needsRefresh) {
                if (playlist != null) {
                    if (audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean matches = playlist.matches(servicePlaylist);
                        if (audioService.isStopped() || (audioService.isPaused() && (!matches))) {
                            playTrack(0);
                        }
                        needsRefresh = false;
                    }
                }
            }
        }
    }

    /**
     * The stored preference wins, defaulting to OFF. A stored name that is not a RepeatMode
     * constant makes valueOf throw IllegalArgumentException. The playlist, service and OFF
     * fallbacks are reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences("com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Works like getRepeatMode with PLAYLIST_MODE and SEQUENTIAL as the default, and valueOf
     * throws in the same way on an unknown name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences("com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the first fully visible row, using 0 when none is fully visible as in an empty list.
     * With a playlist it also stores the player state name and current index.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * True whenever the service's playlist matches this one, whether it is playing, paused or
     * stopped. False while unbound or without a playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean isPlaying = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist playing = audioService.getPlaylist();
                boolean matches = playlist.matches(playing);
                isPlaying = matches;
            }
        }
        return isPlaying;
    }

    /**
     * Below API 23 (M) the permission is granted at install, so the answer is true. From M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Without a TelephonyManager the device is treated as a phone. Otherwise any phone type but
     * PHONE_TYPE_NONE counts.
     */
    private boolean isPhoneCapable() {
        boolean isPhone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            isPhone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return isPhone;
    }

    /**
     * With the menu item present, its action view becomes the progress layout. Otherwise
     * refreshAnimating records the request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshAnimating = false;
    }

    /**
     * Looks up the seek bar again on every call, because onStop drops the reference. It stays
     * disabled unless the service plays this list. When the service is prepared, the bar's max and
     * progress take the service's duration and position, and a -1 from either shows "0:00".
     * Progress polling starts only while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || (!isCurrentPlaylistPlaying())) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title comes from the service only when the title view was dropped since
                    // the last lookup.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setElapsedTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setElapsedTime("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on every call. Only user drags seek,
                // and only when the service is on this list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }

                                setElapsedTime(TimeFormat.format(progress));
                            }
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
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.Audio260182.PlaylistManager.action.SAVE", null, this, Audio260182_PlaylistManager.class);
        intent.putExtra("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.FILENAME", "Audio260182_playlist.json");
        Audio260182_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onTrackSelected(int position) {
        // A negative position from the adapter is ignored.
        if (position >= 0) {
            playTrack(position);
            String event = eventName();
            String screen = getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses the track index as its item id and the action as its group id: 6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected reads both back. The
     * ringtone entry is only offered on phone-capable devices, and an index outside the list adds
     * nothing.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (showRingtoneMenu) {
                    if (isPhoneCapable()) {
                        menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (showNotificationMenu) {
                    menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmMenu) {
                    menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (showShareMenu) {
                    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String activityTitle = getString(R.string.Audio260182_activity_title);
        return activityTitle;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String activityType = "Audio";
        return activityType;
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        boolean handleColor = false;
        return handleColor;
    }

    /**
     * The possible parent activities are listed in a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean isDetailActivity() {
        boolean isDetailActivity = false;
        return isDetailActivity;
    }

    @Override
    protected boolean isParentReachable() {
        ParentChecker parentChecker = Audio260182.parentChecker;
        boolean reachable = parentChecker.isReachable(this, "material");
        return reachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        boolean enabled = Audio260182.enabledByDefault;
        return enabled;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * access is now granted and a choice is pending, the flow continues to the storage step.
     * Otherwise the pending choice is dropped, and the result is always passed to the superclass.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingType != -1) && (pendingIndex != -1)) {
                    ensureStorageThenSave(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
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
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Play hands this list to the service and plays its current index, or 0 without a
                // playlist. The other buttons only forward pause or stop actions to the service.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String event = eventName();
                    String screen = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, previous and next are sent to it. Otherwise
                // only the selection in this list moves and the rows are redrawn, with no sound
                // started.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        Playlist.AdvanceMode advanceMode = Playlist.AdvanceMode.MANUAL;
                        playlist.advance(advanceMode);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes. Any mode other than SEQUENTIAL turns shuffle off.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffleMode, message);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffleMode, message);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                switch (repeatMode) {
                    case OFF: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, message);
                        break;
                    }
                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        String message = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, message);
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        String message = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, message);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean consumed = false;

        // onCreateTrackContextMenu stores the track index as the item id and the action as the group
        // id. An id of -1 carries no track and goes to the superclass.
        final int position = item.getItemId();
        if (position != -1) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 go to the storage step when write-settings access is held, and ask
                // for that access first otherwise. The item counts as handled even when the
                // entry's flag is off.
                case 1: {
                    if (showRingtoneMenu) {
                        final boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            ensureStorageThenSave(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    consumed = true;
                    break;
                }
                case 2: {
                    if (showNotificationMenu) {
                        final boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            ensureStorageThenSave(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    consumed = true;
                    break;
                }
                case 3: {
                    if (showAlarmMenu) {
                        final boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            ensureStorageThenSave(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    consumed = true;
                    break;
                }
                case 4: {
                    Intent intent = null;
                    if (showShareMenu) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // describeTrack always wraps its text in the listening_to string.
                                // The source label fallback applies only if that result is empty.
                                String subject = describeTrack(audioItem);
                                if (subject.length() == 0) {
                                    subject = getString(R.string.listening_to, AppLabels.getLabel(this, sourceId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, subject);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    consumed = true;
                    break;
                }
                // Stores the track and opens progress dialog 3, whose onPrepareDialog starts the
                // matching fetch task.
                case 6: {
                    if (playlist != null) {
                        AudioItem trackInfoItem = playlist.getItem(position);
                        if (trackInfoItem != null) {
                            boolean isLive = trackInfoItem.type.isLiveStream();
                            pendingItem = trackInfoItem;
                            showDialog(3);
                        }
                    }
                    consumed = true;
                    break;
                }
                // Groups 11 and 12 download a non-live, downloadable track, and differ only in the
                // autoplay flag. Without a bound cache service, the DOWNLOAD intent carries the
                // uri and that flag instead.
                case 11: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            boolean isDownloadable = track.isDownloadable();
                            if (isDownloadable) {
                                boolean isLive = track.type.isLiveStream();
                                if (!isLive) {
                                    if (cacheService != null) {
                                        cacheService.download(track.uri, false, true);
                                    } else {
                                        Intent intent = new Intent("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FROM_URI", track.uri);
                                        intent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.AUTOPLAY", true);
                                        startService(intent);
                                    }

                                    String event = eventName();
                                    String screen = getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    consumed = true;
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            boolean isDownloadable = track.isDownloadable();
                            if (isDownloadable) {
                                boolean isLive = track.type.isLiveStream();
                                if (!isLive) {
                                    if (cacheService != null) {
                                        cacheService.download(track.uri, false, false);
                                    } else {
                                        Intent intent = new Intent("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FROM_URI", track.uri);
                                        intent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    consumed = true;
                    break;
                }
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13: {
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                cacheService.cancelDownload(track.uri);
                            }
                        }
                    }
                    consumed = true;
                    break;
                }
                // Groups 14 and 15 both play the chosen track.
                case 14: {
                    playTrack(position);

                    String event = eventName();
                    String screen = getActivityTitleForAnalytics();

                    consumed = true;
                    break;
                }
                case 15: {
                    playTrack(position);

                    String event = eventName();
                    String screen = getActivityTitleForAnalytics();

                    consumed = true;
                    break;
                }
                // Groups 16 and 17 pause or stop only when the chosen row is the current track of
                // the list the service is playing. Other rows are consumed without effect.
                case 16: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean selected = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                            if (selected) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                }
                case 17: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean selected = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                            if (selected) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                }
                // Restarting the current track seeks the service to 0 and resets its saved cache
                // progress. For any other row only the saved progress is reset, which needs the
                // cache service. The rows are redrawn only when something was reset.
                case 18: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean changed;
                            boolean selected = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                            if (selected) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    String path = playlist.getUri(position);
                                    cacheService.setProgress(path, 0);
                                }
                                changed = true;
                            } else if (cacheService != null) {
                                String path = playlist.getUri(position);
                                cacheService.setProgress(path, 0);
                                changed = true;
                            } else {
                                changed = false;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    consumed = true;
                    break;
                }
                // Deletes the track's cached copy through the bound service, or through a DELETE
                // intent to AudioCacheService when it is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(track.uri);
                            } else {
                                Intent intent = new Intent("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                }
                default: {
                    consumed = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            consumed = super.onContextItemSelected(item);
        }
        return consumed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Order matters: the controls must be inflated before their buttons are looked up, and the
        // saved state must be restored before the playlist source is chosen.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio260182_activity_title);

        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout instead of taking one from the
            // stub.
            controls.setInflatedId(View.NO_ID);
            View inflatedView = controls.inflate();
            if (inflatedView == null) {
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        boolean keepPlaylist = false;
        // The layout must provide R.id.recycler, because the list is set up directly here and
        // later methods call recyclerView.getAdapter().
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (sourceId == -1) {
            sourceId = AppLabels.getDefaultId(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending info fetch or an open info dialog marks a recreation that should keep the
            // current playlist.
            keepPlaylist = (pendingItem != null) || showingTrackInfo;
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
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        needsRefresh = false;

        // The source is chosen only while the manager is neither loading nor expanding. An
        // expandable list is loaded through the manager, and a plain one is built from the four
        // resource arrays and shown at once.
        if (!Audio260182_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio260182_track_types, R.array.Audio260182_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAgeMillis = 0L;
                // A fresh start loads with a one-day age (86400000 ms). An age of 0 is passed when
                // track info is pending or shown.
                boolean loadWithoutCheckingAge = !showingTrackInfo && (!keepPlaylist);
                if (loadWithoutCheckingAge) {
                    maxAgeMillis = 86400000L;
                }

                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio260182/playlist_741347_647135_260182";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
                        R.array.Audio260182_track_files, R.array.Audio260182_track_titles,
                        R.array.Audio260182_track_descriptions, R.array.Audio260182_track_types);
                tracksBuilder.folderMode = Playlist.PlaylistFolderMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.activityClassName = getClass().getName();

                playlist = tracksBuilder.build();

                refreshList();
            }
        } else {
            // While the manager is busy, only the flags are restored, and the spinner shows if it
            // is expanding. The eventual PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast fills the
            // list.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio260182_track_types, R.array.Audio260182_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio260182_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyColors(-1);
    }

    /**
     * Dialog 2 shows track info from an inflated view kept in trackInfoView for onPrepareDialog,
     * and OK or cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog, and
     * other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        if (id == 2) {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            dialog = builder
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

        } else if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                // Cancelling aborts the running fetch and removes the dialog, so the next
                // showDialog(3) creates it again.
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;

                        removeDialog(3);
                    }
                }
            });

            dialog = progressDialog;
        } else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon, or removed when sharing is
        // disabled.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists, and a spinner requested before the
        // menu existed is started now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // The binding itself is released in onStop; here only the fetch is cancelled and the
        // service reference dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track: {
                consumed = true;

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            }
            // The scroll position is stored before a rebuild so refreshList can restore it.
            case R.id.refresh: {
                consumed = true;
                savePosition();

                expandPlaylist();

                String event = eventName();
                String screen = getActivityTitleForAnalytics();

                break;
            }
            // The three repeat entries are handled only when a playlist exists. Otherwise they
            // fall through to the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    consumed = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    consumed = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    consumed = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;
            }
            case R.id.share: {
                String subject = "";
                // The service's title is used unless it is the "no track" text. The playlist's
                // current item is used only when the service has no track, and the source label
                // only when both give nothing.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null) {
                        if (title.length() > 0) {
                            boolean ready = !title.equals(getString(R.string.no_track));
                            if (ready) {
                                subject = getString(R.string.listening_to, title);
                            }
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        boolean isStreamable = audioItem.isRemote();
                        if (isStreamable) {
                            if (subject.length() > 0) {
                                subject += " ";
                            }
                            subject += audioItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    final int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        subject = describeTrack(audioItem);
                    }
                }
                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to, AppLabels.getLabel(this, sourceId));
                }
                consumed = true;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(intent);
                break;
            }
            // The shuffle entries change the mode without marking the item consumed, so the item
            // is also passed to the superclass.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                consumed = true;
                break;
            }
        }

        boolean result = consumed || super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the scroll position each time the screen leaves the foreground.
        savePosition();

        configRetained = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. Each optional section is shown with its
     * heading and divider only when its text is non-empty. Dialog 3 picks the fetch for
     * pendingItem: HTML for a live stream with a new url, asset reading for packaged files, and
     * file reading otherwise.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows track_has_no_title.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // The scroll is posted so it runs after the new text is laid out,
                                // restoring the saved offset.
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                boolean isLive = item.type.isLiveStream();
                // A live stream whose url equals lastHtml is not fetched again and is shown with
                // empty metadata.
                if (isLive) {
                    if (isNewInfoUrl(item.uri)) {
                        pendingItem = item;
                        ItemLoadListener listener = new ItemLoadListener(this, item);
                        HtmlFetchTask htmlTask = new HtmlFetchTask(listener);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{item.uri});
                    } else {
                        TrackMetadata metadata = TrackMetadata.empty();
                        showTrackInfo(item, metadata);
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetFetchTask assetTask = new AssetFetchTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder prefixes the asset path, so folder
                            // "music" and uri "a.mp3" open "music/a.mp3".
                            if ((folder != null) && (!"".equals(folder))) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Opening dialog 3 without a pending item posts the error runnable instead of
                // starting a fetch.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        int optionItemId;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                optionItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(optionItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        optionItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        optionItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        optionItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        optionItemId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(optionItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        final boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Request codes 1, 2 and 3 come from ensureStorageThenSave's pendingType. A grant sets that
     * sound for pendingIndex. The pending choice is cleared after every result, including codes
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable lists, an EXPANDED status rebuilds the list again and a SAVED status
        // reloads it with a one-day age. Other statuses change nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio260182_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the dialog only while it is shown. Otherwise no
     * TrackInfoScrollY is stored and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollview = trackInfoView.findViewById(R.id.scrollview);
                if (scrollview != null) {
                    trackInfoScrollY = scrollview.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    /**
     * Binds with BIND_AUTO_CREATE, so the service is created if it is not running. The flags stop
     * a second request during the same start. Each receiver is registered only when its field is
     * null, since onStop unregisters and clears all three.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.Audio260182.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.Audio260182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.Audio260182.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.Audio260182.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.Audio260182.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }


    /**
     * Saves an expandable list unless the manager is already saving or expanding it. It then
     * cancels the cache sync, unbinds, unregisters every receiver and drops cached views, so the
     * next onStart sets them up afresh.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio260182_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }


    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarSwatchTextColor) {
        // A swatch colour of -1 leaves the controls' background alone, while the text colour is
        // always passed to applyColors.
        if (toolbarSwatchColor != -1) {
            this.toolbarColor = toolbarSwatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(toolbarSwatchTextColor);
    }


    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * Supplies the screen's layout; onCreate expects it to contain the music_controls stub and the
     * recycler.
     */
    @Override
    protected void setContentView() {
        int layoutId = R.layout.audio_main;
        setContentView(layoutId);
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Reacts to player broadcasts only while the service's playlist matches this activity's.
     * Broadcasts about another list change nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.STATE_CHANGED".equals(intentAction)) {
                    String state = intent.getStringExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.STATE");
                    int playerType = intent.getIntExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlaybackState name, because valueOf throws on null
                    // or an unknown value.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setElapsedTime("0:00");
                            break;
                        }
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setElapsedTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // On stop, the title is blanked unless it already shows the no_track
                            // text.
                            if (statusText != null) {
                                boolean isHidden = !statusText.equals(getString(R.string.no_track));
                                if (isHidden) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        }
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    // Every state change redraws the rows so each shows the new playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setElapsedTime(TimeFormat.format(seekPosition));
                    }
                } else if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                    String text = intent.getStringExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. Text that arrives while the service is stopped is
                    // blanked unless no_track is already shown.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else {
                        if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                            if (statusText != null) {
                                boolean isHidden = !statusText.equals(getString(R.string.no_track));
                                if (isHidden) {
                                    text = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.TRACK_CHANGED".equals(intentAction)) {

                } else if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.ERROR".equals(intentAction)) {
                    String message = intent.getStringExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }

    }

    /**
     * Background pass over the playlist that brings cache entries in line with disk and the
     * player. An entry whose file is gone, or whose caching is disabled, loses fileAvailable.
     * Queued non-live downloadable items start downloading when autodownload is on. PLAYING or
     * STREAMING marks move to the service's current track only. The result tells onPostExecute
     * whether to redraw, and the activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio260182 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean autodownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.matches(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service is on another list, so no item
                    // is treated as the current track.
                    AudioItem currentTrack = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int totalTracks = activity.playlist.size();
                    for (int i = 0; i < totalTracks; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean sameTrack = item.isSameAs(currentTrack);
                            // Only tracks that already have a cache entry are checked or re-marked
                            // here.
                            if (activity.cacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                if (cacheItem.fileAvailable) {
                                    // With caching disabled, the file counts as missing even if it
                                    // exists, so fileAvailable is cleared.
                                    boolean fileMissing = !(cachingEnabled && activity.hasCachedFile(path));
                                    if (fileMissing) {
                                        activity.cacheService.setFileAvailable(path, false);
                                        changed = true;
                                    }
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                if (autodownload && (state == CacheItem.CacheState.QUEUED)) {
                                    boolean isDownloadable = item.isDownloadable();
                                    if (isDownloadable) {
                                        boolean isLive = item.type.isLiveStream();
                                        if (!isLive) {
                                            activity.cacheService.download(item.uri, false, false);
                                        }
                                    }
                                } else {
                                    boolean playingOrStreaming = (state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING);
                                    if (playingOrStreaming) {
                                        if (!sameList || !sameTrack) {
                                            activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The service's current track on this list is marked STREAMING or
                            // PLAYING while playing, PAUSED while paused, and left as is when
                            // stopped.
                            if (sameList && sameTrack) {
                                boolean playing = activity.audioService.isPlaying();
                                if (playing) {
                                    boolean streaming = activity.audioService.isStreaming();
                                    if (streaming) {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else {
                                    boolean paused = activity.audioService.isPaused();
                                    if (paused) {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the file-availability check runs.
                    final int totalTracks = activity.playlist.size();
                    for (int i = 0; i < totalTracks; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.cacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                if (cacheItem.fileAvailable) {
                                    boolean fileMissing = !(cachingEnabled && activity.hasCachedFile(path));
                                    if (fileMissing) {
                                        activity.cacheService.setFileAvailable(path, false);
                                        changed = true;
                                    }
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
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            // A cancelled task leaves the list as it is.
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

    }


    /**
     * Handles the playlist manager's results. For LOADED and EXPANDED it adopts the manager's
     * playlist with the stored modes and reconciles it with the service. PLAYLIST_NOT_LOADED leads
     * to a full expansion, and ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();
            if ("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.Audio260182.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                boolean playlistsMatch = false;
                // The match is measured against the old list before it is replaced. A service with
                // no playlist counts as matching, and an unbound service as not matching.
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    playlistsMatch = (audioServicePlaylist == null) || audioServicePlaylist.matches(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio260182_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back to the JSON file right away.
                    savePlaylist();
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if ((audioService != null) && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.Audio260182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // No saved playlist was usable, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.Audio260182.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                boolean playlistsMatch = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    playlistsMatch = (audioServicePlaylist == null) || audioServicePlaylist.matches(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio260182_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager has no playlist to hand over.
                stopRefreshSpinner();
            } else if ("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.Audio260182.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {

            } else if ("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.Audio260182.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String statusString = intent.getStringExtra("com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }

    }

    /**
     * Turns SetRingtoneService results into toasts. An error broadcast without a message shows
     * nothing, because showToast ignores null.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();
            if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                showToast(getString(R.string.ringtone_set, getSoundTypeName(intent.getIntExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE))));
            } else if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.ERROR".equals(intentAction)) {
                showToast(intent.getStringExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.ERROR_MESSAGE"));
            }
        }

    }

}
