/*
 * Returns the same service instance it was built with, so a bound client calls that object
 * directly.
 */
package com.sytetor.takatiku;

import android.os.Binder;

/**
 * The Binder that hands a bound client the service.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder( T service ) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
