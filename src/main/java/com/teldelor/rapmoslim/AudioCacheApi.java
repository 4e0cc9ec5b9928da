/*
 * Declares the per-URI cache operations, each keyed by the track URI string: setters that record a
 * track's size, status, path and cached flag, getters that read them back, and helpers for the
 * cache folder and file paths.
 */
package com.teldelor.rapmoslim;

/**
 * The per-URI cache bookkeeping that AudioCacheService offers its clients and hands on to its
 * AudioCacheMap. A URI is a track's key (AudioItem.getUri()).
 */
interface AudioCacheApi {

    CacheItem getItem(String fromUri);

    void setItemSize(String fromUri, int size);

    void setItemState(String fromUri, int size, CacheState status);

    void setItemStatus(String fromUri, CacheState status);

    void setItemPath(String fromUri, String path);

    void setItemCached(String fromUri, boolean cached);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    CacheState getStatus(String fromUri);

    String getPath(String fromUri);

    String getFileName(String fromUri);

    String getCacheFolder();

    String generatePath(String fromUri);

    void setListener(CacheListener listener);
}
