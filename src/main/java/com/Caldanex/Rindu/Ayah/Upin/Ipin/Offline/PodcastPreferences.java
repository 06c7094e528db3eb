/*
 * A static holder that cannot be instantiated; its player type lookup ignores the context and
 * always answers streaming.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.content.Context;

/**
 * The player settings of the audio screens.
 */
final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/** Tracks are streamed; there is no other player type. */
	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
