package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;
import java.nio.file.Files;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio263635Test {
	private final ScreenDriver driver = new ScreenDriver();

	@Test
	public void listsTheTracksAndPlaysTheTappedOne() throws Exception {
		Audio263635 screen = driver.start(Audio263635.class).get();
		assertEquals("two tracks and the three of the playlist file", 5, ScreenDriver.trackCount(screen));
		driver.tapRow(screen, 1);
		assertTrue(driver.audioService.isPlaying());
		assertEquals("Upin Ipin part two", driver.audioService.getCurrentItem().title);
		assertEquals("Upin Ipin part two", ScreenDriver.text(screen, R.id.track_title));
		assertEquals("0:03", ScreenDriver.text(screen, R.id.time_total));
	}

	@Test
	public void playPausePreviousNextAndSeek() throws Exception {
		Audio263635 screen = driver.start(Audio263635.class).get();
		driver.click(screen, R.id.play);
		assertEquals("Upin Ipin part one", driver.audioService.getCurrentItem().title);
		driver.click(screen, R.id.next);
		assertEquals("Upin Ipin part two", driver.audioService.getCurrentItem().title);
		driver.click(screen, R.id.prev);
		assertEquals("Upin Ipin part one", driver.audioService.getCurrentItem().title);
		driver.click(screen, R.id.pause);
		assertTrue(driver.audioService.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		driver.run();
		assertEquals(2000, driver.audioService.getPosition());
		assertEquals("0:02", ScreenDriver.text(screen, R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatAreKeptAcrossARestart() throws Exception {
		ActivityController<Audio263635> controller = driver.start(Audio263635.class);
		driver.click(controller.get(), R.id.indicator_shuffle);
		driver.click(controller.get(), R.id.indicator_repeat);
		driver.click(controller.get(), R.id.indicator_repeat);
		controller.pause().stop().destroy();

		driver.click(driver.start(Audio263635.class).get(), R.id.play);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.audioService.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audioService.getPlaylist().repeatMode);
	}

	@Test
	public void playlistIsExpandedSavedAndLoadedThroughItsManager() throws Exception {
		File saved = new File(driver.app.getFilesDir(), "Audio263635_playlist.json");
		driver.start(Audio263635.class).pause().stop().destroy();
		driver.run();
		JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
		json.getJSONArray("items").remove(1);
		Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));
		ActivityController<Audio263635> controller = driver.start(Audio263635.class);
		assertEquals("loaded from the file", 4, ScreenDriver.trackCount(controller.get()));
		controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		driver.run();
		assertEquals("expanded again on refresh", 5, ScreenDriver.trackCount(controller.get()));
	}

	@Test
	public void shareSendsWhatIsPlaying() throws Exception {
		Audio263635 screen = driver.start(Audio263635.class).get();
		driver.tapRow(screen, 0);
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Upin Ipin part one", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsTheTrackOrTellsItCantBeHad() throws Exception {
		Audio263635 screen = driver.start(Audio263635.class).get();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		driver.choose(screen, 6, 1);
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Upin Ipin part two", ScreenDriver.text(info.getWindow().getDecorView(), R.id.title_text));
		assertEquals("The second part, spoken.", ScreenDriver.text(info.getWindow().getDecorView(), R.id.description_text));

		info.dismiss();
		screen.showDialog(3);
		driver.run();
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setAsNotificationSoundAfterTheSettingsGrant() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(driver.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		AppOpsManager appOps = (AppOpsManager) driver.app.getSystemService(Context.APP_OPS_SERVICE);
		int uid = android.os.Process.myUid();
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, uid, driver.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		Audio263635 screen = driver.start(Audio263635.class).get();
		driver.choose(screen, 2, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		driver.run();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals("package:" + driver.app.getPackageName(), settings.getDataString());

		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, uid, driver.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, 0, null);
		Intent request = shadowOf(driver.app).getNextStartedService();
		String prefix = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.";
		assertEquals("a notification sound", 2, request.getIntExtra(prefix + "RINGTONE_TYPE", 0));
		// what the service answers
		driver.app.sendBroadcast(new Intent(prefix + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT).putExtra(prefix + "RINGTONE_TYPE", 2));
		driver.run();
		assertEquals("Set as notification sound.", ShadowToast.getTextOfLatestToast());
		driver.app.sendBroadcast(new Intent(prefix + "ERROR").addCategory(Intent.CATEGORY_DEFAULT).putExtra(prefix + "ERROR_MESSAGE", "No room"));
		driver.run();
		assertEquals("No room", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aCancelledExpansionReportsCancelledOnce() {
		Audio263635_PlaylistManager manager = Robolectric.buildService(Audio263635_PlaylistManager.class).create().get();
		Audio263635_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio263635/list", "List").build());
		String prefix = "com.SampleDev.Rindu.Ayah.Upin.Ipin.Offline.";
		manager.onStartCommand(new Intent(prefix + "Audio263635.PlaylistManager.action.CANCEL"), 0, 1);
		manager.onHandleIntent(new Intent(prefix + "Audio263635.PlaylistManager.action.EXPAND"));
		List<Intent> sent = shadowOf(driver.app).getBroadcastIntents();
		assertEquals(1, sent.size());
		assertEquals("CANCELLED_EXPANDING", sent.get(0).getStringExtra(prefix + "PlaylistManager.extra.STATUS"));
	}
}
