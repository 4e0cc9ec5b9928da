/*
 * Reconciles the cache service's per-URI records with the Audio72905 playlist off the UI thread,
 * then redraws the list if anything changed. doInBackground walks every playlist item. Cached
 * records that are no longer allowed are unmarked, queued ones are re-enqueued for download, and
 * PLAYING, STREAMING or PAUSED states are moved to match what the audio service does with its
 * current item. A dirty flag is returned as a Boolean, and onPostExecute acts on it.
 */
package com.teldelor.rapmoslim;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask extends AsyncTask {

    Audio72905 activity;

    @Override
    protected Object doInBackground(Object[] params) {
        // Turns true on any setItemCached or setItemStatus call; enqueueDownload alone leaves it
        // false.
        boolean dirty = false;

        // With no playlist or no cache service the task returns false, and onPostExecute does
        // nothing.
        if (activity.playlist != null && activity.cacheService != null) {
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean downloadEnabled = CacheSettings.isDownloadEnabled();

            if (activity.audioService != null) {
                // Find out if the service is playing the current playlist
                boolean samePlaylist = activity.playlist.matches(activity.audioService
                        .getPlaylist());
                // When the playlists differ, current is AudioItem.empty() instead of the service's
                // item, and samePlaylist being false already blocks the status-setting branch
                // below.
                AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem
                        .empty();

                int count = activity.playlist.size();
                // isCancelled is checked before each item, so a cancelled task stops between
                // items. count is read once, so items added during the walk are not visited.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null)
                        continue;

                    String file = item.getUri();
                    boolean isCurrent = AudioItem.isSame(item, current);

                    if (activity.cacheService.hasItem(file)) {
                        CacheItem cacheItem = activity.cacheService
                                .getItem(file);

                        // Check if cached item no longer cached
                        if (cacheItem.isCached()) {
                            // If caching is disabled or item is non-cacheable,
                            // set to not cached
                            boolean allowed = cacheEnabled && activity.isTrackCached(file);
                            // Example: with caching switched off in settings, allowed is false for
                            // every cached record, so each one is unmarked and dirty is set.
                            if (!allowed) {
                                activity.cacheService.setItemCached(file, false);
                                dirty = true;
                            }
                        }

                        // Check for queued item status changes
                        CacheState state = cacheItem.getState();
                        // Only cacheable, non-local items are re-enqueued; local tracks keep their
                        // QUEUED state untouched.
                        if (downloadEnabled && state == CacheState.QUEUED) {
                            if (item.isCacheable()) {
                                if (!item.getTrackType().isLocal())
                                    activity.cacheService.enqueueDownload(
                                            item.getUri(), false, false);
                            }
                        } else if (state == CacheState.PLAYING
                                || state == CacheState.STREAMING) {
                            // If item no longer playing or streaming from this
                            // playlist, have it stop
                            if (!samePlaylist || !isCurrent) {
                                activity.cacheService.setItemStatus(file,
                                        CacheState.STOPPED);
                                dirty = true;
                            }
                        }
                    }

                    // Runs even when the cache holds no record for the file. STREAMING wins over
                    // PLAYING, PAUSED applies only when not playing, and a stopped service leaves
                    // the status as it was.
                    if (samePlaylist && isCurrent) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setItemStatus(file,
                                        CacheState.STREAMING);
                                dirty = true;
                            } else {
                                activity.cacheService.setItemStatus(file,
                                        CacheState.PLAYING);
                                dirty = true;
                            }
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setItemStatus(file,
                                    CacheState.PAUSED);
                            dirty = true;
                        }
                    }
                }
            } else {
                // Nothing playing, check for non-cacheable items
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null)
                        continue;

                    String file = item.getUri();

                    if (activity.cacheService.hasItem(file)) {
                        CacheItem cacheItem = activity.cacheService
                                .getItem(file);

                        // Check if cached item no longer cached
                        if (cacheItem.isCached()) {
                            // If caching is disabled or item is non-cacheable,
                            // set to not cached
                            boolean allowed = cacheEnabled && activity.isTrackCached(file);
                            if (!allowed) {
                                activity.cacheService.setItemCached(file, false);
                                dirty = true;
                            }
                        }
                    }
                }
            }
        }

        return Boolean.valueOf(dirty);
    }

    @Override
    protected void onPostExecute(Object result) {
        boolean dirty = ((Boolean) result).booleanValue();

        // A cancelled task never redraws, even if it changed records before it was cancelled.
        if (!isCancelled() && dirty) {
            // Trigger playlist redraw
            BaseAdapter adapter = (BaseAdapter) activity
                    .getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onCancelled() {
    }

}
