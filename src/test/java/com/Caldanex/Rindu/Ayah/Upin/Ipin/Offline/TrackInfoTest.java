/*
 * Drives Audio260179 through ScreenDriver by picking tracks from its context menu and reading what
 * the resulting dialog shows. AsyncTasks run inline, and bundled assets become data sources named
 * by their start offset, so metadata can be pinned to one file before the screen reads it. The
 * tests cover tagged and untagged tracks, dialogs across a recreate, a live stream whose status
 * page comes from a local HTTP server, the permission steps before setting a notification sound,
 * and SetRingtoneService's error broadcasts.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Track info and set-as-ringtone on Audio260179. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private final ScreenDriver driver = new ScreenDriver();
	/**
	 * Only the stream test starts a server, and tearDown stops it when it is set so it doesn't
	 * keep listening after the test.
	 */
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		// Each AsyncTask's background work runs synchronously where execute is called, so its
		// result is ready by the time driver.run idles the screen.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The descriptor itself is ignored: a bundled asset's data source becomes "asset@" plus
		// its start offset, a key that tag can rebuild from the asset name alone.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * The item id is the track index and the group id picks the action: in these tests, group 6
	 * asks for track info and group 2 sets a notification sound.
	 */
	private static MenuItem trackMenuItem(int group, int track) {
		RoboMenuItem item = new RoboMenuItem(track);
		item.setGroupId(group);
		return item;
	}

	/**
	 * Returns null for a hidden or gone view, so a null assertion means the dialog left that line
	 * out, while an empty visible line gives "".
	 */
	private static String shown(int id) {
		View view = ShadowDialog.getLatestDialog().findViewById(id);
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	/**
	 * Rebuilds the key the setUp transform gives this asset, so the tag is found when the screen
	 * reads that file.
	 */
	private void tag(String asset, int key, String value) throws Exception {
		long offset = driver.app.getAssets().openFd("Audio260179/" + asset).getStartOffset();
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), key, value);
	}

	@Test
	public void bundledTrackShowsItsTagsAndTheDialogOutlivesARecreate() throws Exception {
		tag("track1.ogg", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Upin Ipin");
		tag("track1.ogg", MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		ActivityController<Audio260179> controller = driver.start(Audio260179.class);
		controller.get().onContextItemSelected(trackMenuItem(6, 0));
		driver.run();
		assertEquals("Rindu Ayah part one", shown(R.id.title_text));
		assertEquals("Upin Ipin", shown(R.id.artist_text));
		assertEquals("2020", shown(R.id.year_text));
		assertEquals(null, shown(R.id.album_text));
		assertEquals("The first part, spoken.", shown(R.id.description_text));

		// The artist line came only from the tag read, so finding it after the recreate, with the
		// dialog still showing, means the loaded info was carried across.
		controller.recreate();
		driver.run();
		assertEquals("Upin Ipin", shown(R.id.artist_text));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aRecreateWhileABundledTracksInfoLoadsShowsTheTracksOwnInfo() throws Exception {
		ActivityController<Audio260179> controller = driver.start(Audio260179.class);
		controller.get().onContextItemSelected(trackMenuItem(6, 0));
		// recreated before the info arrives, while the new screen's playlist is still being
		// loaded; the system then restores the progress dialog (Robolectric doesn't, so it is shown)
		controller.recreate();
		controller.get().showDialog(3);
		driver.run();
		assertEquals("Rindu Ayah part one", shown(R.id.title_text));
		assertEquals("The first part, spoken.", shown(R.id.description_text));
	}

	@Test
	public void untaggedTrackShowsTitleOnlyAndNoTrackShowsTheToast() throws Exception {
		Audio260179 screen = driver.start(Audio260179.class).get();
		screen.onContextItemSelected(trackMenuItem(6, 1));
		driver.run();
		assertEquals("Rindu Ayah part two", shown(R.id.title_text));
		assertEquals(null, shown(R.id.artist_text));

		// A direct showDialog with no context-menu pick just before it has no track to look up,
		// and the screen answers with the toast.
		screen.showDialog(3);
		driver.run();
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void liveStreamShowsItsStatusPageAndABadPageIsNotFetchedAgain() throws Exception {
		int[] fetches = new int[1];
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			fetches[0]++;
			// Only the first request gets a status page: 12 listeners, online status 1, 9 unique
			// listeners, and the song as the last field. Every later request gets text that
			// doesn't parse as a status page.
			byte[] page = (exchange.getLocalAddress().getPort() > 0 && fetches[0] == 1
					? "<html><body>12,1,30,100,9,128,Upin - Song</body></html>" : "not a status page").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		// Requests are served on their own thread, so the handler can answer while the test thread
		// waits in the inline fetch.
		server.setExecutor(Executors.newSingleThreadExecutor());
		server.start();
		// The stream is at /live, yet the handler counts hits on /7.html of the same host and
		// port, so the screen derives the status address from the stream's address.
		String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
		JSONObject item = new JSONObject().put("title", "Radio").put("description", "Live").put("uri", stream)
				.put("artist", "").put("album", "").put("year", "").put("type", "STREAM");
		// A currentIndex of -1 leaves no track current. The file is written before the screen
		// starts, so its single STREAM item becomes track 0.
		JSONObject list = new JSONObject().put("timestamp", System.currentTimeMillis()).put("id", "Audio260179/list")
				.put("folder", "Audio260179").put("currentIndex", -1).put("items", new JSONArray().put(item));
		Files.write(new File(driver.app.getFilesDir(), "Audio260179_playlist.json").toPath(), list.toString().getBytes("UTF-8"));

		Audio260179 screen = driver.start(Audio260179.class).get();
		screen.onContextItemSelected(trackMenuItem(6, 0));
		driver.run();
		assertEquals("Radio\n\nUpin - Song", shown(R.id.title_text));
		assertTrue(shown(R.id.shoutcast_text).startsWith("Stream is online\nListeners: 12 (9 unique)"));

		screen.onContextItemSelected(trackMenuItem(6, 0));
		driver.run();
		screen.onContextItemSelected(trackMenuItem(6, 0));
		driver.run();
		// The second pick fetched again and got the bad page, and the third made no request, so a
		// page that failed to parse is not asked for again.
		assertEquals("the bad page is remembered", 2, fetches[0]);
		// (Robolectric prepares a dialog only when it creates it, so the fields are what show next)
		assertEquals("Radio", screen.trackInfoTitle);
		assertEquals("", screen.trackInfoShoutcast);
	}

	@Test
	public void setsANotificationSoundAfterAskingForPermissions() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = driver.app.getSystemService(AppOpsManager.class);
		// With the write-settings op refused, the screen has to send the user to the system page
		// before it can change the notification sound.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), driver.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		Audio260179 screen = driver.start(Audio260179.class).get();
		screen.onContextItemSelected(trackMenuItem(2, 0));
		driver.run();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		driver.run();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:" + screen.getPackageName(), settings.getDataString());

		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), driver.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Allowing the op and then delivering the result plays the user granting it and coming
		// back, after which the screen goes on to ask for storage.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals("storage asked for", Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
		driver.run();
		assertEquals("Set as notification sound.", ShadowToast.getTextOfLatestToast());
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
	}

	@Test
	public void ringtoneServiceReportsAnItemItCannotSet() throws Exception {
		SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
		service.onHandleIntent(new Intent().putExtra(SetRingtoneService.PREFIX + "AUDIO_ITEM",
				new AudioItem("Radio", "", "http://127.0.0.1:1/live", AudioItem.Type.STREAM)));
		List<Intent> sent = shadowOf(driver.app).getBroadcastIntents();
		assertEquals(SetRingtoneService.PREFIX + "ERROR", sent.get(sent.size() - 1).getAction());

		// a bundled file that isn't there: the copy fails, and the media-store row made for it goes
		service.onHandleIntent(new Intent().putExtra(SetRingtoneService.PREFIX + "AUDIO_ITEM",
				new AudioItem("Lost", "", "missing.ogg", AudioItem.Type.ASSET)));
		sent = shadowOf(driver.app).getBroadcastIntents();
		assertEquals(SetRingtoneService.PREFIX + "ERROR", sent.get(sent.size() - 1).getAction());
		ShadowContentResolver resolver = shadowOf(service.getContentResolver());
		// One media-store row is inserted before the copy fails, and exactly one row under the
		// external audio content URI is deleted, so no row is left behind.
		assertEquals(1, resolver.getInsertStatements().size());
		assertEquals(1, resolver.getDeletedUris().size());
		assertTrue(resolver.getDeletedUris().get(0).toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
	}
}
