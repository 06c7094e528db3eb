/*
 * Owns one MediaPlayer at a time and moves it through Preparing, Playing, Paused and Stopped. A
 * start intent or a bound caller picks a track, playItem builds a fresh player and prepares it
 * asynchronously, onPrepared starts it and puts the service in the foreground, and onCompletion
 * either loads the playlist's next track or stops. Every state change goes through
 * setPlaybackState, which copies the state into the shared Playlist and broadcasts it. Audio focus
 * is held from a start until stop. FocusRequester pauses on a loss and resumes on a regain unless
 * the user paused. onDestroy runs stop so the player and focus are let go.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays a playlist's tracks (bundled assets, files at an address and live streams) with a
 * MediaPlayer. Screens bind to it and send it the actions that get...Action() name; it tells
 * them what it does through broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlaybackState { Preparing, Stopped, Playing, Paused }

	enum FocusState { Unfocused, Focused }

	/**
	 * Root of every action, broadcast and extra name the service uses; receivers must match these
	 * strings exactly.
	 */
	static final String PREFIX = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String CHANNEL = "playback";

	/**
	 * Set by requestFocus and by FocusRequester's callback; stop abandons focus only when this
	 * says Focused.
	 */
	FocusState focusState = FocusState.Unfocused;
	FocusRequester focusRequester;
	/**
	 * Change this only through setPlaybackState, so the playlist copy and the STATE_CHANGED
	 * broadcast stay in step.
	 */
	PlaybackState playbackState = PlaybackState.Stopped;
	/**
	 * Rebuilt with each new player and dropped with it in release, since it holds that player.
	 */
	MediaControls playbackControls;
	/** Where the next prepared track starts, in milliseconds. */
	public int startPosition;

	/**
	 * Null when nothing is loaded; a new player is made for each track and is never reused.
	 */
	private MediaPlayer player;
	private Playlist playlist;
	/**
	 * Kept after stop, so the title and the streaming check still describe the last track.
	 */
	private AudioItem currentItem;
	private String nowPlayingText = "";
	private boolean autoPlay;
	/**
	 * True only for a pause the user asked for; a focus regain resumes playback only when this is
	 * false.
	 */
	private boolean pausedByUser;

	@Override
	public void onCreate() {
		super.onCreate();
		// Built here and not as a field initializer, because its AudioManager lookup needs the
		// service's context, which is attached only by the time onCreate runs.
		focusRequester = new FocusRequester();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder wrapping this instance, so bound screens reach it through
		// that binder.
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or action matches none of the actions below and does nothing.
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			play(intent);
		} else if (getPauseAction().equals(action)) {
			pause(true);
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getSkipAction().equals(action)) {
			skip();
		} else if (getRewindAction().equals(action)) {
			rewind();
		}
		// START_NOT_STICKY: if the system kills the service it isn't recreated, so playback that
		// was cut off doesn't come back by itself.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		stop();
		super.onDestroy();
	}

	public String getPlayAction() {
		return PREFIX + "audio.action.PLAY";
	}

	public String getPauseAction() {
		return PREFIX + "audio.action.PAUSE";
	}

	public String getStopAction() {
		return PREFIX + "audio.action.STOP";
	}

	/** The action that moves to the next track. */
	public String getSkipAction() {
		return PREFIX + "audio.action.SKIP";
	}

	/** The action that moves to the previous track. */
	public String getRewindAction() {
		return PREFIX + "audio.action.REWIND";
	}

	/** 0 plays on through the playlist; any other mode plays one track at a time. */
	int getPlaybackMode() {
		// Always 0, so onCompletion always lets the playlist advance.
		return 0;
	}

	int getStreamType() {
		return AudioManager.STREAM_MUSIC;
	}

	public PlaybackState getState() {
		return playbackState;
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	/** A track is prepared, so it has a duration and a position. */
	public boolean isPrepared() {
		// Preparing is left out, so duration and position read -1 until onPrepared runs.
		return player != null && (isPlaying() || isPaused());
	}

	public boolean isStreaming() {
		return currentItem != null && currentItem.isRemote();
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** With auto-play on, the playlist's current track starts at once. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Without auto-play a new playlist waits for a PLAY action, and the track already loaded
		// keeps playing.
		if (autoPlay && playlist != null && playlist.getCurrentItem() != null) {
			playItem(playlist.getCurrentItem());
		}
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	String getTrackTitle() {
		return currentItem != null ? currentItem.title : "";
	}

	public int getDuration() {
		// -1 while nothing is prepared; otherwise the player's duration in milliseconds.
		return isPrepared() ? player.getDuration() : -1;
	}

	public int getPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position) {
		if (isPrepared()) {
			player.seekTo(position);
			// Screens hear the requested position, not the position the player reaches after
			// seeking.
			sendBroadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
					.putExtra(PREFIX + "extra.SEEK_POSITION", position));
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		// With no playlist the defaults are reported, and setRepeatMode below changes nothing.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	void requestFocus() {
		// The grant result only sets focusState; a denied request leaves the state as it was.
		if (focusRequester.request(getStreamType())) {
			focusState = FocusState.Focused;
		}
	}

	/**
	 * Plays the playlist's track at the intent's TRACK_INDEX (the current track without one). The
	 * track that is already prepared goes on from where it is.
	 */
	void play(Intent intent) {
		if (playlist == null) {
			return;
		}
		// The index defaults to the playlist's current one. An out-of-range index falls back to 0,
		// and in an empty playlist 0 is invalid too, so nothing plays.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
		if (!playlist.isValidIndex(index)) {
			index = 0;
		}
		// Resumes without rebuilding only when the same prepared track is asked for; a track still
		// Preparing fails isPrepared, so it is loaded again.
		if (isPrepared() && playlist.isCurrentIndex(index) && AudioItem.areSame(currentItem, playlist.getItem(index))) {
			startPlayer();
		} else if (playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(index);
			playItem(playlist.getCurrentItem());
		}
	}

	/** Plays the address that the intent carries, outside the playlist. */
	void loadUrl(Intent intent) {
		String url = intent.getDataString();
		if (url != null) {
			// The address is also the title, and the item is never added to the playlist, so skip
			// and rewind still act on the playlist.
			playItem(new AudioItem(url, "", url, AudioItem.Type.FILE));
		}
	}

	private void playItem(AudioItem item) {
		// Release first so that only one MediaPlayer exists at a time.
		release();
		currentItem = item;
		nowPlayingText = item.title;
		// TRACK_CHANGED goes out before the new player exists, so receivers must not expect the
		// track to be prepared.
		onSourceChanged(item.uri);
		player = new MediaPlayer();
		player.setAudioStreamType(getStreamType());
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// A live stream gets controls that refuse SEEK_TO.
		playbackControls = new MediaControls(player, !item.type.isLiveStream());
		try {
			if (item.isAsset()) {
				// A bundled track is read through a file descriptor into the app's asset data,
				// with offset and length. Its path is relative to the playlist's folder, or to the
				// top of the assets when there is no playlist.
				AssetFileDescriptor asset = getAssets().openFd(Playlist.assetPath(playlist != null ? playlist.folder : "", item.uri));
				player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
				asset.close();
			} else {
				player.setDataSource(item.uri);
			}
			// Preparing is broadcast only once the source is set; a failing source goes straight
			// to onError instead.
			setPlaybackState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (IOException e) {
			// A source that can't be opened takes the same path as a player error: stop, then an
			// ERROR broadcast.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// A start position is used once and cleared, so the next track starts at 0 unless it is
		// set again.
		if (startPosition > 0) {
			mp.seekTo(startPosition);
		}
		startPosition = 0;
		setPlaybackState(PlaybackState.Playing);
		// The notification puts the service in the foreground for as long as it plays.
		updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		// The remaining time is duration minus position: a 180000 ms track at 60000 ms gives
		// 120000.
		onTrackUpdate(getTrackTitle(), mp.getDuration() - mp.getCurrentPosition());
		// startPlayer sets Playing again, so receivers get STATE_CHANGED twice for one start.
		startPlayer();
	}

	void startPlayer() {
		// Focus is asked for on every start, including a resume after a pause.
		requestFocus();
		player.start();
		// A start clears a user's pause, so a later focus loss and regain resumes playback.
		pausedByUser = false;
		setPlaybackState(PlaybackState.Playing);
		onPlayStarted();
	}

	/** A pause that the user asked for is not ended by regained audio focus. */
	void pause(boolean byUser) {
		// Only a playing track pauses; Preparing, Paused and Stopped are left alone.
		if (isPlaying()) {
			player.pause();
			pausedByUser = byUser;
			setPlaybackState(PlaybackState.Paused);
		}
	}

	void pauseIfPlaying() {
		// Counts as a user pause, so a focus regain won't resume it.
		pause(true);
	}

	void playIfPaused(Intent intent) {
		if (isPaused()) {
			startPlayer();
		}
	}

	void skip() {
		// A manual advance never repeats one track; with no next track nothing changes and the
		// current track keeps playing.
		if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL)) {
			playItem(playlist.getCurrentItem());
			onPlaySkipped();
		}
	}

	void rewind() {
		// With no previous track nothing changes and the current track keeps playing.
		if (playlist != null && playlist.previous()) {
			playItem(playlist.getCurrentItem());
		}
	}

	void stop() {
		// Can run from any state: each step checks what is held, and the STATE_CHANGED broadcast
		// and onPlayStopped happen only when the state was not already Stopped.
		release();
		if (focusState == FocusState.Focused) {
			focusRequester.abandon();
			focusState = FocusState.Unfocused;
		}
		// true also removes the notification that updateNotification posted.
		stopForeground(true);
		if (playbackState != PlaybackState.Stopped) {
			setPlaybackState(PlaybackState.Stopped);
			onPlayStopped();
		}
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
			playbackControls = null;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		onCompletion();
	}

	/** At the end of a track the playlist moves on, as its repeat mode says, or playback stops. */
	protected void onCompletion() {
		// With ONE_TRACK, advance returns true without moving, so the same track is loaded again
		// from the start; at the end of a list that doesn't repeat, playback stops.
		if (getPlaybackMode() == 0 && playlist != null && playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
			playItem(playlist.getCurrentItem());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// The message names currentItem's title, which stop leaves in place.
		String message = getString(R.string.audio_error, getTrackTitle());
		stop();
		sendBroadcast(new Intent(PREFIX + "broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
		// Returning true marks the error as handled, so MediaPlayer doesn't also call onCompletion
		// and the next track isn't started.
		return true;
	}

	/**
	 * Empty hooks for subclasses: after a start or resume, after a skip, and after a stop from
	 * another state.
	 */
	protected void onPlayStarted() {
	}

	protected void onPlaySkipped() {
	}

	protected void onPlayStopped() {
	}

	/** A new track's source is set: the screens hear TRACK_CHANGED. */
	protected void onSourceChanged(String source) {
		sendBroadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED").addCategory(Intent.CATEGORY_DEFAULT));
	}

	/** The playing track's title is known: the screens hear the now-playing text. */
	protected void onTrackUpdate(String trackTitle, long trackRemaining) {
		nowPlayingText = trackTitle;
		sendBroadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", trackTitle));
	}

	void setPlaybackState(PlaybackState state) {
		playbackState = state;
		if (playlist != null) {
			// The playlist carries the state too, so screens holding the same Playlist can read it
			// without a broadcast.
			playlist.playerState = state;
		}
		// Every call broadcasts, even for an unchanged state, and sends the current item, which is
		// still the last track after a stop.
		sendBroadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(PREFIX + "extra.STATE", state.name())
				.putExtra(PREFIX + "extra.PLAYER_TYPE", 0)
				.putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem));
	}

	/** Shows the playing track in the notification that keeps the service in the foreground. */
	void updateNotification(String text) {
		// Channels exist only from Android O; creating the same channel again doesn't add a second
		// one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}
		// The id is the same each time, so a new track's text replaces the old notification.
		startForeground(1, new NotificationCompat.Builder(this, CHANNEL)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.build());
	}

	/** Asks for audio focus; a loss pauses playback, and a regained focus resumes it. */
	final class FocusRequester implements AudioManager.OnAudioFocusChangeListener {
		private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		boolean request(int streamType) {
			return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
					== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		void abandon() {
			audioManager.abandonAudioFocus(this);
		}

		@Override
		public void onAudioFocusChange(int focusChange) {
			// A regain resumes only a pause that came from a focus loss.
			if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				focusState = FocusState.Focused;
				if (isPaused() && !pausedByUser) {
					startPlayer();
				}
			} else {
				// Every other change, short loss or permanent loss alike, pauses as not by the
				// user, so a later regain resumes playback.
				focusState = FocusState.Unfocused;
				pause(false);
			}
		}
	}
}
