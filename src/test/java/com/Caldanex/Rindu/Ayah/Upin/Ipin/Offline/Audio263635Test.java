/*
 * Runs the Audio263635 screen through ScreenDriver: playback, shuffle and repeat across a restart,
 * loading the saved playlist followed by a refresh from the options menu, the manager's failure
 * reports, sharing what is playing, track info, and a notification sound.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import static org.junit.Assert.assertEquals;

import android.media.RingtoneManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class Audio263635Test {
	private final ScreenDriver driver = new ScreenDriver();

	@Test
	public void listsTheTracksAndPlaysTheTappedOne() throws Exception {
		// two tracks and the three of the playlist file
		driver.playsTheSecondRow(Audio263635.class, 5, "Upin Ipin part two");
	}

	@Test
	public void playPausePreviousNextAndSeek() throws Exception {
		driver.seek(driver.controls(Audio263635.class, "Upin Ipin part one", "Upin Ipin part two"));
	}

	@Test
	public void shuffleAndRepeatAreKeptAcrossARestart() throws Exception {
		driver.keepsShuffleAndRepeat(Audio263635.class, false, null, null);
	}

	@Test
	public void playlistIsExpandedSavedAndLoadedThroughItsManager() throws Exception {
		// After loading, refresh from the options menu must expand the playlist again; driver.run
		// lets that work finish before the tracks are counted.
		ActivityController<Audio263635> controller = driver.loadsTheSavedPlaylist(Audio263635.class, "Audio263635_playlist.json", 1, 4);
		controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		driver.run();
		assertEquals("expanded again on refresh", 5, ScreenDriver.trackCount(controller.get()));
	}

	@Test
	public void managerReportsAFailedAndACancelledLoad() throws Exception {
		// The prefix passed here is this manager's own prefix for its action and extra names.
		driver.reportsAFailedAndACancelledLoad(Audio263635_PlaylistManager.class, "com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.", "Audio263635");
	}

	@Test
	public void shareSendsWhatIsPlaying() throws Exception {
		driver.sharesWhatIsPlaying(Audio263635.class, "Listening to Upin Ipin part one");
	}

	@Test
	public void trackInfoShowsTheTrackOrTellsItCantBeHad() throws Exception {
		Audio263635 screen = driver.start(Audio263635.class).get();
		// The inline executor is set after the screen has started, so from here on the info lookup
		// runs at once.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		driver.choose(screen, 6, 1);
		// The info dialog is dismissed, so the no-track case starts without it.
		ScreenDriver.showsTrackInfo("Upin Ipin part two", "The second part, spoken.").dismiss();
		driver.cannotGetTrackInfo(screen, 3, screen.getString(R.string.unable_to_get_track_info));
	}

	@Test
	public void setAsNotificationSoundAfterTheSettingsGrant() throws Exception {
		// a settings result of 0 (RESULT_CANCELED): only the grant counts
		driver.setsASound(Audio263635.class, 2, 0, 0, RingtoneManager.TYPE_NOTIFICATION, "Upin Ipin part one");
		// what the service answers
		driver.toastsTheServicesAnswers(RingtoneManager.TYPE_NOTIFICATION, "Set as notification sound.");
	}
}
