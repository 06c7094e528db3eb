package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio263637Test {
	private static final String RINGTONE = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.";
	private static final String MANAGER = "com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.";
	private final ScreenDriver driver = new ScreenDriver();

	@Test
	public void listsTheTracksAndPlaysTheTappedOne() throws Exception {
		Audio263637 screen = driver.start(Audio263637.class).get();
		// two tracks, and the three that the bundled playlist file lists
		assertEquals(5, ScreenDriver.trackCount(screen));
		driver.tapRow(screen, 1);
		assertTrue(driver.audioService.isPlaying());
		assertEquals("Upin Ipin part two", driver.audioService.getCurrentItem().title);
		assertEquals("Upin Ipin part two", ScreenDriver.text(screen, R.id.track_title));
		assertEquals("0:03", ScreenDriver.text(screen, R.id.time_total));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("0:01", ScreenDriver.text(screen, R.id.time_current));
	}

	@Test
	public void playPausePreviousNextAndSeek() throws Exception {
		Audio263637 screen = driver.start(Audio263637.class).get();
		driver.click(screen, R.id.play);
		assertEquals("Upin Ipin part one", driver.audioService.getCurrentItem().title);
		driver.click(screen, R.id.next);
		assertEquals("Upin Ipin part two", driver.audioService.getCurrentItem().title);
		driver.click(screen, R.id.prev);
		assertEquals("Upin Ipin part one", driver.audioService.getCurrentItem().title);
		driver.click(screen, R.id.pause);
		assertTrue(driver.audioService.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		int before = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNotEquals("the paused time blinks", before, time.getVisibility());

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		driver.run();
		assertEquals(2000, driver.audioService.getPosition());
		assertEquals("0:02", ScreenDriver.text(screen, R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatAreKeptInPreferences() throws Exception {
		ActivityController<Audio263637> controller = driver.start(Audio263637.class);
		Audio263637 screen = controller.get();
		driver.click(screen, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		driver.click(screen, R.id.indicator_repeat);
		driver.click(screen, R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();
		driver.run();

		screen = driver.start(Audio263637.class).get();
		driver.click(screen, R.id.play);
		Playlist playlist = driver.audioService.getPlaylist();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
	}

	@Test
	public void playlistIsExpandedSavedAndLoadedThroughItsManager() throws Exception {
		File saved = new File(driver.app.getFilesDir(), "Audio263637_playlist.json");
		// no file yet: NOT_LOADED, so the manager expands the arrays and saves the result
		driver.start(Audio263637.class).pause().stop().destroy();
		driver.run();
		JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
		json.getJSONArray("items").remove(1);
		Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));
		ActivityController<Audio263637> controller = driver.start(Audio263637.class);
		assertEquals("loaded from the file", 4, ScreenDriver.trackCount(controller.get()));
		controller.pause().stop().destroy();
		driver.run();

		json.put("timestamp", 0L);
		Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));
		assertEquals("stale, so expanded again", 5, ScreenDriver.trackCount(driver.start(Audio263637.class).get()));
	}

	@Test
	public void playlistManagerReportsWhatItCouldNotDo() throws Exception {
		Audio263637_PlaylistManager manager = Robolectric.buildService(Audio263637_PlaylistManager.class).create().get();
		Files.write(new File(driver.app.getFilesDir(), "list.json").toPath(), "{}".getBytes("UTF-8"));
		manager.onHandleIntent(managerRequest("LOAD"));
		assertEquals("a file with no playlist in it", "PLAYLIST_NOT_LOADED", lastManagerBroadcast(null));
		Audio263637_PlaylistManager.setPlaylist(null);
		manager.onHandleIntent(managerRequest("EXPAND"));
		assertEquals("ERROR_EXPANDING", lastManagerBroadcast("STATUS"));
		manager.onStartCommand(managerRequest("CANCEL"), 0, 1);
		manager.onHandleIntent(managerRequest("LOAD"));
		assertEquals("CANCELLED_LOADING", lastManagerBroadcast("STATUS"));
	}

	private static Intent managerRequest(String action) {
		return new Intent(MANAGER + "Audio263637.PlaylistManager.action." + action)
				.putExtra(MANAGER + "PlaylistManager.extra.FILENAME", "list.json");
	}

	/** The last broadcast's action, or the named extra of it. */
	private String lastManagerBroadcast(String extra) {
		List<Intent> sent = shadowOf(driver.app).getBroadcastIntents();
		Intent last = sent.get(sent.size() - 1);
		return extra == null ? last.getAction().substring(last.getAction().lastIndexOf('.') + 1)
				: last.getStringExtra(MANAGER + "PlaylistManager.extra." + extra);
	}

	@Test
	public void shareSendsWhatIsPlayingOrTheChosenTrack() throws Exception {
		Audio263637 screen = driver.start(Audio263637.class).get();
		driver.tapRow(screen, 0);
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals("Listening to Upin Ipin part one", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		driver.choose(screen, 4, 1);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Upin Ipin part two", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsTheTrackOrTellsWhyNot() throws Exception {
		Audio263637 screen = driver.start(Audio263637.class).get();
		driver.choose(screen, 6, 1);
		for (long end = System.currentTimeMillis() + 10000; !screen.showingTrackInfo && System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Upin Ipin part two", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("The second part, spoken.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

		// the progress dialog with no track to look up
		screen.showDialog(3);
		driver.run();
		assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setsTheTrackAsASoundAndShowsTheServicesReply() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Audio263637 screen = driver.start(Audio263637.class).get();
		driver.choose(screen, 3, 1);
		// the service copied the track and set it
		assertEquals("Set as alarm sound.", ShadowToast.getTextOfLatestToast());
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
		// an error reply is shown too
		driver.app.sendBroadcast(new Intent(RINGTONE + "ERROR").putExtra(RINGTONE + "ERROR_MESSAGE", "No room"));
		driver.run();
		assertEquals("No room", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutLeaveToWriteSettingsTheAppsOwnSettingsPageIsOpened() throws Exception {
		Audio263637 screen = driver.start(Audio263637.class).get();
		shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
		driver.choose(screen, 2, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline", settings.getDataString());
	}
}
