/*
 * Each test builds one ScreenDriver. Its constructor makes every media source 3000 ms long and
 * binds AudioService, so screens and assertions share one service. click, tapRow, choose and close
 * all end in run, which idles the main looper and executes every queued service start, so each
 * interaction's effects have settled before the next assertion. The flow methods combine these
 * steps and assert. loadsTheSavedPlaylist fills playlistFile and playlist, which
 * expandsAStaleFileAgain and expandsAnUnreadableFileAgain need, so it must be called first.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Test helper: starts a screen from the launcher as the app does, and runs the services that the
 * screen starts (Robolectric records a started service but doesn't run it). Below run() are the
 * flows that the audio screens (variants of one design) share, each checked with a screen's values.
 */
class ScreenDriver {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The single bound instance: run delivers AudioService starts to it instead of building a new
	 * service, so what the screens do and what the assertions read stay in one object.
	 */
	final AudioService audioService;

	/** The playlist file as loadsTheSavedPlaylist last wrote it. */
	File playlistFile;
	/**
	 * The saved file's JSON minus the removed item; expandsAStaleFileAgain edits it further.
	 */
	JSONObject playlist;

	/** What SetRingtoneService's extras and answers begin with, as the screens' receivers spell it. */
	static final String RINGTONE = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.";

	ScreenDriver() {
		// Every source reports 3000 ms of duration and no preparation delay, which is why the
		// total time reads "0:03".
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		audioService = Robolectric.buildService(AudioService.class).create().get();
		// Binding to AudioService hands back this instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audioService.onBind(null));
	}

	/** Chooses the screen on the launcher and starts the activity that the launcher asks for. */
	<T extends Activity> ActivityController<T> start(Class<T> screen) throws Exception {
		Activity launcher = AppStart.launch();
		// The launcher row index equals the screen's index in SCREENS, so the screen must be
		// listed there.
		int entry = Arrays.asList(MainActivity.SCREENS).indexOf(screen);
		((ListView) launcher.findViewById(R.id.launcher_list)).performItemClick(null, entry, entry);
		// Built from the intent the launcher started, so its extras reach the screen; setup takes
		// it through create, start, resume and visible.
		ActivityController<T> controller = Robolectric.buildActivity(screen, shadowOf(launcher).getNextStartedActivity()).setup();
		// Services started while the screen came up are run before the controller is returned.
		run();
		return controller;
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	static RecyclerView list(Activity screen) {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	static int trackCount(Activity screen) {
		return list(screen).getAdapter().getItemCount();
	}

	void click(Activity screen, int id) throws Exception {
		screen.findViewById(id).performClick();
		run();
	}

	void tapRow(Activity screen, int row) throws Exception {
		list(screen).findViewHolderForAdapterPosition(row).itemView.performClick();
		run();
	}

	/** Chooses an entry of a track's context menu: the group is the action, the item id the track. */
	void choose(Activity screen, int group, int track) throws Exception {
		RoboMenuItem item = new RoboMenuItem(track);
		item.setGroupId(group);
		// Calls the handler directly; no context menu is built or shown.
		screen.onContextItemSelected(item);
		run();
	}

	/** Runs the main thread's work and every started service until nothing is left. */
	void run() throws Exception {
		// Idles first so work posted by the last action, which may itself start services, is done
		// before the queue is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Takes one started service at a time and idles after each, because a service can post
		// work or start further services; it stops once no start is left.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			// Relies on the started intent naming its component explicitly.
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (type == AudioService.class) {
				audioService.onStartCommand(intent, 0, 1);
			} else {
				// Every other service is built fresh for each intent. An IntentService has its
				// work run through handle, and any other service gets onStartCommand.
				Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
				if (service instanceof IntentService) {
					handle((IntentService) service, intent);
				} else {
					service.onStartCommand(intent, 0, 1);
				}
			}
		}
	}

	/** Does an IntentService's work on this thread rather than on the service's own. */
	static void handle(IntentService service, Intent intent) throws Exception {
		// onHandleIntent is protected, hence the reflection; calling it here instead of on the
		// service's worker thread means its results exist as soon as handle returns.
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, intent);
	}

	/** Closes a screen and runs what its closing started. */
	void close(ActivityController<?> controller) throws Exception {
		// The lifecycle runs in its real order, and run lets any services started while closing,
		// such as a save, finish.
		controller.pause().stop().destroy();
		run();
	}

	/** Tapped track: the list holds `tracks`, and tapping the second row plays it, shown with its title and length. */
	<T extends Activity> T playsTheSecondRow(Class<T> type, int tracks, String second) throws Exception {
		T screen = start(type).get();
		assertEquals(tracks, trackCount(screen));
		tapRow(screen, 1);
		assertTrue(audioService.isPlaying());
		assertEquals(second, audioService.getCurrentItem().title);
		assertEquals(second, text(screen, R.id.track_title));
		assertEquals("0:03", text(screen, R.id.time_total));
		return screen;
	}

	/** Playing time: a second on, it reads 0:01. */
	static void ticks(Activity screen) {
		// Advances the looper clock by 1000 ms so the screen's timed updates fire; 1000 ms is
		// shown as "0:01".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("0:01", text(screen, R.id.time_current));
	}

	/** Lets background threads and the main looper run, up to 10 s, until done holds. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// At most 1000 rounds of 10 ms, so 10 s. The real sleep lets background threads progress,
		// and each idle delivers what they posted.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A condition still false after the last round fails here.
		assertTrue(done.getAsBoolean());
	}

	/** Paused time: it blinks, its visibility flipping within half a second. */
	static void blinks(Activity screen) {
		View time = screen.findViewById(R.id.time_current);
		int before = time.getVisibility();
		// Half a second on, the visibility must differ from before, in either direction.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNotEquals("the paused time blinks", before, time.getVisibility());
	}

	/** Controls: play starts the first track, next goes to the second, previous back to the first, then pause (screen returned). */
	<T extends Activity> T controls(Class<T> type, String first, String second) throws Exception {
		T screen = start(type).get();
		click(screen, R.id.play);
		assertEquals(0, audioService.getPlaylist().getCurrentIndex());
		assertTrue(audioService.isPlaying());
		assertEquals(first, audioService.getCurrentItem().title);
		click(screen, R.id.next);
		assertEquals(second, audioService.getCurrentItem().title);
		click(screen, R.id.prev);
		assertEquals(first, audioService.getCurrentItem().title);
		pause(screen);
		return screen;
	}

	/** Pause: the track pauses and the play button shows again. */
	void pause(Activity screen) throws Exception {
		click(screen, R.id.pause);
		assertTrue(audioService.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	/** Seek bar: dragging it to 2 s moves the track there and the time shown with it. */
	void seek(Activity screen) throws Exception {
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calls the listener with fromUser true, as a drag would; 2000 ms must become the service
		// position and show as "0:02".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		run();
		assertEquals(2000, audioService.getPosition());
		assertEquals("0:02", text(screen, R.id.time_current));
	}

	/** Modes: shuffle and repeat-all (repeat tapped twice, or once and then "all" on the menu where byMenu; a toast that isn't null is checked) hold after a restart (screen returned). */
	Activity keepsShuffleAndRepeat(Class<? extends Activity> type, boolean byMenu, String shuffleToast, String repeatToast) throws Exception {
		ActivityController<? extends Activity> controller = start(type);
		Activity screen = controller.get();
		click(screen, R.id.indicator_shuffle);
		if (shuffleToast != null) {
			assertEquals(shuffleToast, ShadowToast.getTextOfLatestToast());
		}
		click(screen, R.id.indicator_repeat);
		if (byMenu) {
			// One tap has already been made, and the menu's "all" entry completes the change.
			screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		} else {
			click(screen, R.id.indicator_repeat);
		}
		if (repeatToast != null) {
			assertEquals(repeatToast, ShadowToast.getTextOfLatestToast());
		}
		// The screen is closed and a new one started, so the modes must come back from saved
		// state; they are read from AudioService's playlist after play.
		close(controller);

		screen = start(type).get();
		click(screen, R.id.play);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getPlaylist().repeatMode);
		return screen;
	}

	/** Playlist round trip: with no file the arrays are expanded and saved, and the file less its item `removed` is what the next start loads (screen left open). */
	<T extends Activity> ActivityController<T> loadsTheSavedPlaylist(Class<T> type, String file, int removed, int loaded) throws Exception {
		// The named file in the app's files directory, where the screen's playlist is expected.
		playlistFile = new File(app.getFilesDir(), file);
		// no file yet: NOT_LOADED, so the arrays are expanded and the result saved
		close(start(type));
		// Reads the saved JSON, drops the entry at index `removed` from "items" and writes it
		// back; the next count can equal `loaded` only if the screen read this file instead of
		// expanding the arrays.
		playlist = new JSONObject(new String(Files.readAllBytes(playlistFile.toPath()), "UTF-8"));
		playlist.getJSONArray("items").remove(removed);
		Files.write(playlistFile.toPath(), playlist.toString().getBytes("UTF-8"));
		ActivityController<T> controller = start(type);
		assertEquals("loaded from the file", loaded, trackCount(controller.get()));
		return controller;
	}

	/** Round trip's end, stale file: the screen closes, the file gets timestamp 0, and the next start expands the arrays again. */
	void expandsAStaleFileAgain(ActivityController<?> open, int tracks) throws Exception {
		// Set on the JSON that already lacks the removed item, so a count of `tracks` shows the
		// file was expanded anew rather than read.
		playlist.put("timestamp", 0L);
		expandsAgain(open, playlist.toString(), "stale, so expanded again", tracks);
	}

	/** Round trip's end, unreadable file: a file that holds no playlist fails to read, so the next start expands the arrays again. */
	void expandsAnUnreadableFileAgain(ActivityController<?> open, int tracks) throws Exception {
		expandsAgain(open, "not a playlist", null, tracks);
	}

	private void expandsAgain(ActivityController<?> open, String written, String message, int tracks) throws Exception {
		close(open);
		// Written after the close, so a save made while the screen closed cannot overwrite it.
		Files.write(playlistFile.toPath(), written.getBytes("UTF-8"));
		// A fresh screen of the same class; the message is null for the unreadable case.
		assertEquals(message, tracks, trackCount(start(open.get().getClass()).get()));
	}

	/** Manager load errors: a file that holds no playlist is answered PLAYLIST_NOT_LOADED with status ERROR_LOADING; once cancelled, a load is answered with an ERROR broadcast of status CANCELLED_LOADING. */
	void reportsAFailedAndACancelledLoad(Class<? extends IntentService> manager, String prefix, String screen) throws Exception {
		// A new service whose work runs synchronously through handle.
		IntentService service = Robolectric.buildService(manager).create().get();
		Intent load = new Intent(prefix + screen + ".PlaylistManager.action.LOAD")
				.putExtra(prefix + "PlaylistManager.extra.FILENAME", screen + "_playlist.json");
		// The file the LOAD names, screen + "_playlist.json", written into the files directory
		// with content that is not a playlist.
		Files.write(new File(app.getFilesDir(), screen + "_playlist.json").toPath(), "not a playlist".getBytes("UTF-8"));
		handle(service, load);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(prefix + screen + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", sent.get(sent.size() - 1).getAction());
		assertEquals("ERROR_LOADING", sent.get(sent.size() - 1).getStringExtra(prefix + "PlaylistManager.extra.STATUS"));

		// The cancel arrives through onStartCommand, and the same LOAD intent is then handled
		// again.
		service.onStartCommand(new Intent(prefix + screen + ".PlaylistManager.action.CANCEL"), 0, 1);
		handle(service, load);
		sent = shadowOf(app).getBroadcastIntents();
		Intent error = sent.get(sent.size() - 1);
		assertEquals(prefix + screen + ".PlaylistManager.broadcast.ERROR", error.getAction());
		assertEquals("CANCELLED_LOADING", error.getStringExtra(prefix + "PlaylistManager.extra.STATUS"));
	}

	/** Share: with the first row tapped, the menu's share sends `text` about the playing track (screen returned). */
	<T extends Activity> T sharesWhatIsPlaying(Class<T> type, String text) throws Exception {
		T screen = start(type).get();
		// The first row is tapped so that a track is playing before the share entry is chosen.
		tapRow(screen, 0);
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertSent(screen, text);
		return screen;
	}

	/** Share on a row: the second row's context menu entry (group `group`) sends `text` about that track. */
	void sharesTheSecondRow(Activity screen, int group, String text) throws Exception {
		choose(screen, group, 1);
		assertSent(screen, text);
	}

	private static void assertSent(Activity screen, String text) {
		// Takes the activity the screen started and expects a bare ACTION_SEND carrying the text
		// in EXTRA_TEXT.
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Track info: the latest dialog shows, with the track's title and description (dialog returned). */
	static Dialog showsTrackInfo(String title, String description) {
		// The most recently created dialog; if none was made this is null and the next line fails.
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals(title, text(info.getWindow().getDecorView(), R.id.title_text));
		assertEquals(description, text(info.getWindow().getDecorView(), R.id.description_text));
		return info;
	}

	/** Track info, none to get: the progress dialog `id` with no track to look up gives way to the toast `unable`. */
	void cannotGetTrackInfo(Activity screen, int id, String unable) throws Exception {
		// Shows the dialog directly, and run lets its lookup finish and fall back to the toast
		// before the check.
		screen.showDialog(id);
		run();
		assertEquals(unable, ShadowToast.getTextOfLatestToast());
	}

	/** Sets the app's leave to change system settings (an AppOpsManager mode). */
	void writeSettings(int mode) {
		// Sets the mode for this uid and package: MODE_ERRORED refuses the leave and MODE_ALLOWED
		// grants it.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				app.getPackageName(), mode);
	}

	/** Set as sound, first step: without leave to change settings, the row's menu entry asks, and its yes opens this app's settings page (returned). */
	Intent asksForWriteSettings(Activity screen, int group, int row) throws Exception {
		choose(screen, group, row);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The settings page is aimed at this app through a package: URI.
		assertEquals("package:com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline", settings.getDataString());
		return settings;
	}

	/** Set as sound: with storage ready, the row's entry asks for leave to change settings; granted, SetRingtoneService is started (not run) for the track (request returned). */
	Intent setsASound(Class<? extends Activity> type, int group, int row, int resultCode, int ringtoneType, String title) throws Exception {
		// Storage is mounted and writable, so only the settings leave stands in the way.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		writeSettings(AppOpsManager.MODE_ERRORED);
		Activity screen = start(type).get();
		Intent settings = asksForWriteSettings(screen, group, row);

		// The leave is granted before the result comes back, so the screen's check on return finds
		// it; the caller picks resultCode.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, resultCode, null);
		shadowOf(Looper.getMainLooper()).idle();
		// peek leaves the start queued, so the service is recorded but never run here.
		Intent request = shadowOf(app).peekNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), request.getComponent().getClassName());
		// The default -1 makes a missing extra fail the comparison.
		assertEquals(ringtoneType, request.getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));
		assertEquals(title, request.<AudioItem>getParcelableExtra(RINGTONE + "AUDIO_ITEM").title);
		return request;
	}

	/** Set as sound, the service's answers: "set" is toasted as `toast`, an error as its message. */
	void toastsTheServicesAnswers(int ringtoneType, String toast) {
		// Sends the service's two answers one after the other; each is delivered by the idle that
		// follows, so the latest toast can be read after each one.
		app.sendBroadcast(new Intent(RINGTONE + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(RINGTONE + "RINGTONE_TYPE", ringtoneType));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		app.sendBroadcast(new Intent(RINGTONE + "ERROR").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(RINGTONE + "ERROR_MESSAGE", "No room"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("No room", ShadowToast.getTextOfLatestToast());
	}
}
