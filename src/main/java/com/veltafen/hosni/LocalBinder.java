/*
 * A client that binds receives this binder and calls serviceReference.get(), which returns null
 * once the service object has been garbage-collected.
 */
package com.veltafen.hosni;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client the service in this process. The reference is weak, so a
 * client that keeps the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
