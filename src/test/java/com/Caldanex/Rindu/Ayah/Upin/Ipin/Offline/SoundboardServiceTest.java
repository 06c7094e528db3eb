/*
 * Sends SoundboardService prefixed action intents one after another and checks the player state
 * after each one, so every step starts from the state the previous step left. The playlist of two
 * bundled sounds is loaded first, through the service's binder.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
	private static final String ACTION = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.soundboard.action.";
	private SoundboardService service;

	/**
	 * Calls onStartCommand directly, then idles the main looper so that any work the service posts
	 * for the command is finished before the caller asserts.
	 */
	private void send(String action, Intent intent) {
		service.onStartCommand(intent.setAction(ACTION + action), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playsPausesSkipsRewindsAndStopsItsSounds() {
		// Every source, the URL included, reports a 3000 ms duration and no preparation delay, so
		// no source needs registering and prepare finishes on the next idle.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		service = Robolectric.buildService(SoundboardService.class).create().get();
		AudioService bound = (AudioService) ((ServiceBinder<?>) service.onBind(new Intent())).serviceRef.get();
		String[] files = {"track1.ogg", "track2.ogg"};
		bound.setPlaylist(new Playlist.PlaylistBuilder("Audio260179/sounds", "Sounds")
				.addTracks(files, files, files, new String[] {"asset", "asset"}).build());

		send("PLAY", new Intent().putExtra(AudioService.EXTRA_TRACK_INDEX, 0));
		assertTrue(service.isPlaying());
		assertEquals(AudioService.FocusState.Focused, service.focusState);
		// This moves the clock halfway into the 3000 ms sound, so the repeated PLAY has a nonzero
		// position to reset to 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		send("PLAY", new Intent().putExtra(AudioService.EXTRA_TRACK_INDEX, 0));
		assertEquals("a playing sound starts again", 0, service.getPosition());

		send("PAUSE", new Intent());
		assertTrue(service.isPaused());
		send("PLAY_IF_PAUSED", new Intent());
		assertTrue(service.isPlaying());
		send("PAUSE_IF_PLAYING", new Intent());
		assertTrue(service.isPaused());
		send("SKIP", new Intent());
		assertEquals("track2.ogg", service.getCurrentItem().uri);
		send("REWIND", new Intent());
		assertEquals("track1.ogg", service.getCurrentItem().uri);
		// Nothing listens on port 1, but the shadow player never connects, and the provider gives
		// this URL its info as well.
		send("URL", new Intent().setData(Uri.parse("http://127.0.0.1:1/sound.ogg")));
		assertEquals("http://127.0.0.1:1/sound.ogg", service.getCurrentItem().uri);
		send("STOP", new Intent());
		assertTrue(service.isStopped());
	}
}
