/*
 * Robolectric tests of the Audio260180 screen, run through ScreenDriver. They cover playing a
 * tapped row, transport and seek, shuffle and repeat kept in preferences, the playlist manager's
 * load, failure and cancellation, sharing, the track info dialog, and setting a track as the alarm
 * sound once the settings and storage permission steps are granted.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.RingtoneManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio260180Test {
	/**
	 * A prefix passed as is to reportsAFailedAndACancelledLoad; it differs from this class's own
	 * package.
	 */
	private static final String MANAGER = "com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.";
	private final ScreenDriver driver = new ScreenDriver();

	@Test
	public void listPlaysTheTappedTrack() throws Exception {
		// two tracks, and the three that the bundled playlist file lists
		driver.playsTheSecondRow(Audio260180.class, 5, "Upin Ipin song two");
	}

	@Test
	public void playPausePreviousNextAndSeek() throws Exception {
		driver.seek(driver.controls(Audio260180.class, "Upin Ipin song one", "Upin Ipin song two"));
	}

	@Test
	public void shuffleAndRepeatAreKeptInPreferences() throws Exception {
		// Unlike Audio260179Test, this passes false and the two toast strings the screen shows
		// when shuffle and repeat all are switched on.
		driver.keepsShuffleAndRepeat(Audio260180.class, false,
				driver.app.getString(R.string.audio_shuffle_is_on), driver.app.getString(R.string.repeating_all_songs));
	}

	@Test
	public void playlistIsExpandedSavedLoadedAndCancelledThroughItsManager() throws Exception {
		// close receives the screen that loadsTheSavedPlaylist returns, so the failed and
		// cancelled checks run after that screen is closed.
		driver.close(driver.loadsTheSavedPlaylist(Audio260180.class, "Audio260180_playlist.json", 1, 4));
		driver.reportsAFailedAndACancelledLoad(Audio260180_PlaylistManager.class, MANAGER, "Audio260180");
	}

	@Test
	public void shareSendsThePlayingOrTheChosenTrack() throws Exception {
		Audio260180 screen = driver.sharesWhatIsPlaying(Audio260180.class, "Listening to Upin Ipin song one");
		// Sharing is checked twice on one screen: first the playing track, then the track chosen
		// from row 1's share menu.
		driver.sharesTheSecondRow(screen, Audio260180.MENU_GROUP_SHARE, "Listening to Upin Ipin song two");
	}

	@Test
	public void trackInfoShowsTheTrackOrSaysItCannot() throws Exception {
		Audio260180 screen = driver.start(Audio260180.class).get();
		// Row 1 is the second track, which matches the title and description checked next.
		driver.choose(screen, Audio260180.MENU_GROUP_TRACK_INFO, 1);
		Dialog info = ScreenDriver.showsTrackInfo("Upin Ipin song two", "The second song, spoken.");
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		// The progress dialog shown during the lookup is gone once the info dialog is up.
		assertNull("the progress dialog is closed", shadowOf(screen).getDialogById(Audio260180.DIALOG_TRACK_INFO_PROGRESS));

		// the progress dialog with no track to look up (as after the track was lost)
		driver.cannotGetTrackInfo(screen, Audio260180.DIALOG_TRACK_INFO_PROGRESS, screen.getString(R.string.unable_to_get_track_info));
		// After the error is reported, the progress dialog is closed as well.
		assertNull(shadowOf(screen).getDialogById(Audio260180.DIALOG_TRACK_INFO_PROGRESS));
	}

	@Test
	public void aTrackIsSetAsAlarmSoundAfterTheSettingsAndStoragePermissions() throws Exception {
		// The alarm menu is chosen for row 0, the settings step is answered with RESULT_OK, and
		// the service is expected to get the alarm type for the first song.
		driver.setsASound(Audio260180.class, Audio260180.MENU_GROUP_ALARM, 0, Activity.RESULT_OK, RingtoneManager.TYPE_ALARM, "Upin Ipin song one");
		// The screen's toast for the service's RINGTONE_SET broadcast of the alarm type is
		// checked.
		driver.toastsTheServicesAnswers(RingtoneManager.TYPE_ALARM, "Set as alarm sound.");
	}
}
