/*
 * Robolectric tests of the Audio260179 screen, run through the shared ScreenDriver. They cover
 * listing and playing, transport controls and seeking, shuffle and repeat kept across a restart,
 * the playlist manager's expand, save and reload, sharing, and keeping the list's scroll position
 * across a restart.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio260179Test {
	/**
	 * JUnit creates a new instance for each test method, so every test gets its own driver.
	 */
	private final ScreenDriver driver = new ScreenDriver();

	@Test
	public void listsTheTracksAndPlaysTheTappedOne() throws Exception {
		// two tracks, and the nine that the bundled playlist file lists
		Audio260179 screen = driver.playsTheSecondRow(Audio260179.class, 11, "Rindu Ayah part two");
		// Checked in this order: ticks while the tapped track plays, then blinks after the pause
		// click.
		ScreenDriver.ticks(screen);
		driver.click(screen, R.id.pause);
		ScreenDriver.blinks(screen);
	}

	@Test
	public void playPausePreviousNextAndSeek() throws Exception {
		// controls returns what seek then works on, so the seek check follows the transport
		// checks.
		driver.seek(driver.controls(Audio260179.class, "Rindu Ayah part one", "Rindu Ayah part two"));
	}

	@Test
	public void shuffleAndRepeatAreKeptAcrossARestart() throws Exception {
		Activity screen = driver.keepsShuffleAndRepeat(Audio260179.class, true, null, null);
		// the kept mode shuffles: from the first row, next plays every row, not in list order
		driver.tapRow(screen, 0);
		List<Integer> played = new ArrayList<Integer>();
		// The next click sits in the loop update, so each index is recorded before the skip.
		// Eleven reads cover the starting row and ten skips.
		for (int i = 0; i < 11; i++, driver.click(screen, R.id.next)) {
			played.add(driver.audioService.getPlaylist().getCurrentIndex());
		}
		List<Integer> listOrder = Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
		// Played order must differ from list order, which shows that the kept mode really
		// shuffles.
		assertNotEquals(listOrder, played);
		// After sorting, the played indices must equal 0 through 10, proving that each of the 11
		// rows played exactly once.
		Collections.sort(played);
		assertEquals(listOrder, played);
	}

	@Test
	public void playlistIsExpandedSavedAndLoadedThroughItsManager() throws Exception {
		// The calls are nested so the stale-file check runs on the screen returned by the load
		// check. The final 11 matches the row count used in the first test.
		driver.expandsAStaleFileAgain(driver.loadsTheSavedPlaylist(Audio260179.class, "Audio260179_playlist.json", 1, 10), 11);
	}

	@Test
	public void shareSendsWhatIsPlaying() throws Exception {
		driver.sharesWhatIsPlaying(Audio260179.class, "Listening to Rindu Ayah part one");
	}

	@Test
	public void listPositionIsKeptAcrossPauseAndResume() throws Exception {
		ActivityController<Audio260179> controller = driver.start(Audio260179.class);
		RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
		// Row 10 is the last of 11 rows, so after this scroll the first fully visible row is past
		// 0.
		list.scrollToPosition(10);
		// Idling the main looper runs the pending scroll and layout before any positions are read.
		shadowOf(Looper.getMainLooper()).idle();
		int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
		assertTrue(first > 0);
		// A full teardown, so the next start builds a new activity instead of resuming this one.
		controller.pause().stop().destroy();

		list = (RecyclerView) driver.start(Audio260179.class).get().findViewById(R.id.recycler);
		// The new activity must open at the same first fully visible row.
		assertEquals(first, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
		// A non-empty adapter shows the restored position refers to real rows and not an empty
		// list.
		assertFalse(list.getAdapter().getItemCount() == 0);
	}
}
