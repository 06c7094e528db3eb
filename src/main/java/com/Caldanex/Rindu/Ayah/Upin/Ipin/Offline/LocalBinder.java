/*
 * Adds nothing to ServiceBinder; the generic type is the service class that the binder hands back.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

/**
 * The binder that AudioCacheService hands out; clients read it as a ServiceBinder.
 */
public class LocalBinder<T> extends ServiceBinder<T> {
	public LocalBinder(T service) {
		super(service);
	}
}
