/*
 * A generic Binder for same-process binding: onBind returns it, and the client calls getService to
 * reach the service object directly.
 */
package com.elrizo.SidhuMoosewalaSongs;

import android.os.Binder;

/**
 * The binder a local service returns from onBind: it hands the client the service itself.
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
