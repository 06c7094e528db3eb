/*
 * Tests Audio263637 through ScreenDriver and drives its playlist manager by hand with intents
 * built on the manager's prefix. It reads back the last broadcast's result name or extra. Setting
 * a sound runs with mounted storage and the write permission, and a hand-sent SetRingtoneService
 * error shows that service replies become toasts. Refused write settings must lead to the settings
 * page.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.media.RingtoneManager;
import android.os.Process;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio263637Test {
	/**
	 * Prefix of SetRingtoneService's action and extra names, used to fake its error reply.
	 */
	private static final String RINGTONE = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.";
	/**
	 * Prefix of this manager's action and extra names; managerRequest and lastManagerBroadcast
	 * build every name on it.
	 */
	private static final String MANAGER = "com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.";
	private final ScreenDriver driver = new ScreenDriver();

	@Test
	public void listsTheTracksAndPlaysTheTappedOne() throws Exception {
		// two tracks, and the three that the bundled playlist file lists
		ScreenDriver.ticks(driver.playsTheSecondRow(Audio263637.class, 5, "Upin Ipin part two"));
	}

	@Test
	public void playPausePreviousNextAndSeek() throws Exception {
		Audio263637 screen = driver.controls(Audio263637.class, "Upin Ipin part one", "Upin Ipin part two");
		ScreenDriver.blinks(screen);
		driver.seek(screen);
	}

	@Test
	public void shuffleAndRepeatAreKeptInPreferences() throws Exception {
		driver.keepsShuffleAndRepeat(Audio263637.class, false, "Shuffle is on", "Repeating all tracks");
	}

	@Test
	public void playlistIsExpandedSavedAndLoadedThroughItsManager() throws Exception {
		driver.expandsAStaleFileAgain(driver.loadsTheSavedPlaylist(Audio263637.class, "Audio263637_playlist.json", 1, 4), 5);
	}

	@Test
	public void playlistManagerReportsWhatItCouldNotDo() throws Exception {
		Audio263637_PlaylistManager manager = Robolectric.buildService(Audio263637_PlaylistManager.class).create().get();
		// An empty JSON object in the file every request names: the file is readable but holds no
		// playlist, so the load answers PLAYLIST_NOT_LOADED.
		Files.write(new File(driver.app.getFilesDir(), "list.json").toPath(), "{}".getBytes("UTF-8"));
		manager.onHandleIntent(managerRequest("LOAD"));
		assertEquals("a file with no playlist in it", "PLAYLIST_NOT_LOADED", lastManagerBroadcast(null));
		// Clearing the static playlist leaves EXPAND nothing to work on, so its status extra must
		// read ERROR_EXPANDING.
		Audio263637_PlaylistManager.setPlaylist(null);
		manager.onHandleIntent(managerRequest("EXPAND"));
		assertEquals("ERROR_EXPANDING", lastManagerBroadcast("STATUS"));
		// As with the other managers, the cancel is given to onStartCommand, and the load handed
		// over afterwards must report CANCELLED_LOADING.
		manager.onStartCommand(managerRequest("CANCEL"), 0, 1);
		manager.onHandleIntent(managerRequest("LOAD"));
		assertEquals("CANCELLED_LOADING", lastManagerBroadcast("STATUS"));
	}

	private static Intent managerRequest(String action) {
		// Every request names list.json, so the three steps above share the one file written at
		// the start.
		return new Intent(MANAGER + "Audio263637.PlaylistManager.action." + action)
				.putExtra(MANAGER + "PlaylistManager.extra.FILENAME", "list.json");
	}

	/** The last broadcast's action, or the named extra of it. */
	private String lastManagerBroadcast(String extra) {
		List<Intent> sent = shadowOf(driver.app).getBroadcastIntents();
		// Expects at least one broadcast; index size - 1 is the latest one.
		Intent last = sent.get(sent.size() - 1);
		// With no extra, only the part of the action after its last dot is kept, so an action
		// ending in .PLAYLIST_NOT_LOADED gives PLAYLIST_NOT_LOADED; otherwise the named extra is
		// read under MANAGER's extra prefix.
		return extra == null ? last.getAction().substring(last.getAction().lastIndexOf('.') + 1)
				: last.getStringExtra(MANAGER + "PlaylistManager.extra." + extra);
	}

	@Test
	public void managerReportsAFailedAndACancelledLoad() throws Exception {
		driver.reportsAFailedAndACancelledLoad(Audio263637_PlaylistManager.class, "com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.", "Audio263637");
	}

	@Test
	public void shareSendsWhatIsPlayingOrTheChosenTrack() throws Exception {
		Audio263637 screen = driver.sharesWhatIsPlaying(Audio263637.class, "Listening to Upin Ipin part one");
		driver.sharesTheSecondRow(screen, 4, "Listening to Upin Ipin part two");
	}

	@Test
	public void trackInfoShowsTheTrackOrTellsWhyNot() throws Exception {
		Audio263637 screen = driver.start(Audio263637.class).get();
		driver.choose(screen, 6, 1);
		// The test waits for the screen to report that track info is showing before looking for
		// the dialog.
		ScreenDriver.await(() -> screen.showingTrackInfo);
		Dialog info = ScreenDriver.showsTrackInfo("Upin Ipin part two", "The second part, spoken.");
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

		// the progress dialog with no track to look up
		driver.cannotGetTrackInfo(screen, 3, "Unable to get track info.");
	}

	@Test
	public void setsTheTrackAsASoundAndShowsTheServicesReply() throws Exception {
		// Mounted storage and the write permission are set before the screen starts, because the
		// service copies the track before setting it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Audio263637 screen = driver.start(Audio263637.class).get();
		// Row 1, the second track, is set as the alarm sound; the toast and the default alarm are
		// checked straight after, with no driver step between.
		driver.choose(screen, 3, 1);
		// the service copied the track and set it
		assertEquals("Set as alarm sound.", ShadowToast.getTextOfLatestToast());
		// A non-null default alarm URI shows the sound was really set, not only announced.
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
		// an error reply is shown too
		driver.app.sendBroadcast(new Intent(RINGTONE + "ERROR").putExtra(RINGTONE + "ERROR_MESSAGE", "No room"));
		driver.run();
		assertEquals("No room", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutLeaveToWriteSettingsTheAppsOwnSettingsPageIsOpened() throws Exception {
		Audio263637 screen = driver.start(Audio263637.class).get();
		// Write settings is set to MODE_ERRORED for this app's uid and package, so the screen must
		// send the user to its settings page instead.
		shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
		driver.asksForWriteSettings(screen, 2, 0);
	}
}
