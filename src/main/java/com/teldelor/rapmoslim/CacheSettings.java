/*
 * Fixed cache switches: both checks always return true.
 */
package com.teldelor.rapmoslim;

/**
 * The cache settings. The app offers no screen to change them, so they are fixed: caching is on
 * (AudioCacheService queues no download without it), and the cache sync tasks start the downloads
 * of items still QUEUED.
 */
final class CacheSettings {

    /**
     * Not instantiable; only the static checks are used.
     */
    private CacheSettings() {
    }

    static boolean isCacheEnabled() {
        return true;
    }

    static boolean isDownloadEnabled() {
        return true;
    }
}
