package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import static org.junit.Assert.assertEquals;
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
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio260185Test {
	private final ScreenDriver driver = new ScreenDriver();

	private void writeSettings(int mode) {
		shadowOf((AppOpsManager) driver.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				android.os.Process.myUid(), driver.app.getPackageName(), mode);
	}

	@Test
	public void playsTheTappedTrackThenPausesAndTheTimeBlinks() throws Exception {
		Audio260185 screen = driver.start(Audio260185.class).get();
		// two tracks, and the three that the bundled playlist file lists
		assertEquals(5, ScreenDriver.trackCount(screen));
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		driver.run();
		assertEquals("Upin Ipin song two", driver.audioService.getCurrentItem().title);
		assertEquals("Upin Ipin song two", ScreenDriver.text(screen, R.id.track_title));
		assertEquals("0:03", ScreenDriver.text(screen, R.id.time_total));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("0:01", ScreenDriver.text(screen, R.id.time_current));

		driver.click(screen, R.id.pause);
		View time = screen.findViewById(R.id.time_current);
		int before = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue("the paused time blinks", before != time.getVisibility());
	}

	@Test
	public void playNextPreviousPauseAndSeek() throws Exception {
		Audio260185 screen = driver.start(Audio260185.class).get();
		driver.click(screen, R.id.play);
		assertEquals("Upin Ipin song one", driver.audioService.getCurrentItem().title);
		driver.click(screen, R.id.next);
		assertEquals("Upin Ipin song two", driver.audioService.getCurrentItem().title);
		driver.click(screen, R.id.prev);
		assertEquals("Upin Ipin song one", driver.audioService.getCurrentItem().title);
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
	public void shuffleAndRepeatAreKeptInPreferences() throws Exception {
		ActivityController<Audio260185> controller = driver.start(Audio260185.class);
		driver.click(controller.get(), R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		driver.click(controller.get(), R.id.indicator_repeat);
		driver.click(controller.get(), R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();
		driver.run();

		driver.click(driver.start(Audio260185.class).get(), R.id.play);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.audioService.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audioService.getPlaylist().repeatMode);
	}

	@Test
	public void playlistIsExpandedSavedAndLoadedThroughItsManager() throws Exception {
		File saved = new File(driver.app.getFilesDir(), "Audio260185_playlist.json");
		// no file yet: NOT_LOADED, so the arrays are expanded and the result saved
		driver.start(Audio260185.class).pause().stop().destroy();
		driver.run();
		JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
		assertEquals("Audio260185", json.getString("folder"));
		json.getJSONArray("items").remove(4);
		Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));
		ActivityController<Audio260185> controller = driver.start(Audio260185.class);
		assertEquals("loaded from the file", 4, ScreenDriver.trackCount(controller.get()));
		controller.pause().stop().destroy();
		driver.run();

		json.put("timestamp", 0L);
		Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));
		assertEquals("stale, so expanded again", 5, ScreenDriver.trackCount(driver.start(Audio260185.class).get()));
	}

	@Test
	public void aCancelledManagerReportsALaterLoadAsCancelled() {
		Audio260185_PlaylistManager manager = Robolectric.buildService(Audio260185_PlaylistManager.class).create().get();
		manager.onStartCommand(new Intent(Audio260185_PlaylistManager.ACTION_CANCEL), 0, 1);
		manager.onHandleIntent(new Intent(Audio260185_PlaylistManager.ACTION_LOAD)
				.putExtra(Audio260185_PlaylistManager.EXTRA_FILENAME, "Audio260185_playlist.json"));
		List<Intent> sent = shadowOf(driver.app).getBroadcastIntents();
		assertEquals(Audio260185_PlaylistManager.ACTION_ERROR, sent.get(sent.size() - 1).getAction());
		assertEquals("CANCELLED_LOADING", sent.get(sent.size() - 1).getStringExtra(Audio260185_PlaylistManager.EXTRA_STATUS));
	}

	@Test
	public void shareSendsTheChosenTrack() throws Exception {
		Audio260185 screen = driver.start(Audio260185.class).get();
		driver.choose(screen, 4, 1);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Upin Ipin song two", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsTheTrackOrSaysItCannot() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Audio260185 screen = driver.start(Audio260185.class).get();
		driver.choose(screen, 6, 0);
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Upin Ipin song one", ScreenDriver.text(info.getWindow().getDecorView(), R.id.title_text));
		assertEquals("The first song, spoken.", ScreenDriver.text(info.getWindow().getDecorView(), R.id.description_text));

		// no track asked for
		screen.showDialog(3);
		driver.run();
		assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setsANotificationSoundAfterTheWriteSettingsGrant() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		writeSettings(AppOpsManager.MODE_ERRORED);
		Audio260185 screen = driver.start(Audio260185.class).get();
		driver.choose(screen, 2, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		driver.run();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:" + screen.getPackageName(), settings.getDataString());
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		Intent request = shadowOf(driver.app).peekNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), request.getComponent().getClassName());
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, request.getIntExtra(SetRingtoneService.PREFIX + "RINGTONE_TYPE", -1));
		assertEquals("Upin Ipin song two", ((AudioItem) request.getParcelableExtra(SetRingtoneService.PREFIX + "AUDIO_ITEM")).title);
		driver.run();
		assertEquals("Set as notification sound.", ShadowToast.getTextOfLatestToast());
	}
}
