/*
 * Tests the Html73638 web page screen under Robolectric, opening it the way the launcher list
 * does. Its WebViewClient and WebChromeClient are called directly to check which URLs stay in the
 * WebView and which leave as ACTION_VIEW intents, and how the NAVIGATION_PAGE extra is kept inside
 * the bundled folder. It also checks the refresh spinner, the refused location prompt and the back
 * key.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.Arrays;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Html73638Test {
	/**
	 * Base of the bundled pages' URLs; both the default page and the navigation pages are loaded
	 * under it.
	 */
	private static final String ASSETS = "file:///android_asset/Html73638";

	/** The web page screen started with the launcher's intent, given the NAVIGATION_PAGE extra when page is set. */
	private static Html73638 open(String page) throws Exception {
		Activity launcher = AppStart.launch();
		// The screen's position in MainActivity.SCREENS is the row clicked, so the intent is the
		// one the launcher really builds.
		int i = Arrays.asList(MainActivity.SCREENS).indexOf(Html73638.class);
		((ListView) launcher.findViewById(R.id.launcher_list)).performItemClick(null, i, i);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		if (page != null) {
			// The extra is added to the launcher's intent before the screen is built from it.
			intent.putExtra("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.NAVIGATION_PAGE", page);
		}
		return Robolectric.buildActivity(Html73638.class, intent).setup().get();
	}

	@Test
	public void opensTheBundledPageAndFollowsItsLinks() throws Exception {
		Html73638 screen = open(null);
		ShadowWebView web = shadowOf(screen.webView);
		assertEquals(screen.getString(R.string.Html73638_webview_content), web.getLastLoadedUrl());
		// The \A delimiter makes next() return the whole asset as one string.
		String page = new Scanner(screen.getAssets().open("Html73638/index.html")).useDelimiter("\\A").next();
		assertTrue(page.contains("href=\"second.html\"") && page.contains("href=\"https://"));

		WebViewClient client = web.getWebViewClient();
		// A bundled page and a web address are both loaded in the WebView itself: the client
		// returns true and the URL becomes the last one loaded.
		for (String url : new String[] {ASSETS + "/second.html", "https://www.wikipedia.org/"}) {
			assertTrue(client.shouldOverrideUrlLoading(screen.webView, url));
			assertEquals(url, web.getLastLoadedUrl());
		}
		// Other schemes leave the app as an ACTION_VIEW intent that carries the URL unchanged.
		for (String url : new String[] {"mailto:a@example.com", "geo:0,0?q=Kuala+Lumpur",
				"market://details?id=com.example.app", "vnd.youtube:abc"}) {
			assertTrue(client.shouldOverrideUrlLoading(screen.webView, url));
			Intent started = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, started.getAction());
			assertEquals(url, started.getDataString());
		}
		// From here, starting an activity that nothing resolves fails, so tel: has nothing to open
		// and the dialer_not_available toast is shown instead.
		shadowOf(screen.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(screen.webView, "tel:123"));
		assertEquals(screen.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void navigationPageLoadsOnlyInsideTheFolder() throws Exception {
		// /x/../second.html resolves to /second.html, still inside the folder, and is loaded as
		// written.
		assertEquals(ASSETS + "/x/../second.html", shadowOf(open("/x/../second.html").webView).getLastLoadedUrl());
		// Both paths climb above the folder, so the screen falls back to its default content.
		for (String outside : new String[] {"/../other/page.html", "/../../page.html"}) {
			Html73638 screen = open(outside);
			assertEquals(screen.getString(R.string.Html73638_webview_content), shadowOf(screen.webView).getLastLoadedUrl());
		}
	}

	@Test
	public void refreshReloadsWithSpinnerBackWalksHistoryAndLocationIsRefused() throws Exception {
		Html73638 screen = open(null);
		// Idling lets the options menu be built before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowWebView web = shadowOf(screen.webView);
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		// While a page loads, the refresh item's action view is a spinner; it is removed when
		// loading finishes.
		web.getWebViewClient().onPageStarted(screen.webView, ASSETS + "/index.html", null);
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		web.getWebViewClient().onPageFinished(screen.webView, ASSETS + "/index.html");
		assertNull(refresh.getActionView());
		assertTrue(screen.onOptionsItemSelected(refresh));
		assertEquals(1, web.getReloadInvocations());

		// Starts as true, so the check fails unless the prompt answers with allow set to false.
		final boolean[] allowed = {true};
		web.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com", new GeolocationPermissions.Callback() {
			@Override
			public void invoke(String origin, boolean allow, boolean retain) {
				allowed[0] = allow;
			}
		});
		assertFalse(allowed[0]);

		// With history, back goes back once and the screen stays open; without history, a full
		// down-and-up back press finishes it.
		web.setCanGoBack(true);
		assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, web.getGoBackInvocations());
		assertFalse(screen.isFinishing());
		web.setCanGoBack(false);
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());
	}
}
