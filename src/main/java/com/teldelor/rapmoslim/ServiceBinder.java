/*
 * Wraps a Service in a Binder for clients in the same process. getService returns it typed as
 * Service, so a client that needs the service's own methods must cast.
 */
package com.teldelor.rapmoslim;

import android.app.Service;
import android.os.Binder;

/**
 * What AudioService and AudioCacheService return from onBind: the bound (same process) client
 * gets the service itself from it.
 */
class ServiceBinder extends Binder {

    private final Service service;

    ServiceBinder(Service service) {
        this.service = service;
    }

    Service getService() {
        return service;
    }
}
