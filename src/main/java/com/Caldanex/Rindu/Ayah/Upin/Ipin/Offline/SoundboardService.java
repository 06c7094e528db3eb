/*
 * Plays soundboard sounds as an AudioService. Start intents are routed by their action string to
 * the inherited playback commands, and the public getters return those same strings. Playing while
 * already playing first rewinds the current sound to zero and then runs the inherited play. When
 * the player is prepared, the service sets the Playing state and the notification before starting
 * the player. Focus is requested once and remembered in focusState, and the completion, play,
 * source and track callbacks do nothing here.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * AudioService implementation for playing soundboard sounds.
 */
public class SoundboardService extends AudioService {

    // INTERNALS

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind creates a new ServiceBinder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    final void requestFocus() {
        // The early return keeps repeated plays from sending another focus request while focus is
        // already held.
        if (focusState == FocusState.Focused) return;
        if (focusRequester != null) {
            // focusState changes only when request returns true, so a refused request is tried
            // again on the next call. With a null requester the method does nothing.
            if (focusRequester.request(AudioManager.STREAM_MUSIC))
                focusState = FocusState.Focused;
        }
    }

    @Override
    final void play(final Intent intent) {
        // restart the sound from the beginning if it is already playing
        if (playbackState == PlaybackState.Playing) {
            if (playbackControls != null) {
                // The rewind happens only when the controls report SEEK_TO support; otherwise
                // super.play runs without seeking.
                if (playbackControls.isActionSupported(MediaControls.MediaAction.SEEK_TO)) {
                    playbackControls.seekTo(0);
                }
            }
        }
        super.play(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(AudioService.PlaybackState.Playing);
        // The text is the track title followed by the playing string in parentheses, for example a
        // title Bell gives "Bell (" + that string + ")".
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        // State and notification are set before the player starts, so observers of the state
        // already see Playing when the audio begins.
        startPlayer();
    }

    @Override
    protected final void onCompletion() {
    }

    @Override
    protected final void onPlayStarted() {

    }

    @Override
    protected final void onPlaySkipped() {

    }

    @Override
    protected final void onPlayStopped() {

    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent falls through without running any command.
        if (intent != null) {
            final String action = intent.getAction();
            // The literal is on the left, so a null action matches nothing instead of throwing.
            // Unknown actions are ignored as well.
            if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.soundboard.action.URL".equals(action)) {
                loadUrl(intent);
            } else if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY tells the system not to recreate the service after it is killed unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    protected final void onSourceChanged(String source) {

    }

    @Override
    protected final void onTrackUpdate(String trackTitle, long trackRemaining) {

    }



    @Override
    final int getPlaybackMode() {
        return 1;
    }

    @Override
    final int getStreamType() {
        return AudioManager.STREAM_RING;
    }

    @Override
    public final String getPlayAction() {
        return "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.soundboard.action.REWIND";
    }
}
