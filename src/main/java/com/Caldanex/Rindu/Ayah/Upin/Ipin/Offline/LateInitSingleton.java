/*
 * The nested holder delays construction until INSTANCE is first read, and it happens exactly once.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

/**
 * Created on first use, after analytics and ads are set up.
 */
final class LateInitSingleton {
	static final class Holder {
		static final LateInitSingleton INSTANCE = new LateInitSingleton();
	}
}
