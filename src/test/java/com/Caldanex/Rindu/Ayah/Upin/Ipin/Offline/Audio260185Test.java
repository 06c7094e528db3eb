/*
 * Runs the Audio260185 screen through ScreenDriver and also drives its playlist manager directly.
 * It covers playback, preferences, loading the saved playlist with its folder, a cancelled load,
 * sharing a row, track info, and a notification sound whose service is run within the test.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio260185Test {
	private final ScreenDriver driver = new ScreenDriver();

	@Test
	public void playsTheTappedTrackThenPausesAndTheTimeBlinks() throws Exception {
		// two tracks, and the three that the bundled playlist file lists
		Audio260185 screen = driver.playsTheSecondRow(Audio260185.class, 5, "Upin Ipin song two");
		// ticks runs before the pause, so the time is checked while playing and then, by blinks,
		// while paused.
		ScreenDriver.ticks(screen);
		driver.click(screen, R.id.pause);
		ScreenDriver.blinks(screen);
	}

	@Test
	public void playNextPreviousPauseAndSeek() throws Exception {
		driver.seek(driver.controls(Audio260185.class, "Upin Ipin song one", "Upin Ipin song two"));
	}

	@Test
	public void shuffleAndRepeatAreKeptInPreferences() throws Exception {
		driver.keepsShuffleAndRepeat(Audio260185.class, false, "Shuffle is on", "Repeating all tracks");
	}

	@Test
	public void playlistIsExpandedSavedAndLoadedThroughItsManager() throws Exception {
		ActivityController<Audio260185> controller = driver.loadsTheSavedPlaylist(Audio260185.class, "Audio260185_playlist.json", 4, 4);
		// The saved playlist records this screen's folder name; it is read from the driver's
		// playlist after loading.
		assertEquals("Audio260185", driver.playlist.getString("folder"));
		driver.expandsAStaleFileAgain(controller, 5);
	}

	@Test
	public void aCancelledManagerReportsALaterLoadAsCancelled() {
		// The manager is only created, never started through a controller, so the test calls its
		// methods itself in the order it needs.
		Audio260185_PlaylistManager manager = Robolectric.buildService(Audio260185_PlaylistManager.class).create().get();
		// The cancel goes to onStartCommand before the load is handed straight to onHandleIntent,
		// and the load must then come out as cancelled.
		manager.onStartCommand(new Intent(Audio260185_PlaylistManager.ACTION_CANCEL), 0, 1);
		manager.onHandleIntent(new Intent(Audio260185_PlaylistManager.ACTION_LOAD)
				.putExtra(Audio260185_PlaylistManager.EXTRA_FILENAME, "Audio260185_playlist.json"));
		List<Intent> sent = shadowOf(driver.app).getBroadcastIntents();
		// The latest broadcast is the load's answer: an ACTION_ERROR whose status extra reads
		// CANCELLED_LOADING.
		assertEquals(Audio260185_PlaylistManager.ACTION_ERROR, sent.get(sent.size() - 1).getAction());
		assertEquals("CANCELLED_LOADING", sent.get(sent.size() - 1).getStringExtra(Audio260185_PlaylistManager.EXTRA_STATUS));
	}

	@Test
	public void managerReportsAFailedAndACancelledLoad() throws Exception {
		driver.reportsAFailedAndACancelledLoad(Audio260185_PlaylistManager.class, "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.", "Audio260185");
	}

	@Test
	public void shareSendsTheChosenTrack() throws Exception {
		// Only the chosen-row share path is checked on this screen, on a freshly started instance.
		driver.sharesTheSecondRow(driver.start(Audio260185.class).get(), 4, "Listening to Upin Ipin song two");
	}

	@Test
	public void trackInfoShowsTheTrackOrSaysItCannot() throws Exception {
		// AsyncTask work runs inline, so the info is fetched before the dialog is looked for.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Audio260185 screen = driver.start(Audio260185.class).get();
		driver.choose(screen, 6, 0);
		ScreenDriver.showsTrackInfo("Upin Ipin song one", "The first song, spoken.");

		// no track asked for
		driver.cannotGetTrackInfo(screen, 3, "Unable to get track info.");
	}

	@Test
	public void setsANotificationSoundAfterTheWriteSettingsGrant() throws Exception {
		// Row 1, the second track, gets RESULT_OK from the settings screen; the returned intent is
		// not read in this test.
		driver.setsASound(Audio260185.class, 2, 1, Activity.RESULT_OK, RingtoneManager.TYPE_NOTIFICATION, "Upin Ipin song two");
		// the started service runs and sets the sound
		driver.run();
		// Running the started service must end in its success toast.
		assertEquals("Set as notification sound.", ShadowToast.getTextOfLatestToast());
	}
}
