/*
 * Holds one cache record: path, size, state and whether the file is complete. A single shared
 * instance stands for unknown URIs.
 */
package com.teldelor.rapmoslim;

/**
 * What AudioCacheMap keeps for one URI: the path of its file in the cache, a size (the screens
 * keep the track's resume position there: their "reset position" menus write 0), its download
 * or playback state, and whether the file is complete on disk.
 */
final class CacheItem {

    /**
     * The answer for a URI the cache does not know; no map ever stores it.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * Starts empty and stays so on the shared EMPTY instance.
     */
    String path = "";
    int size;
    CacheState state = CacheState.NONE;
    boolean cached;

    /**
     * Always the same object, so writing to it would change the answer for every unknown URI.
     */
    static CacheItem empty() {
        return EMPTY;
    }

    boolean isCached() {
        return cached;
    }

    CacheState getState() {
        return state;
    }
}
