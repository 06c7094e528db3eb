package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

/**
 * Application subclass that sets up multidex, keeps static handles to the application context and
 * resources, and runs the startup steps in onCreate in a fixed order.
 */
public class AndromoApplication extends AirBopApplication {
	private static Context appContext;
	private static Resources resources;
	private a refWatcher;

	@Override
	protected void attachBaseContext(Context base) {
		// MultiDex.install must run here, before onCreate, so classes in secondary dex files can
		// be loaded by everything that follows.
		super.attachBaseContext(base);
		MultiDex.install(this);
	}

	/**
	 * Returns null until onCreate has run.
	 */
	public static Context getAppContext() {
		return appContext;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		refWatcher = a.a;
		resources = getResources();
		appContext = getApplicationContext();

		// Each read returns the same holder instance. The early singletons are touched before
		// analytics and ads are set up, and the late ones after.
		EarlyInitSingleton firstEarlyInit = EarlyInitSingleton.Holder.INSTANCE;
		EarlyInitSingleton secondEarlyInit = EarlyInitSingleton.Holder.INSTANCE;
		EarlyInitSingleton thirdEarlyInit = EarlyInitSingleton.Holder.INSTANCE;
		EarlyInitSingleton fourthEarlyInit = EarlyInitSingleton.Holder.INSTANCE;

		com.flurry.android.a.a("5.0.11");
		com.flurry.android.a.a_2 flurryBuilder = new com.flurry.android.a.a_2();
		flurryBuilder.b = false;
		flurryBuilder.c = 2;
		com.flurry.android.a.a_2.a = new FlurrySetup$1();
		com.flurry.android.a.a(com.flurry.android.a.a_2.a, flurryBuilder.b, flurryBuilder.c, flurryBuilder.d,
				flurryBuilder.e, flurryBuilder.f, flurryBuilder.g, flurryBuilder.h, this,
				"YOUR_FLURRY_API_KEY");

		AdManager.init();
		LateInitSingleton firstLateInit = LateInitSingleton.Holder.INSTANCE;
		LateInitSingleton secondLateInit = LateInitSingleton.Holder.INSTANCE;
	}
}
