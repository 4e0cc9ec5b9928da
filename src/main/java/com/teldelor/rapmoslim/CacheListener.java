/*
 * A callback for cache status changes, keyed by source URI.
 */
package com.teldelor.rapmoslim;

/**
 * Told by AudioCacheMap each time an item's status is set.
 */
interface CacheListener {

    void onStatusChanged(String fromUri, CacheState status);
}
