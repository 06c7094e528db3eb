/*
 * Runs one audio screen. It asks its playlist manager service to load the saved playlist, or to
 * expand the resource arrays into one when nothing loads, and lists the tracks. It drives
 * AudioService through start intents while bound to it for reading state. Broadcasts from the
 * manager and the service refresh the list, title, seek bar and buttons, and a self-rescheduling
 * runnable moves the seek bar while playing. The playlist field is the service's own object
 * whenever the two match, so selection moves show on both sides. A track's context menu starts an
 * info fetch under a progress dialog.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

/**
 * An audio screen: its tracks come through its playlist manager, play through AudioService, and
 * show their info through its helpers $16..$19.
 */
public class Audio260181 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.TrackSelectListener, AudioListAdapter.ContextMenuListener {
	/**
	 * Prefix of the manager's actions and broadcasts; the receiver tests exact names built on it
	 * before it tests the bare prefix.
	 */
	private static final String MANAGER = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.Audio260181.PlaylistManager.";
	private static final String EXTRA = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.PlaylistManager.extra.";
	/**
	 * Load, expand and save all name this file, so all three act on the same stored playlist.
	 */
	private static final String FILENAME = "Audio260181_playlist.json";

	/**
	 * Posts fetch results on the main thread, after dialog 3 is on screen.
	 */
	private final Handler handler = new Handler();
	/**
	 * Set only while connected; null before the connection arrives and after it drops, which every
	 * use checks directly or through playsThisPlaylist.
	 */
	private AudioService audioService;
	/**
	 * True only if bindService accepted the bind, so onStop unbinds at most once per start.
	 */
	private boolean bound;
	private Playlist playlist;
	private AudioListAdapter adapter;
	private SeekBar seekBar;
	private View infoView;
	/**
	 * The track dialog 3 fetches info for; set from the context menu, cleared by
	 * endTrackInfoFetch.
	 */
	AudioItem pendingItem;
	/**
	 * The running fetch, kept so onDestroy can cancel it.
	 */
	TrackInfoTask<?, ?> trackInfoTask;
	/** The stream whose status page gave nothing: it is not fetched again. */
	volatile String lastInfoUrl;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	/** The stream's status lines. */
	String infoComment;
	String infoDescription;
	/**
	 * True while dialog 2 is open; its OK button and cancel set it back to false.
	 */
	boolean trackInfoShown;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Reaches the service through the binder's serviceRef, then reshows the playlist so it
			// can switch to the service's matching copy.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			showPlaylist(playlist);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioService = null;
		}
	};

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Order matters: PLAYLIST_NOT_LOADED also begins with MANAGER, so it is tested before
			// the prefix test, which then catches LOADED and EXPANDED. Anything left after ERROR
			// is a service STATE_CHANGED, which counts only when the service plays this list.
			if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				// No saved playlist could be read, so one is built from the resources instead.
				expandPlaylist();
			} else if (action.startsWith(MANAGER)) {
				// loaded or expanded
				showPlaylist(Audio260181_PlaylistManager.getCurrentPlaylist());
			} else if ((AudioService.PREFIX + "broadcast.ERROR").equals(action)) {
				((TextView) findViewById(R.id.track_title)).setText(intent.getStringExtra(AudioService.PREFIX + "extra.ERROR_MESSAGE"));
			} else if (playsThisPlaylist()) {
				// Refreshes the controls and redraws the rows so the bold current track follows
				// the service.
				updateSeekBar();
				adapter.notifyDataSetChanged();
			}
		}
	};

	/** Shows the position once a second while playing. */
	private final Runnable progress = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself only while this list plays, so it stops on its own at a pause or
			// when another list takes the service; updateSeekBar starts it again.
			if (playsThisPlaylist() && audioService.isPlaying()) {
				showPosition(audioService.getPosition());
				seekBar.postDelayed(this, 1000L);
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio260181_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio260181_activity_title);
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		controls.setLayoutResource(R.layout.music_controls);
		// With NO_ID, the inflated controls keep the id their own layout gives them.
		controls.setInflatedId(View.NO_ID);
		controls.inflate();
		// The four buttons share onClick, which tells them apart by id.
		for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
			findViewById(id).setOnClickListener(this);
		}
		// this screen keeps no playback modes
		findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
		findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
				// Only the user's drags seek, and only on this list; setProgress calls from
				// showPosition land here too, with fromUser false, and are ignored.
				if (fromUser && playsThisPlaylist()) {
					audioService.seekTo(position);
					showPosition(position);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
		RecyclerView trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setLayoutManager(new LinearLayoutManager(this));
		// Starts with no playlist (null), so the list shows no rows until showPlaylist sets one.
		adapter = new AudioListAdapter(this, this, this, null, R.layout.audio_list_row_audio260181);
		trackList.setAdapter(adapter);
		// While the manager is still at work (after a rotation), its broadcast brings the list.
		if (!Audio260181_PlaylistManager.isLoading(this)) {
			// The load carries a maximum age of 86400000 ms, which is 24 hours.
			startService(new Intent(MANAGER + "action.LOAD", null, this, Audio260181_PlaylistManager.class)
					.putExtra(EXTRA + "FILENAME", FILENAME)
					.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// BIND_AUTO_CREATE creates the service if needed; audioService is set later, in the
		// connection callback, not here.
		bound = bindService(new Intent(this, AudioService.class), connection, Context.BIND_AUTO_CREATE);
		IntentFilter filter = new IntentFilter(AudioService.PREFIX + "broadcast.STATE_CHANGED");
		filter.addAction(AudioService.PREFIX + "broadcast.ERROR");
		filter.addAction(MANAGER + "broadcast.PLAYLIST_LOADED");
		filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Hands the list back to the manager and saves it, unless a save is already running; the
		// list may be the service's own object, so it carries the service's current position.
		if (playlist != null && !Audio260181_PlaylistManager.isSaving(this)) {
			Audio260181_PlaylistManager.setCurrentPlaylist(playlist);
			startService(new Intent(MANAGER + "action.SAVE", null, this, Audio260181_PlaylistManager.class)
					.putExtra(EXTRA + "FILENAME", FILENAME));
		}
		if (bound) {
			unbindService(connection);
			bound = false;
		}
		// Receiver and progress callbacks live only while the screen is started; onStart registers
		// and binds again.
		unregisterReceiver(receiver);
		seekBar.removeCallbacks(progress);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// the running fetch would show its dialog on a finished screen
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
		}
	}

	/** The manager builds the list from the resource arrays, its playlist file expanded, and saves it. */
	private void expandPlaylist() {
		// A fresh list for this folder path becomes the manager's current playlist before EXPAND
		// is requested.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio260181/playlist_741347_647135_260181";
		Audio260181_PlaylistManager.setCurrentPlaylist(builder.build());
		startService(new Intent(MANAGER + "action.EXPAND", null, this, Audio260181_PlaylistManager.class)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio260181_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio260181_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio260181_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio260181_track_types)
				.putExtra(EXTRA + "FILENAME", FILENAME)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
	}

	/** Lists the playlist; the service's own copy of it when the service plays it, so both share the current track. */
	private void showPlaylist(Playlist newPlaylist) {
		Playlist playing = audioService != null ? audioService.getPlaylist() : null;
		// Example: a list that matches the service's list is replaced by the service's object; a
		// null or non-matching list is kept as it is.
		playlist = newPlaylist != null && newPlaylist.matches(playing) ? playing : newPlaylist;
		adapter.setPlaylist(playlist);
		updateSeekBar();
	}

	private boolean playsThisPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private void play(int index) {
		if (audioService != null && playlist != null) {
			// The service gets this list first, so the index is read against it.
			audioService.setPlaylist(playlist);
			startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
					.putExtra(AudioService.EXTRA_TRACK_INDEX, index));
		}
	}

	@Override
	public void onTrackSelected(int index) {
		play(index);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.play) {
			// Play starts at the list's current index, or at 0 when there is no list.
			play(playlist != null ? playlist.getCurrentIndex() : 0);
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
			}
		} else if (playsThisPlaylist()) {
			// While this list plays, next and prev go to the service, which moves its current
			// track.
			startService(new Intent(id == R.id.next ? audioService.getSkipAction() : audioService.getRewindAction(),
					null, this, AudioService.class));
		} else if (playlist != null) {
			// not playing this list: only the selection moves
			if (id == R.id.next) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
			} else {
				playlist.previous();
			}
			adapter.notifyDataSetChanged();
		}
	}

	/** Title, times, seek bar and the play or pause button, as the service has them. */
	private void updateSeekBar() {
		// Nothing is read from the service unless it is prepared on this list; otherwise title and
		// times keep what they last showed.
		boolean prepared = playsThisPlaylist() && audioService.isPrepared();
		boolean playing = prepared && audioService.isPlaying();
		if (prepared) {
			seekBar.setMax(audioService.getDuration());
			showPosition(audioService.getPosition());
			((TextView) findViewById(R.id.track_title)).setText(audioService.getNowPlayingText());
			((TextView) findViewById(R.id.time_total)).setText(TimeFormat.format(audioService.getDuration()));
		}
		// Removing first keeps at most one progress runnable queued, however many state changes
		// arrive.
		seekBar.removeCallbacks(progress);
		if (playing) {
			seekBar.postDelayed(progress, 1000L);
		}
		findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
		findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	private void showPosition(int position) {
		seekBar.setProgress(position);
		((TextView) findViewById(R.id.time_current)).setText(TimeFormat.format(position));
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		// Without a list or an item at this index, no menu item is added.
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Group 6 marks this entry for onContextItemSelected, and the item id carries the
			// track index.
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		if (menuItem.getGroupId() != 6 || playlist == null) {
			return super.onContextItemSelected(menuItem);
		}
		// The item id is the track index that onCreateTrackContextMenu stored.
		pendingItem = playlist.getItem(menuItem.getItemId());
		// Showing dialog 3 runs onPrepareDialog, which starts the fetch.
		showDialog(3);
		return true;
	}

	/** Dialog 2 shows the track info, dialog 3 the progress while it is fetched. */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			return new AlertDialog.Builder(this).setCancelable(true).setView(infoView)
					.setPositiveButton(android.R.string.ok, (dialog, which) -> trackInfoShown = false).setOnCancelListener(dialog -> trackInfoShown = false).create();
		}
		if (id == 3) {
			// An indeterminate spinner, because the fetch reports no progress.
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	/** Starts the fetch of the pending item's info: a live stream's status, or a track's tags. */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id != 3) {
			return;
		}
		// Copied to a final local for the lambda and tasks below.
		final AudioItem item = pendingItem;
		// The runnables are posted: dialog 3 must be shown before they remove it.
		if (item == null) {
			handler.post(new Audio260181$19(this));
		} else if (item.type.isLiveStream() && item.uri.equals(lastInfoUrl)) {
			// A stream already known to give nothing skips the fetch; empty() makes
			// applyTrackMetadata leave the status out.
			handler.post(() -> applyTrackMetadata(item, TrackMetadata.empty()));
		} else if (item.type.isLiveStream()) {
			// A stream is fetched as its status page, and the result goes to Audio260181$16
			// together with the item.
			HtmlFetchTask task = new HtmlFetchTask(new Audio260181$16(this, item));
			trackInfoTask = task;
			task.execute(item.uri);
		} else if (item.isAsset()) {
			// A bundled track is opened as a descriptor into the assets; if opening fails, no task
			// runs and Audio260181$18 is posted with the item.
			try {
				AssetFileDescriptor asset = getAssets().openFd(Playlist.assetPath(playlist.folder, item.uri));
				AssetFetchTask task = new AssetFetchTask(new Audio260181$17(this, item));
				trackInfoTask = task;
				task.execute(asset);
			} catch (IOException e) {
				handler.post(new Audio260181$18(this, item));
			}
		} else {
			// Any other track is read by its uri through FileInfoTask, with the same result
			// handler as assets.
			FileInfoTask task = new FileInfoTask(new Audio260181$17(this, item));
			trackInfoTask = task;
			task.execute(item.uri);
		}
	}

	/** Shows a live stream's info: its status when the stream gave one. */
	void applyTrackMetadata(AudioItem item, TrackMetadata metadata) {
		// Closes the progress dialog and clears the fetch state before filling the fields.
		removeDialog(3);
		endTrackInfoFetch();
		infoTitle = item.title;
		infoComment = "";
		// empty() is compared by identity, so only null or the shared empty instance counts as no
		// status.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String newLine = System.getProperty("line.separator");
			// Example: title "Radio X" with song "Song Y" becomes "Radio X", a blank line, then
			// "Song Y".
			if (metadata.getSongTitle().length() > 0) {
				infoTitle += newLine + newLine + metadata.getSongTitle();
			}
			// An online value of 0 reads as offline, and any other value as online.
			infoComment = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ newLine + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
					+ newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
					+ newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners)
					+ newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		// Streams give no tags, so these fields are emptied, which hides them.
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = item.description;
		// Must run before showDialog(2): the first showDialog(2) builds the dialog around
		// infoView, which is inflated here.
		prepareInfoTagFields();
		trackInfoShown = true;
		showDialog(2);
	}

	/** The fetch is over: no task runs, no item waits. */
	void endTrackInfoFetch() {
		trackInfoTask = null;
		pendingItem = null;
	}

	/** Puts the info fields into the info dialog's view, scrolled to the top; empty fields are hidden. */
	void prepareInfoTagFields() {
		if (infoView == null) {
			// Inflated once and reused, so dialog 2 keeps showing this same view.
			infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		}
		((TextView) infoView.findViewById(R.id.title_text)).setText(
				infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
		showInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
		showInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
		showInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, infoYear);
		showInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoComment);
		showInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, infoDescription);
		// Scrolls back to the top, because the view is reused from earlier tracks.
		infoView.scrollTo(0, 0);
	}

	private void showInfoField(int heading, int line, int text, String value) {
		// Null and "" alike hide the heading, line and text together.
		int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
		infoView.findViewById(heading).setVisibility(visibility);
		infoView.findViewById(line).setVisibility(visibility);
		infoView.findViewById(text).setVisibility(visibility);
		((TextView) infoView.findViewById(text)).setText(value);
	}

	/** This screen has no favorites item: nothing to update. */
	void updateFavoritesMenuItem() {
	}
}
