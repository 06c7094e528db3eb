package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio260179Test {
	private final ScreenDriver driver = new ScreenDriver();

	@Test
	public void listsTheTracksAndPlaysTheTappedOne() throws Exception {
		// two tracks, and the nine that the bundled playlist file lists
		Audio260179 screen = driver.playsTheSecondRow(Audio260179.class, 11, "Rindu Ayah part two");
		ScreenDriver.ticks(screen);
		driver.click(screen, R.id.pause);
		ScreenDriver.blinks(screen);
	}

	@Test
	public void playPausePreviousNextAndSeek() throws Exception {
		driver.seek(driver.controls(Audio260179.class, "Rindu Ayah part one", "Rindu Ayah part two"));
	}

	@Test
	public void shuffleAndRepeatAreKeptAcrossARestart() throws Exception {
		driver.keepsShuffleAndRepeat(Audio260179.class, true, null, null);
	}

	@Test
	public void playlistIsExpandedSavedAndLoadedThroughItsManager() throws Exception {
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
		list.scrollToPosition(10);
		shadowOf(Looper.getMainLooper()).idle();
		int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
		assertTrue(first > 0);
		controller.pause().stop().destroy();

		list = (RecyclerView) driver.start(Audio260179.class).get().findViewById(R.id.recycler);
		assertEquals(first, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
		assertFalse(list.getAdapter().getItemCount() == 0);
	}
}
