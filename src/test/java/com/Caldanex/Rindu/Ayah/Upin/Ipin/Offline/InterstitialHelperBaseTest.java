/*
 * Robolectric tests of when an interstitial helper runs the caller's action. With AdManager's own
 * helper, show returns false and runs the action at once. With a helper whose ad always shows, the
 * InterstitialState alone picks the moment: during show, or on the first activity pause or stop.
 * The last test sends a paused-state broadcast and checks that the helper records the playing item
 * only while awaitingItem is set.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {
	/**
	 * Counts how often action has run; JUnit builds a new instance for each test, so every test
	 * starts at 0.
	 */
	private int runs;
	private final Runnable action = () -> runs++;

	/** An interstitial whose ad is shown, so the state decides when the action runs. */
	private static InterstitialHelperBase shown(int state) {
		// Every hook reports the ad as showable, loaded and shown, and load does nothing, so
		// getState is the only thing that varies between helpers.
		return new InterstitialHelperBase() {
			@Override
			protected int getState() {
				return state;
			}

			@Override
			protected boolean canShow(Activity activity) {
				return true;
			}

			@Override
			protected boolean isLoaded() {
				return true;
			}

			@Override
			protected boolean tryShow(Activity activity) {
				return true;
			}

			@Override
			protected void load() {
			}
		};
	}

	@Test
	public void withNoAdTheActionRunsAtOnce() {
		// show answers false, and the action has already run once by the time it returns.
		assertFalse(AdManager.interstitial.show(null, action));
		assertEquals(1, runs);
	}

	@Test
	public void theStateDecidesWhenTheActionRunsAroundAShownAd() {
		// BEFORE_SHOW and AFTER_SHOW both run the action inside the show call with no lifecycle
		// callback, so the count goes 0 to 1 to 2.
		shown(InterstitialState.BEFORE_SHOW).show(null, action);
		assertEquals(1, runs);
		shown(InterstitialState.AFTER_SHOW).show(null, action);
		assertEquals(2, runs);

		InterstitialHelperBase onPause = shown(InterstitialState.ON_PAUSE);
		onPause.show(null, action);
		// ON_PAUSE ignores a stop: the count stays at 2 until onActivityPaused brings it to 3.
		onPause.onActivityStopped();
		assertEquals("not on stop", 2, runs);
		onPause.onActivityPaused();
		assertEquals(3, runs);

		InterstitialHelperBase onPauseOrStop = shown(InterstitialState.ON_PAUSE_OR_STOP);
		onPauseOrStop.show(null, action);
		// ON_PAUSE_OR_STOP runs the action on the stop, and the later pause must not run it again,
		// so the count is 4, not 5.
		onPauseOrStop.onActivityStopped();
		onPauseOrStop.onActivityPaused();
		assertEquals("once", 4, runs);
	}

	@Test
	public void theFirstPauseAfterAwaitingRecordsThePlayingItem() {
		// Robolectric keeps static fields from test to test: the receiver that the app's start
		// registered may belong to an earlier test's application
		InterstitialHelperBase.unregisterStateReceiver(RuntimeEnvironment.getApplication());
		AdManager.init();
		AudioItem item = new AudioItem("Song", "", "song.ogg", AudioItem.Type.ASSET);
		// Set by hand so the next pause broadcast is the one that gets recorded.
		InterstitialHelperBase.awaitingItem = true;
		// Rebuilds AudioService's state-changed broadcast, with the state "Paused" and the playing
		// item as extras.
		Intent paused = new Intent(AudioService.PREFIX + "broadcast.STATE_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(AudioService.PREFIX + "extra.STATE", "Paused").putExtra(AudioService.PREFIX + "extra.CURRENT_ITEM", item);
		RuntimeEnvironment.getApplication().sendBroadcast(paused);
		// Delivery is queued on the main looper, so it must idle before currentItem can be read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(InterstitialHelperBase.currentItem.isSameAs(item));
		assertFalse(InterstitialHelperBase.awaitingItem);

		AudioItem first = InterstitialHelperBase.currentItem;
		// A second pause with another item arrives after awaitingItem has been cleared, so
		// currentItem must still be the same object.
		RuntimeEnvironment.getApplication().sendBroadcast(paused.putExtra(AudioService.PREFIX + "extra.CURRENT_ITEM",
				new AudioItem("Other", "", "other.ogg", AudioItem.Type.ASSET)));
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(first, InterstitialHelperBase.currentItem);
	}
}
