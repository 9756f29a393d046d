/*
 * Lets a client bound in the same process reach the service object directly through getService.
 */
package com.garsario.hariharan.audiosongs;

import android.os.Binder;

/**
 * Hands a bound client the service itself.
 */
class ServiceBinder<T> extends Binder {
    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
