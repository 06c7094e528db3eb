/*
 * Tests AudioCacheService against a local HTTP server under Robolectric. The service is started
 * for real, and the helper services it starts (AudioCacheSaver, AudioCacheLoader, FileDownloader)
 * are taken from the app's started-service queue and run by hand. Results are read from the
 * service's cache map and from its broadcasts, all named under one prefix. Background work is
 * awaited with ScreenDriver.await, and a latch can hold a download halfway.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix of every action, extra and broadcast name the service uses; the default cache file
	 * name is built from it too.
	 */
	private static final String P = "com.sampledev.Rindu.Ayah.Upin.Ipin.Offline";
	/**
	 * Half a response body: 32 * 1024 = 32768 bytes, so every audio reply is 65536 bytes sent in
	 * two halves.
	 */
	private static final int HALF = 32 * 1024;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Counts requests for any path, to show that a track is fetched only once.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	/**
	 * Holds slow.mp3 after its first half until the test or tearDown counts it down.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Accept header of the latest request; it is volatile because the server thread writes it and
	 * the test thread reads it.
	 */
	private volatile String accept;
	private HttpServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Storage is marked mounted before the service is created; the service is started with
		// START and start id 1.
		controller = Robolectric.buildService(AudioCacheService.class, new Intent(P + ".AudioCache.action.START")).create().startCommand(0, 1);
		service = controller.get();
		// track.mp3 and slow.mp3 are audio (slow.mp3 waits halfway for release), page.mp3 is html,
		// anything else is not found
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			requests.incrementAndGet();
			accept = ex.getRequestHeaders().getFirst("Accept");
			String path = ex.getRequestURI().getPath();
			if (!Arrays.asList("/track.mp3", "/slow.mp3", "/page.mp3").contains(path)) {
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			}
			ex.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
			// The declared length is the full 65536 bytes, so a client stopped halfway sees a
			// short body.
			ex.sendResponseHeaders(200, 2 * HALF);
			OutputStream out = ex.getResponseBody();
			out.write(new byte[HALF]);
			// Flushing the first half lets the client receive data and move to DOWNLOADING before
			// slow.mp3 blocks.
			out.flush();
			try {
				// The wait is bounded at 10 seconds, so a test that never releases the latch does
				// not hold the server thread for ever.
				if (path.equals("/slow.mp3"))
					release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			out.write(new byte[HALF]);
			ex.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		// Frees any handler still waiting on slow.mp3 before the server stops.
		release.countDown();
		server.stop(0);
	}

	private String url(String name) {
		// The port is the one the system picked when the server was created on port 0.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	private void start(String action, String extra, String value) {
		// withIntent swaps the intent on the same running service, which then gets start id 2; the
		// value may be null, which SAVE_CACHE takes to mean the default file.
		controller.withIntent(new Intent(P + ".AudioCache.action." + action).putExtra(P + ".extra." + extra, value)).startCommand(0, 2);
	}

	/** Runs the service that was started last, as Android would. */
	private <T extends Service> T runStarted(Class<T> type) {
		// Takes the next intent the app started, so calls must follow the order in which the
		// service started its helpers; the class check catches a different helper coming first.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
	}

	/** The AudioCache broadcasts of that kind sent so far. */
	private List<Intent> sent(String what) {
		List<Intent> found = new ArrayList<>();
		// Loops over a copy, because the broadcast list may grow while background work is still
		// running.
		for (Intent i : new ArrayList<>(shadowOf(app).getBroadcastIntents()))
			if ((P + ".AudioCache.broadcast." + what).equals(i.getAction()))
				found.add(i);
		return found;
	}

	/**
	 * Marks a URI as downloaded to the given path without any network, filling the three fields
	 * the service reads for a cached item.
	 */
	private void cache(String from, String path) {
		service.setFilePath(from, path);
		service.setFileAvailable(from, true);
		service.setStatus(from, CacheItem.CacheState.DOWNLOADED);
	}

	@Test
	public void savesTheCacheMapToTheDefaultFileAndLoadsItBack() throws Exception {
		cache("http://x/a.mp3", "/a");
		// A null FILENAME makes the saver use the default name checked below.
		start("SAVE_CACHE", "FILENAME", null);
		runStarted(AudioCacheSaver.class);
		ScreenDriver.await(() -> sent("SAVED").size() == 1);
		assertEquals(P + "_cache.dat", sent("SAVED").get(0).getStringExtra(P + ".extra.FILENAME"));

		// A second, separate service loads the file, so the entry can only come from what was
		// saved.
		AudioCacheService other = Robolectric.buildService(AudioCacheService.class, new Intent(P + ".AudioCache.action.LOAD_CACHE")).create().startCommand(0, 1).get();
		runStarted(AudioCacheLoader.class);
		ScreenDriver.await(() -> sent("LOADED").size() == 1);
		assertTrue(other.isCached("http://x/a.mp3"));
		assertEquals("/a", other.getFilePath("http://x/a.mp3"));
		assertEquals(CacheItem.CacheState.DOWNLOADED, other.getStatus("http://x/a.mp3"));
	}

	@Test
	public void aCacheFileThatCannotBeReadIsAnError() throws Exception {
		// A directory stands where the cache file should be, so it cannot be read as a file.
		assertTrue(app.getFileStreamPath("bad.dat").mkdirs());
		start("LOAD_CACHE", "FILENAME", "bad.dat");
		runStarted(AudioCacheLoader.class);
		ScreenDriver.await(() -> sent("ERROR").size() == 1);
		assertTrue(sent("LOADED").isEmpty());
	}

	@Test
	public void downloadsARemoteTrackOnceThenFindsItInTheCache() throws Exception {
		String uri = url("track.mp3");
		start("DOWNLOAD", "FROM_URI", uri);
		// The status is QUEUED as soon as the command is handled, before the downloader runs.
		assertEquals(CacheItem.CacheState.QUEUED, service.getStatus(uri));
		FileDownloader downloader = runStarted(FileDownloader.class);
		// a second request for the track while the first runs: found downloaded, not fetched again
		service.download(uri, false, false);
		// The second request's intent goes to the running downloader with start id 2.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		ScreenDriver.await(() -> sent("DOWNLOADED").size() == 2);

		// Both requests report DOWNLOADED, yet the server counted only one fetch.
		assertEquals(1, requests.get());
		assertEquals("audio/*", accept);
		List<String> states = new ArrayList<>();
		for (Intent i : sent("STATUS_CHANGE"))
			states.add(i.getStringExtra(P + ".extra.STATUS"));
		// Exactly these three states appear: the second request adds no status change.
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
		assertEquals(100, service.getItem(uri).progress);
		assertTrue(service.isCached(uri));
		assertEquals(service.getFilePath(uri), sent("DOWNLOADED").get(0).getStringExtra(P + ".extra.TO_PATH"));
		// The file holds the whole body: 2 * 32768 = 65536 bytes.
		assertEquals(2 * HALF, new File(service.getFilePath(uri)).length());

		start("DOWNLOAD", "FROM_URI", uri);
		// A request for a cached track is answered by a broadcast alone, and no downloader is
		// started.
		assertEquals(1, sent("ALREADY_IN_CACHE").size());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void cancelsARunningDownload() throws Exception {
		String uri = url("slow.mp3");
		service.download(uri, false, false);
		FileDownloader downloader = runStarted(FileDownloader.class);
		// This means the first half has arrived and the server is held on the latch.
		ScreenDriver.await(() -> service.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
		service.cancelDownload(uri);
		// The cancel reaches the downloader before the latch is released, so the rest of the body
		// can only arrive after the cancel is in place.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		release.countDown();
		ScreenDriver.await(() -> service.getStatus(uri) == CacheItem.CacheState.CANCELLED);
		// The partial file is removed and no DOWNLOADED is sent.
		assertFalse(new File(service.getFilePath(uri)).exists());
		assertTrue(sent("DOWNLOADED").isEmpty());
	}

	@Test
	public void aDownloadThatFailsOrIsNotAudioIsAnError() throws Exception {
		// missing.mp3 gets a 404 and page.mp3 an HTML content type, and each must end in ERROR.
		for (String name : new String[] {"missing.mp3", "page.mp3"}) {
			String uri = url(name);
			service.download(uri, false, false);
			runStarted(FileDownloader.class);
			ScreenDriver.await(() -> service.getStatus(uri) == CacheItem.CacheState.ERROR);
			// The latest ERROR belongs to this URI, since earlier ones come from the loop's
			// previous pass.
			Intent error = sent("ERROR").get(sent("ERROR").size() - 1);
			assertEquals(uri, error.getStringExtra(P + ".extra.FILE"));
			assertNotNull(error.getStringExtra(P + ".extra.ERROR_MESSAGE"));
			assertFalse(new File(service.getFilePath(uri)).exists());
		}
		assertTrue(sent("DOWNLOADED").isEmpty());
	}

	@Test
	public void deletesACachedFileAndReportsOneItCannotDelete() throws Exception {
		File file = new File(service.getCachePath(), "a");
		assertTrue(file.createNewFile());
		// A directory with a child, which File.delete cannot remove while it is not empty.
		File full = new File(service.getCachePath(), "b");
		assertTrue(new File(full, "c").mkdirs());
		cache("http://x/a.mp3", file.getPath());
		cache("http://x/b.mp3", full.getPath());

		start("DELETE", "FROM_URI", "http://x/a.mp3");
		ScreenDriver.await(() -> sent("DELETED").size() == 1);
		assertFalse(file.exists());
		assertFalse(service.isCached("http://x/a.mp3"));
		// Deleting drops the cached flag and resets the status to READY.
		assertEquals(CacheItem.CacheState.READY, service.getStatus("http://x/a.mp3"));

		start("DELETE", "FROM_URI", "http://x/b.mp3");
		ScreenDriver.await(() -> sent("ERROR").size() == 1);
		// The message is the unable_to_delete_file string filled with the path, and the entry
		// stays cached.
		assertEquals(app.getString(R.string.unable_to_delete_file, full.getPath()), sent("ERROR").get(0).getStringExtra(P + ".extra.ERROR_MESSAGE"));
		assertTrue(service.isCached("http://x/b.mp3"));

		// the service is destroyed before the delete's result arrives: the deletion is still reported
		List<Runnable> held = new ArrayList<>();
		// AsyncTask work is kept in a list, so the delete runs only after the service has been
		// destroyed.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		assertTrue(file.createNewFile());
		cache("http://x/a.mp3", file.getPath());
		start("DELETE", "FROM_URI", "http://x/a.mp3");
		controller.destroy();
		// Running the held work after destroy must still send DELETED, the second one overall, and
		// remove the file.
		held.forEach(Runnable::run);
		ScreenDriver.await(() -> sent("DELETED").size() == 2);
		assertFalse(file.exists());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aBoundClientHearsEachStatusChange() {
		List<String> heard = new ArrayList<>();
		// The binder from onBind reaches the service through serviceRef.
		AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).serviceRef.get();
		bound.setListener((f, s) -> heard.add(f + " " + s));
		bound.setStatus("u", CacheItem.CacheState.READY);
		// setStatus calls the listener once before it returns and also broadcasts STATUS_CHANGE
		// with the same file and status.
		assertEquals(Arrays.asList("u READY"), heard);
		assertEquals("READY", sent("STATUS_CHANGE").get(0).getStringExtra(P + ".extra.STATUS"));
		assertEquals("u", sent("STATUS_CHANGE").get(0).getStringExtra(P + ".extra.FILE"));
	}
}
