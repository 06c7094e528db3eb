/*
 * Calls Audio260179_PlaylistManager's onHandleIntent directly on the test thread and checks the
 * broadcast action and STATUS extra for each failure. The failures are a missing file, a file that
 * is not a playlist, a save with no current playlist, and a load after a cancel. Each check reads
 * only the latest broadcast, so the steps must run in this order on one service.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Action and extra names are built from this prefix, which differs from the package name.
	 */
	private static final String PREFIX = "com.exampledev.Rindu.Ayah.Upin.Ipin.Offline.";

	private static Intent lastBroadcast() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The most recent broadcast; get throws if nothing has been sent yet.
		return sent.get(sent.size() - 1);
	}

	private static String status(Intent broadcast) {
		return broadcast.getStringExtra(PREFIX + "PlaylistManager.extra.STATUS");
	}

	private static Intent request(String action) {
		return new Intent(PREFIX + "Audio260179.PlaylistManager.action." + action)
				.putExtra(PREFIX + "PlaylistManager.extra.FILENAME", "list.json");
	}

	@Test
	public void missingOrUnreadableFileUnsavablePlaylistAndCancelledLoadEachReportTheirStatus() throws Exception {
		// buildService runs onCreate; the work then happens synchronously through onHandleIntent
		// rather than on the service's worker thread.
		Audio260179_PlaylistManager manager = Robolectric.buildService(Audio260179_PlaylistManager.class).create().get();
		manager.onHandleIntent(request("LOAD"));
		assertEquals(PREFIX + "Audio260179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
		assertEquals("NOT_FOUND", status(lastBroadcast()));

		// Written into the manager's own files directory, where it looks for the FILENAME extra.
		Files.write(new File(manager.getFilesDir(), "list.json").toPath(), "not a playlist".getBytes("UTF-8"));
		manager.onHandleIntent(request("LOAD"));
		assertEquals("ERROR_LOADING", status(lastBroadcast()));
		// The loading flag must be cleared on the failure path too, or a later load could be
		// blocked.
		assertEquals(false, Audio260179_PlaylistManager.isLoading(manager));

		// With no current playlist there is nothing to write, so SAVE answers with the ERROR
		// action and ERROR_SAVING.
		Audio260179_PlaylistManager.setCurrentPlaylist(null);
		manager.onHandleIntent(request("SAVE"));
		assertEquals(PREFIX + "Audio260179.PlaylistManager.broadcast.ERROR", lastBroadcast().getAction());
		assertEquals("ERROR_SAVING", status(lastBroadcast()));

		// The cancel goes through onStartCommand. It must still be in force when the next LOAD is
		// handled, which is then answered CANCELLED_LOADING.
		manager.onStartCommand(request("CANCEL"), 0, 1);
		manager.onHandleIntent(request("LOAD"));
		assertEquals("CANCELLED_LOADING", status(lastBroadcast()));
	}
}
