/*
 * Runs in the background to bring the cache service's records for an Audio72904 playlist in line
 * with settings and with the audio service's playback, then redraws that activity's list when a
 * record changed. For each item that has a record, a cached flag no longer allowed is cleared, a
 * QUEUED record is re-enqueued, and a PLAYING or STREAMING record that is not the service's
 * current item becomes STOPPED. The current item's status then follows the service. The activity
 * field must be assigned before execute().
 */
package com.teldelor.rapmoslim;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class PlaylistCacheSyncTask extends AsyncTask {

    Audio72904 activity;

    @Override
    protected Object doInBackground(Object[] params) {
        // Set by any write to a cached flag or status; re-enqueueing a download leaves it
        // unchanged, so that alone never triggers a redraw.
        boolean dirty = false;

        if (activity.playlist != null && activity.cacheService != null) {
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean downloadEnabled = CacheSettings.isDownloadEnabled();

            if (activity.audioService != null) {
                // Find out if the service is playing the current playlist
                boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                // If the service holds a different playlist, current becomes AudioItem.empty(),
                // and with samePlaylist false every PLAYING or STREAMING record is stopped.
                AudioItem current = samePlaylist ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();

                int count = activity.playlist.size();
                // Cancellation is polled once per item, and the size is sampled before the loop
                // starts.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null)
                        continue;

                    String file = item.getUri();
                    boolean isCurrent = AudioItem.isSame(item, current);

                    if (activity.cacheService.hasItem(file)) {
                        CacheItem cacheItem = activity.cacheService.getItem(file);

                        // Check if cached item no longer cached
                        if (cacheItem.isCached()) {
                            // If caching is disabled or item is non-cacheable,
                            // set to not cached
                            boolean allowed = cacheEnabled && activity.isCached(file);
                            // allowed needs both the global cache setting and the activity's
                            // per-file isCached check; failing either one unmarks the file.
                            if (!allowed) {
                                activity.cacheService.setItemCached(file, false);
                                dirty = true;
                            }
                        }

                        // Check for queued item status changes
                        CacheState state = cacheItem.getState();
                        // downloadEnabled gates only the QUEUED branch. A QUEUED record with
                        // downloads disabled falls through both branches unchanged.
                        if (downloadEnabled && state == CacheState.QUEUED) {
                            if (item.isCacheable()) {
                                if (!item.getTrackType().isLocal())
                                    activity.cacheService.enqueueDownload(item.getUri(), false,
                                            false);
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

                    if (samePlaylist && isCurrent) {
                        // Example: the service is playing a stream and its current item is X, so X
                        // becomes STREAMING. If it is paused instead, X becomes PAUSED. If it is
                        // neither playing nor paused, X keeps its status.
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
                            activity.cacheService.setItemStatus(file, CacheState.PAUSED);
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
                        CacheItem cacheItem = activity.cacheService.getItem(file);

                        // Check if cached item no longer cached
                        if (cacheItem.isCached()) {
                            // If caching is disabled or item is non-cacheable,
                            // set to not cached
                            boolean allowed = cacheEnabled && activity.isCached(file);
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
        // Unboxes the Boolean from doInBackground; the adapter is cast to BaseAdapter, and the
        // step is skipped when there is no adapter.
        boolean dirty = ((Boolean) result).booleanValue();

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
