/*
 * Binder giving clients the service through a weak reference, whose get() may return null once the
 * service is collected.
 */
package com.brilemex.asmaeelmnawermp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients; it holds the service itself.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
