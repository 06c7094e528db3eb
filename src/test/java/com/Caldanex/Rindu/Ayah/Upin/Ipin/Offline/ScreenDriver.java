package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Test helper: starts a screen from the launcher as the app does, and runs the services that the
 * screen starts (Robolectric records a started service but doesn't run it).
 */
class ScreenDriver {
	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audioService;

	ScreenDriver() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		audioService = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audioService.onBind(null));
	}

	/** Chooses the screen on the launcher and starts the activity that the launcher asks for. */
	<T extends Activity> ActivityController<T> start(Class<T> screen) throws Exception {
		Activity launcher = AppStart.launch();
		int entry = Arrays.asList(MainActivity.SCREENS).indexOf(screen);
		((ListView) launcher.findViewById(R.id.launcher_list)).performItemClick(null, entry, entry);
		ActivityController<T> controller = Robolectric.buildActivity(screen, shadowOf(launcher).getNextStartedActivity()).setup();
		run();
		return controller;
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	static RecyclerView list(Activity screen) {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	static int trackCount(Activity screen) {
		return list(screen).getAdapter().getItemCount();
	}

	void click(Activity screen, int id) throws Exception {
		screen.findViewById(id).performClick();
		run();
	}

	void tapRow(Activity screen, int row) throws Exception {
		list(screen).findViewHolderForAdapterPosition(row).itemView.performClick();
		run();
	}

	/** Chooses an entry of a track's context menu: the group is the action, the item id the track. */
	void choose(Activity screen, int group, int track) throws Exception {
		RoboMenuItem item = new RoboMenuItem(track);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		run();
	}

	/** Runs the main thread's work and every started service until nothing is left. */
	void run() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (type == AudioService.class) {
				audioService.onStartCommand(intent, 0, 1);
			} else {
				Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
				if (service instanceof IntentService) {
					// its work, on this thread rather than on the service's own
					Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
					handle.setAccessible(true);
					handle.invoke(service, intent);
				} else {
					service.onStartCommand(intent, 0, 1);
				}
			}
		}
	}
}
