package com.E.L.I.lab.dev3939.andapps073;

import java.lang.ref.WeakReference;

/** Binder that hands a bound client the service it came from. */
public class ServiceBinder<T> extends android.os.Binder {
    /**
     * Weak: the binder never keeps the service alive; get() may return null.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
