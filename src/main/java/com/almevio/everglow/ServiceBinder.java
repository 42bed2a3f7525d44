package com.almevio.everglow;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a local service returns from onBind: a weak reference to the service itself, so a bound
 * screen calls it directly and a binder kept too long does not keep the service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
