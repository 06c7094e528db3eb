/*
 * Checks Playlist navigation: a shuffled order that visits every track exactly once starting at
 * the current one, and what happens at the ends of the list under each repeat mode. The ends are
 * checked for both automatic and manual advance. The playlist helper builds a list of N asset
 * tracks named track0.ogg and so on, with the chosen modes and index 0 current.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private static Playlist playlist(int tracks, Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
		// The same names fill three of the builder's four arrays, and every type is "asset".
		String[] files = new String[tracks];
		String[] types = new String[tracks];
		for (int i = 0; i < tracks; i++) {
			files[i] = "track" + i + ".ogg";
			types[i] = "asset";
		}
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio/list", "List");
		builder.shuffleMode = shuffle;
		builder.repeatMode = repeat;
		Playlist playlist = builder.addTracks(files, files, files, types).build();
		// Every test relies on starting at index 0.
		playlist.setCurrentIndex(0);
		return playlist;
	}

	@Test
	public void shuffledOrderPlaysEachTrackOnceFromTheCurrentOne() {
		Playlist playlist = playlist(8, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
		// Track 5 becomes current before shuffling, so the shuffled order has to begin from it.
		playlist.setCurrentIndex(5);
		playlist.shuffle();
		Set<Integer> played = new HashSet<Integer>();
		played.add(playlist.getCurrentIndex());
		// With repeat OFF, advance returns false after the last track, which ends the loop: seven
		// advances for eight tracks. A repeat makes Set.add return false and fails.
		while (playlist.advance(Playlist.AdvanceMode.MANUAL)) {
			assertTrue(played.add(playlist.getCurrentIndex()));
		}
		assertEquals(8, played.size());
		playlist.shuffle();
		// After a reshuffle the current track comes first, so previous has nowhere to go.
		assertFalse("nothing plays before the current track", playlist.previous());
	}

	@Test
	public void endsOfTheListFollowTheRepeatMode() {
		Playlist off = playlist(2, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		// Repeat OFF stops at both ends: previous from 0 fails, advance from 0 to 1 succeeds, and
		// advance from 1 fails and leaves index 1.
		assertFalse(off.previous());
		assertTrue(off.advance(Playlist.AdvanceMode.AUTOMATIC));
		assertFalse(off.advance(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(1, off.getCurrentIndex());

		Playlist all = playlist(2, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
		// Repeat ALL_TRACKS wraps both ways: previous from 0 lands on 1, the last of two, and
		// advance from 1 returns to 0.
		assertTrue(all.previous());
		assertEquals(1, all.getCurrentIndex());
		assertTrue(all.advance(Playlist.AdvanceMode.MANUAL));
		assertEquals(0, all.getCurrentIndex());

		Playlist one = playlist(2, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
		// ONE_TRACK repeats only when a track ends (AUTOMATIC), while a MANUAL advance still moves
		// from 0 to 1.
		assertTrue(one.advance(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals("a track that ends repeats", 0, one.getCurrentIndex());
		assertTrue(one.advance(Playlist.AdvanceMode.MANUAL));
		assertEquals("the user moves on", 1, one.getCurrentIndex());
	}
}
