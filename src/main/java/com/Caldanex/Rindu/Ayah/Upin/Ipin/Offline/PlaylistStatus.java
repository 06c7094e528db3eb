/*
 * Names every stage of reading, expanding and writing a playlist, including failure and
 * cancellation outcomes.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

/**
 * Where a playlist manager stands with its playlist file.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
	ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
