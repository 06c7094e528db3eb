package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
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
public class Audio260184Test {
	private final ScreenDriver driver = new ScreenDriver();

	@Test
	public void listPlaysTheTappedTrackAndTheControlsDriveIt() throws Exception {
		Audio260184 screen = driver.start(Audio260184.class).get();
		View window = screen.getWindow().getDecorView();
		// two tracks, and the three that the bundled playlist file lists
		assertEquals(5, ScreenDriver.list(screen).getAdapter().getItemCount());
		driver.tapRow(screen, 1);
		assertTrue(driver.audioService.isPlaying());
		assertEquals("Upin Ipin song two", ScreenDriver.text(window, R.id.track_title));
		assertEquals("0:03", ScreenDriver.text(window, R.id.time_total));

		driver.click(screen, R.id.prev);
		assertEquals("Upin Ipin song one", driver.audioService.getCurrentItem().title);
		driver.click(screen, R.id.next);
		assertEquals("Upin Ipin song two", driver.audioService.getCurrentItem().title);
		driver.click(screen, R.id.pause);
		assertTrue(driver.audioService.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		driver.click(screen, R.id.play);
		assertTrue(driver.audioService.isPlaying());

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		driver.run();
		assertEquals(2000, driver.audioService.getPosition());
	}

	@Test
	public void shuffleAndRepeatAreKeptInPreferences() throws Exception {
		ActivityController<Audio260184> controller = driver.start(Audio260184.class);
		driver.click(controller.get(), R.id.indicator_shuffle);
		driver.click(controller.get(), R.id.indicator_repeat);
		driver.click(controller.get(), R.id.indicator_repeat);
		controller.pause().stop().destroy();
		driver.run();

		driver.click(driver.start(Audio260184.class).get(), R.id.play);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.audioService.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audioService.getPlaylist().repeatMode);
	}

	@Test
	public void playlistIsExpandedSavedLoadedAndCancelledThroughItsManager() throws Exception {
		File saved = new File(driver.app.getFilesDir(), "Audio260184_playlist.json");
		// no file yet: NOT_LOADED, so the arrays are expanded and the result saved
		driver.start(Audio260184.class).pause().stop().destroy();
		driver.run();
		JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
		json.getJSONArray("items").remove(4);
		Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));
		ActivityController<Audio260184> controller = driver.start(Audio260184.class);
		assertEquals("loaded from the file", 4, ScreenDriver.list(controller.get()).getAdapter().getItemCount());
		controller.pause().stop().destroy();
		driver.run();

		String prefix = "com.appmaker.Rindu.Ayah.Upin.Ipin.Offline.";
		Audio260184_PlaylistManager manager = Robolectric.buildService(Audio260184_PlaylistManager.class).create().get();
		Intent load = new Intent(prefix + "Audio260184.PlaylistManager.action.LOAD")
				.putExtra(prefix + "PlaylistManager.extra.FILENAME", "Audio260184_playlist.json");
		manager.onStartCommand(new Intent(prefix + "Audio260184.PlaylistManager.action.CANCEL"), 0, 1);
		manager.onHandleIntent(load);
		Intent last = shadowOf(driver.app).getBroadcastIntents().get(shadowOf(driver.app).getBroadcastIntents().size() - 1);
		assertEquals(prefix + "Audio260184.PlaylistManager.broadcast.ERROR", last.getAction());
		assertEquals("CANCELLED_LOADING", last.getStringExtra(prefix + "PlaylistManager.extra.STATUS"));
	}

	@Test
	public void shareSendsThePlayingTrackOrTheChosenRow() throws Exception {
		Audio260184 screen = driver.start(Audio260184.class).get();
		driver.tapRow(screen, 0);
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals("Listening to Upin Ipin song one", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		driver.choose(screen, 4, 1);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Upin Ipin song two", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsTheRowOrSaysItCannot() throws Exception {
		Audio260184 screen = driver.start(Audio260184.class).get();
		driver.choose(screen, 6, 1);
		for (int i = 0; i < 500 && !screen.showingTrackInfo; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).getRootView();
		assertEquals("Upin Ipin song two", ScreenDriver.text(info, R.id.title_text));
		assertEquals("The second song, spoken.", ScreenDriver.text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

		// the progress dialog with no track waiting for its info
		screen.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setAsRingtoneAsksForWriteSettingsThenSetsIt() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		AppOpsManager appOps = driver.app.getSystemService(AppOpsManager.class);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), driver.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		Audio260184 screen = driver.start(Audio260184.class).get();
		driver.choose(screen, 1, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		driver.run();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals("package:" + screen.getPackageName(), settings.getDataString());

		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), driver.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		Intent request = shadowOf(driver.app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), request.getComponent().getClassName());
		assertEquals(RingtoneManager.TYPE_RINGTONE, request.getIntExtra(SetRingtoneService.PREFIX + "RINGTONE_TYPE", -1));
		assertEquals("Upin Ipin song one", ((AudioItem) request.getParcelableExtra(SetRingtoneService.PREFIX + "AUDIO_ITEM")).title);
		assertEquals("Audio260184", request.getStringExtra(SetRingtoneService.PREFIX + "AUDIO_FOLDER"));

		// the service's two answers
		driver.app.sendBroadcast(new Intent(SetRingtoneService.PREFIX + "RINGTONE_SET")
				.putExtra(SetRingtoneService.PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Set as ringtone.", ShadowToast.getTextOfLatestToast());
		driver.app.sendBroadcast(new Intent(SetRingtoneService.PREFIX + "ERROR").putExtra(SetRingtoneService.PREFIX + "ERROR_MESSAGE", "No room"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("No room", ShadowToast.getTextOfLatestToast());
	}
}
