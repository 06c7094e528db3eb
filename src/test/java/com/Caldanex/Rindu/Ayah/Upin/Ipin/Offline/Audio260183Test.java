/*
 * Runs the Audio260183 screen through the shared ScreenDriver: list playback and controls, shuffle
 * and repeat kept in preferences, playlist loading, the manager's failure reports, sharing, track
 * info, and setting an alarm sound. Unlike Audio260182Test, this screen gets false and two
 * expected texts for shuffle and repeat.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class Audio260183Test {
	private final ScreenDriver driver = new ScreenDriver();

	@Test
	public void listPlaysTheTappedTrackAndThePausedTimeBlinks() throws Exception {
		// two tracks, and the three that the bundled playlist file lists
		Audio260183 screen = driver.playsTheSecondRow(Audio260183.class, 5, "Upin Ipin track two");
		// Pausing comes first because the blink is expected only on paused time, as
		// Audio260182Test shows by checking visibility.
		driver.click(screen, R.id.pause);
		ScreenDriver.blinks(screen);
	}

	@Test
	public void playPausePreviousNextAndSeek() throws Exception {
		driver.seek(driver.controls(Audio260183.class, "Upin Ipin track one", "Upin Ipin track two"));
	}

	@Test
	public void shuffleAndRepeatAreKeptInPreferences() throws Exception {
		// The two texts are what this screen is expected to show once shuffle and repeat are on.
		driver.keepsShuffleAndRepeat(Audio260183.class, false, "Shuffle is on", "Repeating all tracks");
	}

	@Test
	public void playlistIsExpandedSavedLoadedAndExpandedAgainWhenUnreadable() throws Exception {
		// This time the second step starts from a playlist file that cannot be read, and 5 is the
		// track count expected after it is expanded again.
		driver.expandsAnUnreadableFileAgain(driver.loadsTheSavedPlaylist(Audio260183.class, "Audio260183_playlist.json", 1, 4), 5);
	}

	@Test
	public void managerReportsAFailedAndACancelledLoad() throws Exception {
		driver.reportsAFailedAndACancelledLoad(Audio260183_PlaylistManager.class, "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.", "Audio260183");
	}

	@Test
	public void shareSendsWhatIsPlayingOrTheChosenTrack() throws Exception {
		Audio260183 screen = driver.sharesWhatIsPlaying(Audio260183.class, "Listening to Upin Ipin track one");
		driver.sharesTheSecondRow(screen, 4, "Listening to Upin Ipin track two");
	}

	@Test
	public void trackInfoShowsItsDialogOrSaysItCouldNotGetIt() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Audio260183 screen = driver.start(Audio260183.class).get();
		// Row 1 is the second track, as the title checked next shows.
		driver.choose(screen, 6, 1);
		ScreenDriver.showsTrackInfo("Upin Ipin track two", "The second track, spoken.");

		// the progress dialog without a track to fetch
		driver.cannotGetTrackInfo(screen, 3, "Unable to get track info.");
	}

	@Test
	public void setsTheTrackAsAlarmSoundAfterAskingForTheRightToChangeSettings() throws Exception {
		Intent set = driver.setsASound(Audio260183.class, 3, 1, Activity.RESULT_OK, RingtoneManager.TYPE_ALARM, "Upin Ipin track two");
		// The folder extra is read here by its full literal name rather than through
		// SetRingtoneService.PREFIX, so the literal must match the service's naming.
		assertEquals("Audio260183", set.getStringExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.AUDIO_FOLDER"));
		// what the service answers is shown
		driver.toastsTheServicesAnswers(RingtoneManager.TYPE_ALARM, "Set as alarm sound.");
	}
}
