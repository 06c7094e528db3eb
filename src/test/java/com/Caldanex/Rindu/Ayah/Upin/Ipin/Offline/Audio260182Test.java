/*
 * Drives the Audio260182 screen under Robolectric through a shared ScreenDriver. Each test starts
 * the screen or its playlist manager, acts through the driver, and checks views, the audio
 * service, broadcasts or toasts. The driver keeps the state the steps share, so helpers such as
 * loadsTheSavedPlaylist or controls return a screen or controller that the next helper carries on
 * with.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class Audio260182Test {
	private final ScreenDriver driver = new ScreenDriver();

	@Test
	public void listsTheTracksAndPlaysTheTappedOne() throws Exception {
		// two tracks, and the three that the bundled playlist file lists
		Audio260182 screen = driver.playsTheSecondRow(Audio260182.class, 5, "Rindu Ayah bagian dua");

		View time = screen.findViewById(R.id.time_current);
		// At 500 ms the playing time must still be shown; another 500 ms makes one second of
		// playback, which reads 0:01.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("the playing time doesn't blink", View.VISIBLE, time.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("0:01", ScreenDriver.text(screen, R.id.time_current));
		driver.click(screen, R.id.pause);
		// Once paused, the same 500 ms of looper time is enough for the time view to leave
		// VISIBLE.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNotEquals("the paused time blinks", View.VISIBLE, time.getVisibility());
	}

	@Test
	public void playPausePreviousNextAndSeek() throws Exception {
		driver.seek(driver.controls(Audio260182.class, "Rindu Ayah bagian satu", "Rindu Ayah bagian dua"));
	}

	@Test
	public void shuffleAndRepeatAreKeptAcrossARestart() throws Exception {
		driver.keepsShuffleAndRepeat(Audio260182.class, true, null, null);
	}

	@Test
	public void playlistIsExpandedSavedAndLoadedThroughItsManager() throws Exception {
		// The controller from loading the saved playlist is expanded again; 5 is the track count
		// expected afterwards.
		driver.expandsAStaleFileAgain(driver.loadsTheSavedPlaylist(Audio260182.class, "Audio260182_playlist.json", 1, 4), 5);
	}

	@Test
	public void managerReportsAFailedAndACancelledLoad() throws Exception {
		// The second argument is the prefix of this manager's action and extra names, which
		// Audio263637Test spells out by hand; the third is the folder name the screens pass on.
		driver.reportsAFailedAndACancelledLoad(Audio260182_PlaylistManager.class, "com.AppDev42.Rindu.Ayah.Upin.Ipin.Offline.", "Audio260182");
	}

	@Test
	public void shareSendsWhatIsPlayingOrTheChosenTrack() throws Exception {
		// The same screen goes on to share a chosen row, so both share paths are checked on one
		// instance.
		Audio260182 screen = driver.sharesWhatIsPlaying(Audio260182.class, "Listening to Rindu Ayah bagian satu");
		driver.sharesTheSecondRow(screen, 4, "Listening to Rindu Ayah bagian dua");
	}

	@Test
	public void trackInfoShowsTheTrackOrSaysItCannotBeHad() throws Exception {
		// AsyncTask work now runs inline on the calling thread, so the track info lookup has
		// finished before the dialog is looked for.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Audio260182 screen = driver.start(Audio260182.class).get();
		// Row 0 is the first track, as the title checked next shows.
		driver.choose(screen, 6, 0);
		ScreenDriver.showsTrackInfo("Rindu Ayah bagian satu", "The first part, spoken.");

		// no track waits for its info: the progress dialog gives way to a toast
		driver.cannotGetTrackInfo(screen, 3, screen.getString(R.string.unable_to_get_track_info));
	}

	@Test
	public void notificationSoundAsksForTheSettingsThenStartsTheServiceAndToastsItsAnswer() throws Exception {
		// Row 1, the second track, is answered with RESULT_OK; the returned intent starts
		// SetRingtoneService and carries the folder name.
		Intent request = driver.setsASound(Audio260182.class, 2, 1, Activity.RESULT_OK, RingtoneManager.TYPE_NOTIFICATION, "Rindu Ayah bagian dua");
		assertEquals("Audio260182", request.getStringExtra(SetRingtoneService.PREFIX + "AUDIO_FOLDER"));
		// The service's answers must then show as toasts, and the success one must read as given.
		driver.toastsTheServicesAnswers(RingtoneManager.TYPE_NOTIFICATION, "Set as notification sound.");
	}
}
