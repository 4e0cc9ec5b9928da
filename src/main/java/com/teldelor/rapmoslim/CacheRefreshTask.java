package com.teldelor.rapmoslim;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Brings the cache states of the playlist items in line with the current playback.
final class CacheRefreshTask
        extends AsyncTask {
    /**
     * Must be set before execute, because doInBackground dereferences it without a check.
     */
    Audio72901 player;

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changed;
        // Without a playlist or a cache service nothing is touched and the result is false.
        if ((player.playlist != null) && (player.audioCacheService != null)) {
            // Settings are read once per run so every item in the loop is judged the same way.
            boolean keepInUse = CacheSettings.isKeepInUse();
            boolean autoCache = CacheSettings.isAutoCache();
            if (player.audioService != null) {
                // An item counts as current only when this playlist is the one the service plays.
                boolean isServicePlaylist = player.playlist.matches(player.audioService.getPlaylist());
                AudioItem currentItem = isServicePlaylist ? player.audioService.getCurrentItem() : AudioItem.empty();
                int count = player.playlist.size();
                changed = false;
                // Cancellation is checked before every item, so a cancel stops the loop between
                // items.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = player.playlist.get(i);
                    if (item != null) {
                        String key = item.getKey();
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (player.audioCacheService.contains(key)) {
                            CacheItem cacheItem = player.audioCacheService.get(key);
                            // Items still in the playlist lose their pending removal, except
                            // in-use entries while keep-in-use is set.
                            if (cacheItem.isPendingRemoval() && !(keepInUse && Audio72901.isCacheInUse(player, key))) {
                                player.audioCacheService.setPendingRemoval(key, false);
                                changed = true;
                            }
                            CacheState state = cacheItem.getState();
                            // With auto-cache on, queued items start caching only if they are
                            // downloadable and not local.
                            if (autoCache && state == CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.getMedia().isLocal()) {
                                    player.audioCacheService.startCaching(item.getKey(), false, false);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                    && (!isServicePlaylist || !isCurrent)) {
                                // A playing or streaming mark stays only on the service's current
                                // item. Any other item goes back to STOPPED.
                                player.audioCacheService.setState(key, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's state follows the service: streaming, playing or
                        // paused. If the service is none of these, the state is left as set above.
                        if (isServicePlaylist && isCurrent) {
                            if (player.audioService.isPlaying()) {
                                if (player.audioService.isStreaming()) {
                                    player.audioCacheService.setState(key, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    player.audioCacheService.setState(key, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (player.audioService.isPaused()) {
                                player.audioCacheService.setState(key, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without a player service only pending removals are cleared. Playback states are
                // left alone.
                int count = player.playlist.size();
                changed = false;
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = player.playlist.get(i);
                    if (item != null) {
                        String key = item.getKey();
                        if (player.audioCacheService.contains(key) && player.audioCacheService.get(key).isPendingRemoval()
                                && !(keepInUse && Audio72901.isCacheInUse(player, key))) {
                            player.audioCacheService.setPendingRemoval(key, false);
                            changed = true;
                        }
                    }
                }
            }
        } else {
            if (player.playlist != null) {
                AudioCacheService service = player.audioCacheService;
            }
            changed = false;
        }
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        // A cancelled run, or one with no changes, leaves the list as it is.
        if (!isCancelled() && changed) {
            BaseAdapter listAdapter = (BaseAdapter) player.getListAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }
}
