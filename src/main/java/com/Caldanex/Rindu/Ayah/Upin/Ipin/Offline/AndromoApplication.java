/*
 * Application class that installs MultiDex when the base context is attached. On creation it
 * stores the resources and application context in static fields, reads the EarlyInitSingleton
 * holder, configures the Flurry analytics agent with logging off, initialises AdManager and
 * finally reads the LateInitSingleton holder.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication {
	private static Context appContext;
	private static Resources resources;
	private RefWatcher refWatcher;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex has to be installed here, before onCreate, so that classes in secondary dex
		// files can be loaded by anything that runs later.
		MultiDex.install(this);
	}

	public static Context getAppContext() {
		return appContext;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		refWatcher = RefWatcher.DISABLED;
		resources = getResources();
		// getAppContext returns null until this assignment has run in onCreate.
		appContext = getApplicationContext();

		EarlyInitSingleton firstEarlyInit = EarlyInitSingleton.Holder.INSTANCE;
		EarlyInitSingleton secondEarlyInit = EarlyInitSingleton.Holder.INSTANCE;
		EarlyInitSingleton thirdEarlyInit = EarlyInitSingleton.Holder.INSTANCE;
		EarlyInitSingleton fourthEarlyInit = EarlyInitSingleton.Holder.INSTANCE;

		FlurryAgent.setVersionName("5.0.11");
		new FlurryAgent.Builder()
				.withLogEnabled(false)
				.withLogLevel(Log.VERBOSE)
				.withListener(new FlurrySetup$1())
				.build(this, "YOUR_FLURRY_API_KEY");

		AdManager.init();
		LateInitSingleton firstLateInit = LateInitSingleton.Holder.INSTANCE;
		LateInitSingleton secondLateInit = LateInitSingleton.Holder.INSTANCE;
	}
}
