/*
 * Reconciles each playlist item with its audio cache service entry on an AsyncTask background
 * thread. Cached flags that have no file behind them are cleared, QUEUED items are sent for
 * download when CacheSettings.isDownloadEnabled() is true, and playback states follow the player
 * service's current item. The caller assigns player and then executes the task. doInBackground
 * reports whether any flag or status was written, and onPostExecute then redraws the list on the
 * UI thread.
 */
package com.teldelor.rapmoslim;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Brings the cache states of the playlist items in line with the current playback.
final class CacheRefreshTask
        extends AsyncTask {
    /**
     * Must be assigned before execute(), because doInBackground dereferences it straight away.
     */
    Audio72901 player;

    @Override
    protected final Object doInBackground(Object[] params) {
        // Set true by each flag or status write, while enqueueDownload calls on their own leave it
        // false.
        boolean changed;
        // Without a playlist or a cache service there is nothing to reconcile, and the result is
        // false.
        if ((player.playlist != null) && (player.audioCacheService != null)) {
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoCache = CacheSettings.isDownloadEnabled();
            if (player.audioService != null) {
                // When the shown playlist is not the service's, no item counts as current, because
                // both status updates below also require isServicePlaylist.
                boolean isServicePlaylist = player.playlist.matches(player.audioService.getPlaylist());
                AudioItem currentItem = isServicePlaylist ? player.audioService.getCurrentItem() : AudioItem.empty();
                int count = player.playlist.size();
                changed = false;
                // The loop stops between items once the task is cancelled, and writes already made
                // stay in place.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = player.playlist.getItem(i);
                    if (item != null) {
                        String key = item.getUri();
                        boolean isCurrent = AudioItem.isSame(item, currentItem);
                        if (player.audioCacheService.hasItem(key)) {
                            CacheItem cacheItem = player.audioCacheService.getItem(key);
                            // An item flagged cached loses the flag unless caching is on and its file
                            // is on disk.
                            if (cacheItem.isCached() && !(cacheEnabled && player.isCached(key))) {
                                player.audioCacheService.setItemCached(key, false);
                                changed = true;
                            }
                            CacheState state = cacheItem.getState();
                            // Enqueuing does not set changed, and local or non-cacheable items are
                            // never enqueued even when QUEUED.
                            if (autoCache && state == CacheState.QUEUED) {
                                if (item.isCacheable() && !item.getTrackType().isLocal()) {
                                    player.audioCacheService.enqueueDownload(item.getUri(), false, false);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                    && (!isServicePlaylist || !isCurrent)) {
                                // For example, the track that was playing before the service moved
                                // to another item is still PLAYING here and is reset to STOPPED.
                                player.audioCacheService.setItemStatus(key, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // This runs even when the cache service has no entry for the key. Each
                        // write sets changed even if the state was already the same, so every run
                        // during play or pause redraws the list. When the service is neither
                        // playing nor paused, the status is kept.
                        if (isServicePlaylist && isCurrent) {
                            if (player.audioService.isPlaying()) {
                                if (player.audioService.isStreaming()) {
                                    player.audioCacheService.setItemStatus(key, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    player.audioCacheService.setItemStatus(key, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (player.audioService.isPaused()) {
                                player.audioCacheService.setItemStatus(key, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without a player service only stale cached flags are cleared. Playback states are
                // left alone.
                int count = player.playlist.size();
                changed = false;
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = player.playlist.getItem(i);
                    if (item != null) {
                        String key = item.getUri();
                        if (player.audioCacheService.hasItem(key) && player.audioCacheService.getItem(key).isCached()
                                && !(cacheEnabled && player.isCached(key))) {
                            player.audioCacheService.setItemCached(key, false);
                            changed = true;
                        }
                    }
                }
            }
        } else {
            changed = false;
        }
        return Boolean.valueOf(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        // The adapter is touched only here on the UI thread, and a null adapter just skips the
        // redraw.
        if (!isCancelled() && changed) {
            BaseAdapter listAdapter = (BaseAdapter) player.getListAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }
}
