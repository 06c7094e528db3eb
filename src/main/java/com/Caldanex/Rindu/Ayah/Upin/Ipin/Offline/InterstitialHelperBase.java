/*
 * Base class for interstitial ad helpers that holds back a caller's action until the ad no longer
 * blocks it, based on the state the subclass reports. show stores the action and then runs it
 * before the ad, after it, or instead of it. onActivityPaused and onActivityStopped run it when
 * the state ties it to those lifecycle events, and each run clears it so later calls find nothing
 * to run. A static broadcast receiver, registered once, records the current audio item when a
 * paused state arrives while awaitingItem is set.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

abstract public class InterstitialHelperBase {
	// Local constants ////////////////////////////////////////////////////////////////////////////

	// Local class members ////////////////////////////////////////////////////////////////////////
	static Context appContext;
	static boolean initialized;
	// Set by the AudioServiceReceiver when playback is paused while awaiting an item.
	static AudioItem currentItem;
	/**
	 * A one-shot request: the receiver clears it once the first paused broadcast has filled
	 * currentItem.
	 */
	static boolean awaitingItem;
	/**
	 * Static, so one receiver serves all helpers; null means none is registered.
	 */
	private static AudioServiceReceiver stateReceiver;

	// Action to run once the interstitial no longer blocks it.
	private Runnable pendingAction;

	boolean active = true;

	// Local methods //////////////////////////////////////////////////////////////////////////////
	static void registerStateReceiver(Context context) {
		// Register broadcast listener for audio player state.
		if (stateReceiver == null) {
		    // The filter requires this action and the default category; onReceive still checks the
		    // action again.
		    IntentFilter filter = new IntentFilter("com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.STATE_CHANGED");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);

		    stateReceiver = new AudioServiceReceiver();
		    context.registerReceiver(stateReceiver, filter);
		}
	}

	static void unregisterStateReceiver(Context context) {
		// Unregister broadcast listener.
		if (stateReceiver != null) {
			 // unregisterReceiver throws IllegalArgumentException for a receiver that is not
			 // registered; the reference is cleared either way so a later register call creates a
			 // fresh one.
			 try {
				 context.unregisterReceiver(stateReceiver);
			 } catch (IllegalArgumentException e) {
				 e.printStackTrace();
			 }
		    stateReceiver = null;
		}
	 }

	 /**
	  * Clears the action after running it, so repeated calls from show and the lifecycle hooks
	  * find nothing left to run.
	  */
	 private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	protected abstract int getState();
	protected abstract boolean canShow(Activity activity);
	public final boolean show(Activity activity, Runnable action) {
		boolean beingShown = false;
		pendingAction = action;
		// With BEFORE_SHOW the action runs before the ad is tried; the later call finds it
		// cleared, but AdManager is still notified a second time.
		if (getState() == InterstitialState.BEFORE_SHOW) {
			runPendingAction();
			AdManager.onInterstitialFinished();
		}
		beingShown = tryShow(activity);
		// If the ad did not show, or the state is AFTER_SHOW, the action runs now; otherwise it
		// waits for onActivityPaused or onActivityStopped.
		if ((!beingShown) || (getState() == InterstitialState.AFTER_SHOW)) {
			runPendingAction();
			AdManager.onInterstitialFinished();
		}
		return beingShown;
	}

	protected abstract boolean isLoaded();

	protected void onHidden() {
	}

	protected abstract boolean tryShow(Activity activity);

	protected final void onActivityPaused() {
		// With ON_PAUSE_OR_STOP the action runs on whichever of pause or stop comes first, because
		// that run clears it.
		if ((getState() == InterstitialState.ON_PAUSE) ||
			 (getState() == InterstitialState.ON_PAUSE_OR_STOP)) {
			runPendingAction();
		}
		AdManager.onInterstitialFinished();
	}

	protected final void onActivityStopped() {
		if (getState() == InterstitialState.ON_PAUSE_OR_STOP) {
			runPendingAction();
		}
		AdManager.onInterstitialFinished();
	}

	protected abstract void load();

	// Inner classes //////////////////////////////////////////////////////////////////////////////
	public static class AudioServiceReceiver extends BroadcastReceiver {
		// Methods ///////////////////////////////////////////////////////////////////////////////
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			// Receive broadcast telling us that some event has occurred on the audio service.
			String action = intent.getAction();
	        if (!"com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.broadcast.STATE_CHANGED".equals(action)) {
	        	return;
	        }

	        // Process the broadcast.
	        String stateText = intent.getStringExtra(
	        			"com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.STATE");
	        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
	        switch(state) {
	        case Paused:
	        	// Only the first paused broadcast after awaitingItem is set stores an item; all
	        	// other states are ignored.
	        	if (awaitingItem) {
	        		currentItem = intent.getParcelableExtra(
	        				"com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.extra.CURRENT_ITEM");
	        		awaitingItem = false;
	        	}
	        	break;
	        default:
	        	break;
	        }
		} // end onReceive()
	} // end BroadcastReceiver subclass
}
