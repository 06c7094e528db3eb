package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Market215326Test {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Installs an app that views addresses of the scheme. */
	private void install(String scheme) throws Exception {
		// The package and class names are made up; only the intent filter added below decides what
		// resolves.
		ComponentName viewer = new ComponentName("viewer." + scheme, "Viewer");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
	}

	/** Runs Market215326 with the sublink resource reading link, and gives the address it opened. */
	private String run(final String link) {
		final Resources res = app.getResources();
		// getApplicationContext returns the wrapper itself, so code that reads resources through
		// the application context still sees the overridden getResources.
		new Market215326().runIntent(new ContextWrapper(app) {
			@Override
			public Context getApplicationContext() {
				return this;
			}

			@Override
			public Resources getResources() {
				// Built on the real assets, display metrics and configuration, so every string but
				// the sublink resolves as usual.
				return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
					@Override
					public String getString(int id) {
						return id == R.string.Market215326_sublink ? link : super.getString(id);
					}
				};
			}
		});
		// Null here means Market215326 started nothing, as in the Amazon search case.
		Intent started = shadowOf(app).getNextStartedActivity();
		return started == null ? null : started.getDataString();
	}

	@Test
	public void storeEntryOpensTheStoreOrElseTheWebAddress() throws Exception {
		Activity launcher = AppStart.launch();
		ListView list = (ListView) launcher.findViewById(R.id.launcher_list);
		// The store entry comes right after the screens in the launcher list, at position
		// SCREENS.length.
		int store = MainActivity.SCREENS.length;
		// With this set, startActivity throws ActivityNotFoundException when nothing resolves, so
		// the installed schemes decide which address can open.
		shadowOf(app).checkActivities(true);
		install("http");
		list.performItemClick(null, store, store);
		String id = "details?id=" + app.getPackageName();
		// Only http resolves so far, so the store falls back to the web address:
		// play.google.com/store/apps/ followed by details?id= and the package.
		assertEquals("http://play.google.com/store/apps/" + id, shadowOf(app).getNextStartedActivity().getDataString());
		install("market");
		list.performItemClick(null, store, store);
		assertEquals("market://" + id, shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void webAddressFollowsTheKindOfLink() throws Exception {
		shadowOf(app).checkActivities(true);
		install("http");
		install("https");
		// developer?id= goes under store/apps/ over http, dev?id= over https, and search?q= goes
		// under store/ without apps/.
		assertEquals("http://play.google.com/store/apps/developer?id=Caldanex", run("developer?id=Caldanex"));
		assertEquals("https://play.google.com/store/apps/dev?id=123", run("dev?id=123"));
		assertEquals("http://play.google.com/store/search?q=Upin", run("search?q=Upin"));
	}

	@Test
	public void amazonAndAlternateStoresTakeTheirOwnAddress() {
		// No checkActivities here, so any start would be recorded; a null for the search link
		// means Amazon has no address for it and only the toast appears.
		ShadowBuild.setManufacturer("Amazon");
		assertEquals("amzn://apps/com.example.app", run("details?id=com.example.app"));
		assertNull(run("search?q=Upin"));
		assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

		ShadowBuild.setManufacturer("Google");
		app.getPackageManager().setInstallerPackageName(app.getPackageName(), "org.fdroid.fdroid");
		assertEquals("market://details?id=com.example.app", run("details?id=com.example.app&hl=en"));
	}
}
