/*
 * Gives every screen one onCreate sequence: first the subclass's setContentView hook, then the
 * action bar. The bar shows an up arrow when isParentReachable says so, or is hidden when
 * isToolbarEnabled is false. Up navigation finds the parent among the class names a screen
 * returns, taking the first that loads as an Activity other than the screen itself, and restarts
 * that parent with clear-top flags. After creation, the screen hears the theme's primary colour
 * through onToolbarSwatchReady.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's content and action bar up through the hooks that
 * each screen overrides, and navigates up to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether a screen's parent screen can be reached: one of the class names that the
	 * screen gives is a screen of this app.
	 */
	public static class ParentChecker {
		public boolean isReachable(Activity activity, String style) {
			// The style argument is not read; reachability rests only on whether parentClass finds
			// a class.
			return parentClass((AndromoActivity) activity) != null;
		}
	}

	static Class<?> parentClass(AndromoActivity activity) {
		// Names are tried in array order and the first that passes wins; a name for this screen's
		// own class or for a non-Activity class is skipped.
		for (String name : activity.getParentClassNamesArray()) {
			try {
				Class<?> parent = Class.forName(name);
				if (Activity.class.isAssignableFrom(parent) && parent != activity.getClass()) {
					return parent;
				}
			} catch (ClassNotFoundException e) {
				// not a screen of this build
			}
		}
		// Null when no name passes, as with the default empty array.
		return null;
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/** Sets the screen's content view; called from onCreate. */
	protected abstract void setContentView();

	/**
	 * The action bar's colours are known: its background, and -1 for a foreground colour that
	 * the screen takes from the bar's theme.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				// The up arrow follows isParentReachable, which is false unless a screen overrides
				// it.
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after onCreate and onStart, so the screen's views exist when the colour arrives.
		onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
	}

	public void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showDefaultItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			Intent up = new Intent(this, parentClass(this));
			// CLEAR_TOP with SINGLE_TOP brings an existing parent instance forward instead of
			// stacking a new one; finish then drops this screen from the back stack.
			up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(up);
			finish();
			return true;
		}
		// Any other item, or home without a reachable parent, goes to the base handling.
		return super.onOptionsItemSelected(item);
	}
}
