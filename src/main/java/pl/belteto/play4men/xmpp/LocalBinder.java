/*
 * Wraps a service instance in a Binder, so that a client bound in the same process can call
 * getService and use the service object directly.
 */
package pl.belteto.play4men.xmpp;

import android.os.Binder;

/**
 * Binder of a local service: hands the running service itself to the bound client.
 */
public class LocalBinder<T> extends Binder {

	private final T service;

	public LocalBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
