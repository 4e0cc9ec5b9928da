/*
 * Forwards each cache status change, with its source URI, to AudioCacheService for broadcasting;
 * it keeps no state of its own.
 */
package com.teldelor.rapmoslim;

/**
 * The listener AudioCacheService attaches to its cache map: each status change goes out as its
 * STATUS_CHANGE broadcast.
 */
final class ServiceCacheListener implements CacheListener {

    private final AudioCacheService service;

    ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String fromUri, CacheState status) {
        service.broadcastStatusChange(fromUri, status);
    }
}
