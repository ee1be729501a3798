/*
 * Binder that carries a weak reference to a bound service, so a client in the same process can
 * reach the service object directly.
 */
package com.brameto.laguboomerangmp3offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service instance itself. The reference is weak, so a client that
 * still holds the binder after the service is destroyed does not keep the service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so a client must check it before
     * use.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
