package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio260183Test {
	private final ScreenDriver driver = new ScreenDriver();

	@Test
	public void listPlaysTheTappedTrackAndThePausedTimeBlinks() throws Exception {
		Audio260183 screen = driver.start(Audio260183.class).get();
		// two tracks, and the three that the bundled playlist file lists
		assertEquals(5, ScreenDriver.list(screen).getAdapter().getItemCount());
		ScreenDriver.list(screen).findViewHolderForAdapterPosition(1).itemView.performClick();
		driver.run();
		assertTrue(driver.audioService.isPlaying());
		assertEquals("Upin Ipin track two", driver.audioService.getCurrentItem().title);
		assertEquals("Upin Ipin track two", ScreenDriver.text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals("0:03", ScreenDriver.text(screen.getWindow().getDecorView(), R.id.time_total));

		driver.click(screen, R.id.pause);
		View time = screen.findViewById(R.id.time_current);
		int before = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNotEquals("the paused time blinks", before, time.getVisibility());
	}

	@Test
	public void playPausePreviousNextAndSeek() throws Exception {
		Audio260183 screen = driver.start(Audio260183.class).get();
		driver.click(screen, R.id.play);
		assertEquals("Upin Ipin track one", driver.audioService.getCurrentItem().title);
		driver.click(screen, R.id.next);
		assertEquals("Upin Ipin track two", driver.audioService.getCurrentItem().title);
		driver.click(screen, R.id.prev);
		assertEquals("Upin Ipin track one", driver.audioService.getCurrentItem().title);
		driver.click(screen, R.id.pause);
		assertTrue(driver.audioService.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		driver.run();
		assertEquals(2000, driver.audioService.getPosition());
		assertEquals("0:02", ScreenDriver.text(screen.getWindow().getDecorView(), R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatAreKeptInPreferences() throws Exception {
		ActivityController<Audio260183> controller = driver.start(Audio260183.class);
		Audio260183 screen = controller.get();
		driver.click(screen, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		driver.click(screen, R.id.indicator_repeat);
		driver.click(screen, R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();
		driver.run();

		screen = driver.start(Audio260183.class).get();
		driver.click(screen, R.id.play);
		Playlist playlist = driver.audioService.getPlaylist();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
	}

	@Test
	public void playlistIsExpandedSavedLoadedAndExpandedAgainWhenUnreadable() throws Exception {
		File saved = new File(driver.app.getFilesDir(), "Audio260183_playlist.json");
		// no file yet: NOT_LOADED, so the arrays are expanded and the result saved
		driver.start(Audio260183.class).pause().stop().destroy();
		driver.run();
		JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
		json.getJSONArray("items").remove(1);
		Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));
		ActivityController<Audio260183> controller = driver.start(Audio260183.class);
		assertEquals("loaded from the file", 4, ScreenDriver.list(controller.get()).getAdapter().getItemCount());
		controller.pause().stop().destroy();
		driver.run();

		// a file that holds no playlist is not loaded, so the arrays are expanded again
		Files.write(saved.toPath(), "not a playlist".getBytes("UTF-8"));
		assertEquals(5, ScreenDriver.list(driver.start(Audio260183.class).get()).getAdapter().getItemCount());
	}

	@Test
	public void managerCancelsALoad() {
		String prefix = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.";
		Intent load = new Intent(prefix + "Audio260183.PlaylistManager.action.LOAD")
				.putExtra(prefix + "PlaylistManager.extra.FILENAME", "Audio260183_playlist.json");
		Audio260183_PlaylistManager manager = Robolectric.buildService(Audio260183_PlaylistManager.class).create().get();
		manager.onStartCommand(new Intent(prefix + "Audio260183.PlaylistManager.action.CANCEL"), 0, 1);
		manager.onHandleIntent(load);
		List<Intent> sent = shadowOf(driver.app).getBroadcastIntents();
		Intent error = sent.get(sent.size() - 1);
		assertEquals(prefix + "Audio260183.PlaylistManager.broadcast.ERROR", error.getAction());
		assertEquals("CANCELLED_LOADING", error.getStringExtra(prefix + "PlaylistManager.extra.STATUS"));
	}

	@Test
	public void shareSendsWhatIsPlayingOrTheChosenTrack() throws Exception {
		Audio260183 screen = driver.start(Audio260183.class).get();
		ScreenDriver.list(screen).findViewHolderForAdapterPosition(0).itemView.performClick();
		driver.run();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Upin Ipin track one", sent.getStringExtra(Intent.EXTRA_TEXT));
		driver.choose(screen, 4, 1);
		assertEquals("Listening to Upin Ipin track two", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsItsDialogOrSaysItCouldNotGetIt() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Audio260183 screen = driver.start(Audio260183.class).get();
		driver.choose(screen, 6, 1);
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Upin Ipin track two", ScreenDriver.text(info.getWindow().getDecorView(), R.id.title_text));
		assertEquals("The second track, spoken.", ScreenDriver.text(info.getWindow().getDecorView(), R.id.description_text));

		// the progress dialog without a track to fetch
		screen.showDialog(3);
		driver.run();
		assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setsTheTrackAsAlarmSoundAfterAskingForTheRightToChangeSettings() throws Exception {
		String prefix = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.";
		shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = driver.app.getSystemService(AppOpsManager.class);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), driver.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		Audio260183 screen = driver.start(Audio260183.class).get();
		RoboMenuItem alarm = new RoboMenuItem(1);
		alarm.setGroupId(3);
		screen.onContextItemSelected(alarm);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:" + driver.app.getPackageName(), settings.getDataString());

		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), driver.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		Intent set = shadowOf(driver.app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(prefix + "RINGTONE_TYPE", 0));
		assertEquals("Upin Ipin track two", ((AudioItem) set.getParcelableExtra(prefix + "AUDIO_ITEM")).title);
		assertEquals("Audio260183", set.getStringExtra(prefix + "AUDIO_FOLDER"));

		// what the service answers is shown
		driver.app.sendBroadcast(new Intent(prefix + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(prefix + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Set as alarm sound.", ShadowToast.getTextOfLatestToast());
		driver.app.sendBroadcast(new Intent(prefix + "ERROR").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(prefix + "ERROR_MESSAGE", "No room"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("No room", ShadowToast.getTextOfLatestToast());
	}
}
