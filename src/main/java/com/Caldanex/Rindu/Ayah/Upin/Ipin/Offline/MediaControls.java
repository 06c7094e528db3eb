/*
 * Wraps the player it was built with; seekTo itself ignores seekable, so callers check
 * isActionSupported first.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.media.MediaPlayer;

/**
 * The controls that the playing track allows: a live stream can't be sought.
 */
class MediaControls {
	enum MediaAction { SEEK_TO }

	private final MediaPlayer player;
	private final boolean seekable;

	MediaControls(MediaPlayer player, boolean seekable) {
		this.player = player;
		this.seekable = seekable;
	}

	boolean isActionSupported(MediaAction action) {
		return action == MediaAction.SEEK_TO && seekable;
	}

	void seekTo(int milliseconds) {
		player.seekTo(milliseconds);
	}
}
