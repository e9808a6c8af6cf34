package com.velvevia.lagupapinka.fulloffline;

import android.app.Service;
import android.os.Binder;

/**
 * Hands a bound client the service itself (clients run in the same process).
 */
public class ServiceBinder<T extends Service> extends Binder {
    /**
     * A strong reference to the service for as long as the binder is referenced.
     */
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
