/*
 * The rows are the SCREENS titles followed by one store row, so a row's position indexes SCREENS
 * directly and the row after them opens Market215326.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the app's screens, each under its title, and the store link last.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
	/** The screens, in the order listed. */
	static final Class<?>[] SCREENS = {Html73638.class, Audio260179.class, Audio260180.class, Audio260181.class,
			Audio260182.class, Audio260183.class, Audio260184.class, Audio260185.class, Audio263635.class, Audio263637.class};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.app_name);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Dashboard";
	}

	@Override
	protected void setContentView() {
		List<String> titles = new ArrayList<String>();
		for (Class<?> screen : SCREENS) {
			// Titles are found by resource name: each screen class needs a string named after its
			// simple name plus _activity_title, or getString fails.
			titles.add(getString(getResources().getIdentifier(screen.getSimpleName() + "_activity_title",
					"string", getPackageName())));
		}
		titles.add(getString(R.string.Market215326_activity_title));
		ListView list = new ListView(this);
		list.setId(R.id.launcher_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		// The list is the whole content; no layout file is used.
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Any row past SCREENS can only be the store row, which is last.
		if (position < SCREENS.length) {
			startActivity(new Intent(this, SCREENS[position]));
		} else {
			new Market215326().runIntent(this);
		}
	}
}
