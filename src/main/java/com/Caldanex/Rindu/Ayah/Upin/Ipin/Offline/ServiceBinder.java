/*
 * Wraps a service in a binder for local clients; once the service has been garbage collected,
 * serviceRef.get() returns null.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The service is held weakly, so a binder that a client
 * keeps does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
