/*
 * Checks that the application class and its static context holder are in place. It then checks
 * that the launcher list has one row per MainActivity screen plus a final market row, and that
 * tapping each screen row starts that screen's activity.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	@Test
	public void appStartsOnTheLauncherWhichStartsEachEntry() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
		// The static context holder must return the very application object Robolectric created.
		assertSame(RuntimeEnvironment.getApplication(), AndromoApplication.getAppContext());

		Activity launcher = AppStart.launch();
		ListView list = (ListView) launcher.findViewById(R.id.launcher_list);
		// One extra row follows the screens, e.g. three SCREENS give four rows.
		assertEquals(MainActivity.SCREENS.length + 1, list.getCount());
		for (int i = 0; i < MainActivity.SCREENS.length; i++) {
			// The tap passes a null view, so the item click handling must work from the position
			// alone.
			list.performItemClick(null, i, i);
			// getNextStartedActivity removes the intent from the queue, so each iteration checks
			// only the intent its own tap started.
			Intent started = shadowOf(launcher).getNextStartedActivity();
			assertEquals(MainActivity.SCREENS[i].getName(), started.getComponent().getClassName());
		}
		// The last row is the market entry, whose item is its title string.
		assertEquals(launcher.getString(R.string.Market215326_activity_title), list.getItemAtPosition(MainActivity.SCREENS.length));
	}
}
