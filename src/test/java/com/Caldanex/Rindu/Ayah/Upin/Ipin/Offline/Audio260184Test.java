/*
 * Exercises Audio260184 through ScreenDriver, driving the transport buttons by hand and reading
 * the results straight from driver.audioService. The playlist test closes the loaded screen's
 * controller and then checks the manager's failure reports in the same test.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio260184Test {
	private final ScreenDriver driver = new ScreenDriver();

	@Test
	public void listPlaysTheTappedTrackAndTheControlsDriveIt() throws Exception {
		// two tracks, and the three that the bundled playlist file lists
		Audio260184 screen = driver.playsTheSecondRow(Audio260184.class, 5, "Upin Ipin song two");
		// Starting from the second track, prev must land on the first and next must return to the
		// second, so the click order fixes the expected titles.
		driver.click(screen, R.id.prev);
		assertEquals("Upin Ipin song one", driver.audioService.getCurrentItem().title);
		driver.click(screen, R.id.next);
		assertEquals("Upin Ipin song two", driver.audioService.getCurrentItem().title);
		// driver.pause leaves playback paused, so that play can be seen to restart it.
		driver.pause(screen);
		driver.click(screen, R.id.play);
		assertTrue(driver.audioService.isPlaying());
		// Seeking continues on the same screen after playback has resumed.
		driver.seek(screen);
	}

	@Test
	public void shuffleAndRepeatAreKeptInPreferences() throws Exception {
		driver.keepsShuffleAndRepeat(Audio260184.class, false, null, null);
	}

	@Test
	public void playlistIsExpandedSavedLoadedAndCancelledThroughItsManager() throws Exception {
		// The loaded screen's controller is closed before the manager checks run in this same
		// test.
		driver.close(driver.loadsTheSavedPlaylist(Audio260184.class, "Audio260184_playlist.json", 4, 4));
		driver.reportsAFailedAndACancelledLoad(Audio260184_PlaylistManager.class, "com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.", "Audio260184");
	}

	@Test
	public void shareSendsThePlayingTrackOrTheChosenRow() throws Exception {
		Audio260184 screen = driver.sharesWhatIsPlaying(Audio260184.class, "Listening to Upin Ipin song one");
		driver.sharesTheSecondRow(screen, 4, "Listening to Upin Ipin song two");
	}

	@Test
	public void trackInfoShowsTheRowOrSaysItCannot() throws Exception {
		Audio260184 screen = driver.start(Audio260184.class).get();
		driver.choose(screen, 6, 1);
		// No inline executor is set here, so the test waits until the screen reports that track
		// info is showing before it looks for the dialog.
		ScreenDriver.await(() -> screen.showingTrackInfo);
		// The dialog's root view is reached through its scroll view, and the artist line must be
		// GONE for this track.
		View info = ScreenDriver.showsTrackInfo("Upin Ipin song two", "The second song, spoken.").findViewById(R.id.scrollview).getRootView();
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

		// the progress dialog with no track waiting for its info
		driver.cannotGetTrackInfo(screen, 3, screen.getString(R.string.unable_to_get_track_info));
	}

	@Test
	public void setAsRingtoneAsksForWriteSettingsThenSetsIt() throws Exception {
		// Row 0, the first track, is set as the ringtone after a RESULT_OK answer.
		Intent request = driver.setsASound(Audio260184.class, 1, 0, Activity.RESULT_OK, RingtoneManager.TYPE_RINGTONE, "Upin Ipin song one");
		assertEquals("Audio260184", request.getStringExtra(SetRingtoneService.PREFIX + "AUDIO_FOLDER"));

		// the service's two answers
		driver.toastsTheServicesAnswers(RingtoneManager.TYPE_RINGTONE, "Set as ringtone.");
	}
}
