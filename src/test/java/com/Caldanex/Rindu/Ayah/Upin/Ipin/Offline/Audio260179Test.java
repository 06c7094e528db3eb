package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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

@RunWith(RobolectricTestRunner.class)
public class Audio260179Test {
	private final ScreenDriver driver = new ScreenDriver();

	@Test
	public void listsTheTracksAndPlaysTheTappedOne() throws Exception {
		Audio260179 screen = driver.start(Audio260179.class).get();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// two tracks, and the nine that the bundled playlist file lists
		assertEquals(11, list.getAdapter().getItemCount());
		driver.tapRow(screen, 1);
		assertTrue(driver.audioService.isPlaying());
		assertEquals("Rindu Ayah part two", driver.audioService.getCurrentItem().title);
		assertEquals("Rindu Ayah part two", ScreenDriver.text(screen, R.id.track_title));
		assertEquals("0:03", ScreenDriver.text(screen, R.id.time_total));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("0:01", ScreenDriver.text(screen, R.id.time_current));
		driver.click(screen, R.id.pause);
		View time = screen.findViewById(R.id.time_current);
		int before = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNotEquals("the paused time blinks", before, time.getVisibility());
	}

	@Test
	public void playPausePreviousNextAndSeek() throws Exception {
		Audio260179 screen = driver.start(Audio260179.class).get();
		driver.click(screen, R.id.play);
		assertEquals(0, driver.audioService.getPlaylist().getCurrentIndex());
		assertTrue(driver.audioService.isPlaying());
		driver.click(screen, R.id.next);
		assertEquals("Rindu Ayah part two", driver.audioService.getCurrentItem().title);
		driver.click(screen, R.id.prev);
		assertEquals("Rindu Ayah part one", driver.audioService.getCurrentItem().title);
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
		ActivityController<Audio260179> controller = driver.start(Audio260179.class);
		Audio260179 screen = controller.get();
		driver.click(screen, R.id.indicator_shuffle);
		driver.click(screen, R.id.indicator_repeat);
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		controller.pause().stop().destroy();

		screen = driver.start(Audio260179.class).get();
		driver.click(screen, R.id.play);
		Playlist playlist = driver.audioService.getPlaylist();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
	}

	@Test
	public void playlistIsExpandedSavedAndLoadedThroughItsManager() throws Exception {
		File saved = new File(driver.app.getFilesDir(), "Audio260179_playlist.json");
		// no file yet: NOT_LOADED, so the screen has the arrays expanded, and the result saved
		driver.start(Audio260179.class).pause().stop().destroy();
		driver.run();
		JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
		json.getJSONArray("items").remove(1);
		Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));
		ActivityController<Audio260179> controller = driver.start(Audio260179.class);
		assertEquals("loaded from the file", 10, ScreenDriver.trackCount(controller.get()));
		controller.pause().stop().destroy();
		driver.run();

		json.put("timestamp", 0L);
		Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));
		assertEquals("stale, so expanded again", 11, ScreenDriver.trackCount(driver.start(Audio260179.class).get()));
	}

	@Test
	public void shareSendsWhatIsPlaying() throws Exception {
		Audio260179 screen = driver.start(Audio260179.class).get();
		driver.tapRow(screen, 0);
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Rindu Ayah part one", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void listPositionIsKeptAcrossPauseAndResume() throws Exception {
		ActivityController<Audio260179> controller = driver.start(Audio260179.class);
		RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
		list.scrollToPosition(10);
		shadowOf(Looper.getMainLooper()).idle();
		int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
		assertTrue(first > 0);
		controller.pause().stop().destroy();

		list = (RecyclerView) driver.start(Audio260179.class).get().findViewById(R.id.recycler);
		assertEquals(first, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
		assertFalse(list.getAdapter().getItemCount() == 0);
	}
}
