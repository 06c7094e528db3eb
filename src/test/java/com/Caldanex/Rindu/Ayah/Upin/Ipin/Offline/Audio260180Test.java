package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio260180Test {
	private static final String MANAGER = "com.sampledev.Rindu.Ayah.Upin.Ipin.Offline.";
	private final ScreenDriver driver = new ScreenDriver();

	@Test
	public void listPlaysTheTappedTrack() throws Exception {
		Audio260180 screen = driver.start(Audio260180.class).get();
		// two tracks, and the three that the bundled playlist file lists
		assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		driver.tapRow(screen, 1);
		assertTrue(driver.audioService.isPlaying());
		assertEquals("Upin Ipin song two", driver.audioService.getCurrentItem().title);
		assertEquals("Upin Ipin song two", ScreenDriver.text(screen, R.id.track_title));
		assertEquals("0:03", ScreenDriver.text(screen, R.id.time_total));
	}

	@Test
	public void playPausePreviousNextAndSeek() throws Exception {
		Audio260180 screen = driver.start(Audio260180.class).get();
		driver.click(screen, R.id.play);
		assertTrue(driver.audioService.isPlaying());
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
		ActivityController<Audio260180> controller = driver.start(Audio260180.class);
		Audio260180 screen = controller.get();
		driver.click(screen, R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		driver.click(screen, R.id.indicator_repeat);
		driver.click(screen, R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();
		driver.run();

		screen = driver.start(Audio260180.class).get();
		driver.click(screen, R.id.play);
		Playlist playlist = driver.audioService.getPlaylist();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
	}

	@Test
	public void playlistIsExpandedSavedLoadedAndCancelledThroughItsManager() throws Exception {
		File saved = new File(driver.app.getFilesDir(), "Audio260180_playlist.json");
		// no file yet: NOT_LOADED, so the screen has the arrays expanded, and the result saved
		driver.start(Audio260180.class).pause().stop().destroy();
		driver.run();
		JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
		json.getJSONArray("items").remove(1);
		Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));
		ActivityController<Audio260180> controller = driver.start(Audio260180.class);
		assertEquals("loaded from the file", 4, ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
		controller.pause().stop().destroy();
		driver.run();

		Audio260180_PlaylistManager manager = Robolectric.buildService(Audio260180_PlaylistManager.class).create().get();
		manager.onStartCommand(new Intent(MANAGER + "Audio260180.PlaylistManager.action.CANCEL"), 0, 1);
		manager.onHandleIntent(new Intent(MANAGER + "Audio260180.PlaylistManager.action.LOAD")
				.putExtra(MANAGER + "PlaylistManager.extra.FILENAME", "Audio260180_playlist.json"));
		List<Intent> sent = shadowOf(driver.app).getBroadcastIntents();
		assertEquals("CANCELLED_LOADING", sent.get(sent.size() - 1).getStringExtra(MANAGER + "PlaylistManager.extra.STATUS"));
	}

	@Test
	public void shareSendsThePlayingOrTheChosenTrack() throws Exception {
		Audio260180 screen = driver.start(Audio260180.class).get();
		driver.tapRow(screen, 0);
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals("Listening to Upin Ipin song one", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		driver.choose(screen, Audio260180.MENU_GROUP_SHARE, 1);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Upin Ipin song two", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsTheTrackOrSaysItCannot() throws Exception {
		Audio260180 screen = driver.start(Audio260180.class).get();
		driver.choose(screen, Audio260180.MENU_GROUP_TRACK_INFO, 1);
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Upin Ipin song two", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("The second song, spoken.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		assertNull("the progress dialog is closed", shadowOf(screen).getDialogById(Audio260180.DIALOG_TRACK_INFO_PROGRESS));

		// the progress dialog with no track to look up (as after the track was lost)
		screen.showDialog(Audio260180.DIALOG_TRACK_INFO_PROGRESS);
		driver.run();
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getDialogById(Audio260180.DIALOG_TRACK_INFO_PROGRESS));
	}

	@Test
	public void aTrackIsSetAsAlarmSoundAfterTheSettingsAndStoragePermissions() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowAppOpsManager appOps = shadowOf((AppOpsManager) driver.app.getSystemService(Context.APP_OPS_SERVICE));
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), driver.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		Audio260180 screen = driver.start(Audio260180.class).get();
		driver.choose(screen, Audio260180.MENU_GROUP_ALARM, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		driver.run();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline", settings.getDataString());

		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), driver.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		Intent set = shadowOf(driver.app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals("Upin Ipin song one", set.<AudioItem>getParcelableExtra(SetRingtoneService.PREFIX + "AUDIO_ITEM").title);
		assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(SetRingtoneService.PREFIX + "RINGTONE_TYPE", 0));

		// the service's answers
		driver.app.sendBroadcast(new Intent(SetRingtoneService.PREFIX + "RINGTONE_SET")
				.putExtra(SetRingtoneService.PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
		driver.run();
		assertEquals("Set as alarm sound.", ShadowToast.getTextOfLatestToast());
		driver.app.sendBroadcast(new Intent(SetRingtoneService.PREFIX + "ERROR")
				.putExtra(SetRingtoneService.PREFIX + "ERROR_MESSAGE", "No room"));
		driver.run();
		assertEquals("No room", ShadowToast.getTextOfLatestToast());
	}
}
