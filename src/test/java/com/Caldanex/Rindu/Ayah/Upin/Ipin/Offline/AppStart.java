/*
 * A Robolectric test that starts the launcher activity the way the system does: it resolves the
 * MAIN/LAUNCHER intent against the manifest instead of naming a class. launch is shared with the
 * other tests. start prints the activity title and each list row, then draws the decor view into a
 * bitmap using native graphics and saves it as a PNG.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): launches the app as Android does, prints what the launcher
 * lists and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	/** The activity that the manifest's MAIN/LAUNCHER intent opens, started with that intent. */
	static Activity launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The first match is used; if no activity answers the launcher intent, get(0) throws.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		// An explicit component makes the intent start exactly the resolved activity.
		main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		// setup drives create, start, postCreate, resume and visible, so the views are laid out
		// before the activity is returned.
		return Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), main)
				.setup().get();
	}

	@Test
	public void start() throws Exception {
		Activity launcher = launch();
		System.out.println(launcher.getTitle());
		ListView list = (ListView) launcher.findViewById(R.id.launcher_list);
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println("  " + list.getItemAtPosition(i));
		}
		View root = launcher.getWindow().getDecorView();
		// The bitmap size comes from the laid-out decor view, which is why launch must have run
		// setup first.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target directory must already exist; try-with-resources closes the stream after the
		// PNG is written.
		try (OutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote target/screen.png");
	}
}
