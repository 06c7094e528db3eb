/*
 * Robolectric tests of the Audio260181 screen, run through ScreenDriver. They cover playing a
 * tapped row with previous, next, pause, seek and resume; an entry whose asset is missing;
 * re-expanding an unreadable saved playlist; the manager's failed and cancelled loads; and the
 * track info dialog with its error case.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class Audio260181Test {
	private final ScreenDriver driver = new ScreenDriver();

	@Test
	public void listPlaysTheTappedTrackWithPlayPausePreviousNextAndSeek() throws Exception {
		// two tracks, and the two that the bundled playlist file lists
		Audio260181 screen = driver.playsTheSecondRow(Audio260181.class, 4, "Upin Ipin Ayah track two");
		ScreenDriver.ticks(screen);

		driver.click(screen, R.id.prev);
		// From the second row, prev moves to the first track, and next then moves back.
		assertEquals("Upin Ipin Ayah track one", driver.audioService.getCurrentItem().title);
		driver.click(screen, R.id.next);
		assertEquals("Upin Ipin Ayah track two", driver.audioService.getCurrentItem().title);
		driver.pause(screen);
		driver.seek(screen);
		// Play after a pause and a seek resumes the same track instead of moving on.
		driver.click(screen, R.id.play);
		assertTrue("the paused track goes on", driver.audioService.isPlaying());
		assertEquals("Upin Ipin Ayah track two", driver.audioService.getCurrentItem().title);
		// While playing, the pause button is shown.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		// a track that isn't there: the title gives the service's error
		driver.audioService.getPlaylist().add(new AudioItem("Lost track", "", "missing.ogg", AudioItem.Type.ASSET));
		// The adapter is told about the new row and the list is scrolled to it, so row 4 has a
		// view to tap; run lets the pending work finish first.
		ScreenDriver.list(screen).getAdapter().notifyDataSetChanged();
		ScreenDriver.list(screen).scrollToPosition(4);
		driver.run();
		driver.tapRow(screen, 4);
		// The track title reports the failure by name instead of showing the track.
		assertEquals("Unable to play Lost track.", ScreenDriver.text(screen, R.id.track_title));
	}

	@Test
	public void playlistIsExpandedSavedLoadedAndExpandedAgainWhenUnreadable() throws Exception {
		// The saved file loads with its rows, and the unreadable case expands again to all 4 rows.
		driver.expandsAnUnreadableFileAgain(driver.loadsTheSavedPlaylist(Audio260181.class, "Audio260181_playlist.json", 1, 3), 4);
	}

	@Test
	public void managerReportsAFailedAndACancelledLoad() throws Exception {
		driver.reportsAFailedAndACancelledLoad(Audio260181_PlaylistManager.class, "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.", "Audio260181");
	}

	@Test
	public void trackInfoShowsItsDialogOrSaysItCouldNotGetIt() throws Exception {
		// AsyncTask work runs inline on the calling thread, so the track info result is ready as
		// soon as choose returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Audio260181 screen = driver.start(Audio260181.class).get();
		driver.choose(screen, 6, 1);
		ScreenDriver.showsTrackInfo("Upin Ipin Ayah track two", "The second track, spoken.");

		// the progress dialog without a track to fetch
		driver.cannotGetTrackInfo(screen, 3, "Unable to get track info.");
	}
}
