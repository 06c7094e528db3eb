package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio260182Test {
	private final ScreenDriver driver = new ScreenDriver();

	@Test
	public void listsTheTracksAndPlaysTheTappedOne() throws Exception {
		Audio260182 screen = driver.start(Audio260182.class).get();
		// two tracks, and the three that the bundled playlist file lists
		assertEquals(5, ScreenDriver.trackCount(screen));
		driver.tapRow(screen, 1);
		assertTrue(driver.audioService.isPlaying());
		assertEquals("Rindu Ayah bagian dua", driver.audioService.getCurrentItem().title);
		assertEquals("Rindu Ayah bagian dua", ScreenDriver.text(screen, R.id.track_title));
		assertEquals("0:03", ScreenDriver.text(screen, R.id.time_total));

		View time = screen.findViewById(R.id.time_current);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("the playing time doesn't blink", View.VISIBLE, time.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("0:01", ScreenDriver.text(screen, R.id.time_current));
		driver.click(screen, R.id.pause);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNotEquals("the paused time blinks", View.VISIBLE, time.getVisibility());
	}

	@Test
	public void playPausePreviousNextAndSeek() throws Exception {
		Audio260182 screen = driver.start(Audio260182.class).get();
		driver.click(screen, R.id.play);
		assertEquals(0, driver.audioService.getPlaylist().getCurrentIndex());
		assertTrue(driver.audioService.isPlaying());
		driver.click(screen, R.id.next);
		assertEquals("Rindu Ayah bagian dua", driver.audioService.getCurrentItem().title);
		driver.click(screen, R.id.prev);
		assertEquals("Rindu Ayah bagian satu", driver.audioService.getCurrentItem().title);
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
		ActivityController<Audio260182> controller = driver.start(Audio260182.class);
		Audio260182 screen = controller.get();
		driver.click(screen, R.id.indicator_shuffle);
		driver.click(screen, R.id.indicator_repeat);
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		controller.pause().stop().destroy();

		screen = driver.start(Audio260182.class).get();
		driver.click(screen, R.id.play);
		Playlist playlist = driver.audioService.getPlaylist();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
	}

	@Test
	public void playlistIsExpandedSavedAndLoadedThroughItsManager() throws Exception {
		File saved = new File(driver.app.getFilesDir(), "Audio260182_playlist.json");
		// no file yet: NOT_LOADED, so the screen has the arrays expanded, and the result saved
		driver.start(Audio260182.class).pause().stop().destroy();
		driver.run();
		JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
		json.getJSONArray("items").remove(1);
		Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));
		ActivityController<Audio260182> controller = driver.start(Audio260182.class);
		assertEquals("loaded from the file", 4, ScreenDriver.trackCount(controller.get()));
		controller.pause().stop().destroy();
		driver.run();

		json.put("timestamp", 0L);
		Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));
		assertEquals("stale, so expanded again", 5, ScreenDriver.trackCount(driver.start(Audio260182.class).get()));
	}

	@Test
	public void shareSendsWhatIsPlayingOrTheChosenTrack() throws Exception {
		Audio260182 screen = driver.start(Audio260182.class).get();
		driver.tapRow(screen, 0);
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Rindu Ayah bagian satu", sent.getStringExtra(Intent.EXTRA_TEXT));

		driver.choose(screen, 4, 1);
		sent = shadowOf(screen).getNextStartedActivity();
		assertEquals("Listening to Rindu Ayah bagian dua", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsTheTrackOrSaysItCannotBeHad() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Audio260182 screen = driver.start(Audio260182.class).get();
		driver.choose(screen, 6, 0);
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Rindu Ayah bagian satu", ScreenDriver.text(info.getWindow().getDecorView(), R.id.title_text));
		assertEquals("The first part, spoken.", ScreenDriver.text(info.getWindow().getDecorView(), R.id.description_text));

		// no track waits for its info: the progress dialog gives way to a toast
		screen.showDialog(3);
		driver.run();
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void notificationSoundAsksForTheSettingsThenStartsTheServiceAndToastsItsAnswer() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		AppOpsManager appOps = (AppOpsManager) driver.app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), driver.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		Audio260182 screen = driver.start(Audio260182.class).get();
		driver.choose(screen, 2, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("package:" + driver.app.getPackageName(), settings.getDataString());

		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), driver.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		Intent request = shadowOf(driver.app).peekNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), request.getComponent().getClassName());
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, request.getIntExtra(SetRingtoneService.PREFIX + "RINGTONE_TYPE", 0));
		assertEquals("Rindu Ayah bagian dua", ((AudioItem) request.getParcelableExtra(SetRingtoneService.PREFIX + "AUDIO_ITEM")).title);
		assertEquals("Audio260182", request.getStringExtra(SetRingtoneService.PREFIX + "AUDIO_FOLDER"));

		// the service's two answers
		driver.app.sendBroadcast(new Intent(SetRingtoneService.PREFIX + "RINGTONE_SET")
				.putExtra(SetRingtoneService.PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Set as notification sound.", ShadowToast.getTextOfLatestToast());
		driver.app.sendBroadcast(new Intent(SetRingtoneService.PREFIX + "ERROR")
				.putExtra(SetRingtoneService.PREFIX + "ERROR_MESSAGE", "No room"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("No room", ShadowToast.getTextOfLatestToast());
	}
}
