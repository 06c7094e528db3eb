package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio260181Test {
	private final ScreenDriver driver = new ScreenDriver();

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private void click(Audio260181 screen, int id) throws Exception {
		screen.findViewById(id).performClick();
		driver.run();
	}

	private static int trackCount(Audio260181 screen) {
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
	}

	@Test
	public void listPlaysTheTappedTrackWithPlayPausePreviousNextAndSeek() throws Exception {
		Audio260181 screen = driver.start(Audio260181.class).get();
		// two tracks, and the two that the bundled playlist file lists
		assertEquals(4, trackCount(screen));
		((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
		driver.run();
		assertTrue(driver.audioService.isPlaying());
		assertEquals("Upin Ipin Ayah track two", driver.audioService.getCurrentItem().title);
		View window = screen.getWindow().getDecorView();
		assertEquals("Upin Ipin Ayah track two", text(window, R.id.track_title));
		assertEquals("0:03", text(window, R.id.time_total));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("0:01", text(window, R.id.time_current));

		click(screen, R.id.prev);
		assertEquals("Upin Ipin Ayah track one", driver.audioService.getCurrentItem().title);
		click(screen, R.id.next);
		assertEquals("Upin Ipin Ayah track two", driver.audioService.getCurrentItem().title);
		click(screen, R.id.pause);
		assertTrue(driver.audioService.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		driver.run();
		assertEquals(2000, driver.audioService.getPosition());
		assertEquals("0:02", text(window, R.id.time_current));
		click(screen, R.id.play);
		assertTrue("the paused track goes on", driver.audioService.isPlaying());
		assertEquals("Upin Ipin Ayah track two", driver.audioService.getCurrentItem().title);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void playlistIsExpandedSavedLoadedAndExpandedAgainWhenUnreadable() throws Exception {
		File saved = new File(driver.app.getFilesDir(), "Audio260181_playlist.json");
		// no file yet: NOT_LOADED, so the arrays are expanded and the result saved
		driver.start(Audio260181.class).pause().stop().destroy();
		driver.run();
		JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
		json.getJSONArray("items").remove(1);
		Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));
		ActivityController<Audio260181> controller = driver.start(Audio260181.class);
		assertEquals("loaded from the file", 3, trackCount(controller.get()));
		controller.pause().stop().destroy();
		driver.run();

		// a file that holds no playlist fails to read, so the arrays are expanded again
		Files.write(saved.toPath(), "not a playlist".getBytes("UTF-8"));
		assertEquals(4, trackCount(driver.start(Audio260181.class).get()));
	}

	@Test
	public void managerCancelsALoad() {
		String prefix = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.";
		Intent load = new Intent(prefix + "Audio260181.PlaylistManager.action.LOAD")
				.putExtra(prefix + "PlaylistManager.extra.FILENAME", "Audio260181_playlist.json");
		Audio260181_PlaylistManager manager = Robolectric.buildService(Audio260181_PlaylistManager.class).create().get();
		manager.onStartCommand(new Intent(prefix + "Audio260181.PlaylistManager.action.CANCEL"), 0, 1);
		manager.onHandleIntent(load);
		List<Intent> sent = shadowOf(driver.app).getBroadcastIntents();
		Intent error = sent.get(sent.size() - 1);
		assertEquals(prefix + "Audio260181.PlaylistManager.broadcast.ERROR", error.getAction());
		assertEquals("CANCELLED_LOADING", error.getStringExtra(prefix + "PlaylistManager.extra.STATUS"));
	}

	@Test
	public void trackInfoShowsItsDialogOrSaysItCouldNotGetIt() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Audio260181 screen = driver.start(Audio260181.class).get();
		RoboMenuItem trackInfo = new RoboMenuItem(1);
		trackInfo.setGroupId(6);
		screen.onContextItemSelected(trackInfo);
		driver.run();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Upin Ipin Ayah track two", text(info.getWindow().getDecorView(), R.id.title_text));
		assertEquals("The second track, spoken.", text(info.getWindow().getDecorView(), R.id.description_text));

		// the progress dialog without a track to fetch
		screen.showDialog(3);
		driver.run();
		assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
	}
}
