/*
 * Two static fields hold the recorded limit; the class cannot be instantiated.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

/**
 * The largest bitmap size the hardware canvas takes, as MaxTextureSizeLinearLayout records it
 * (0 until then).
 */
final class TextureLimits {
	static int maxWidth;
	static int maxHeight;

	private TextureLimits() {
	}
}
