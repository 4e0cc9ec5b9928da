/*
 * The states a cache item moves through, from queue to playback.
 */
package com.teldelor.rapmoslim;

/**
 * State of one cache item, broadcast by name() in AudioCacheService's STATUS_CHANGE.
 */
enum CacheState {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
}
