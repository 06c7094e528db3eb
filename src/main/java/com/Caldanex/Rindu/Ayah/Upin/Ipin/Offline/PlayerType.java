/*
 * Has a single constant, so no other value can be chosen.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

/**
 * How tracks are played: streamed from their source.
 */
enum PlayerType {
	STREAM
}
