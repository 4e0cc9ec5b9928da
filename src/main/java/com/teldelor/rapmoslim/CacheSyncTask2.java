/*
 * Brings the cache service's per-item records in line with the activity's playlist on a background
 * thread, then refreshes the list if anything changed. doInBackground walks the playlist. It
 * clears cached flags the activity no longer backs, re-enqueues queued downloads, and resets stale
 * PLAYING or STREAMING records to STOPPED. It also sets the current item's state from the player.
 * It returns whether any record changed. onPostExecute runs on the UI thread and notifies the
 * adapter only then. The activity field must be set before execute().
 */
package com.teldelor.rapmoslim;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask2 extends AsyncTask
{
	protected final Object doInBackground(Object params[])
	{
		boolean changeDetected = false;
		
		if(activity.playlist != null && activity.cacheService != null)
		{
			// Both settings are read once per run, so a change made mid-loop takes effect on the
			// next sync.
			boolean cacheEnabled = CacheSettings.isCacheEnabled();
			boolean downloadEnabled = CacheSettings.isDownloadEnabled();
			if(activity.audioService != null)
			{
				boolean inCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
				// When the service plays a different playlist, currentItem is AudioItem.empty(), so
				// no item here matches it.
				AudioItem currentItem = inCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
				
				int size = activity.playlist.size();
				// Cancellation is checked before each item, so cancel stops the walk between
				// items; records already changed stay changed.
				for(int i = 0; i < size && isCancelled() == false; ++i)
				{
					AudioItem audioItem = activity.playlist.getItem(i);
					if(audioItem == null)
						continue;
	
					String itemUrl = audioItem.getUri();

					boolean isCurrentItem = AudioItem.isSame(audioItem, currentItem);
					
					if(activity.cacheService.hasItem(itemUrl))
					{
						CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
						// The flag is cleared when caching is off or the activity no longer
						// reports the URL as cached; with cacheEnabled false, every cached record
						// in the playlist is cleared.
						if(cacheItem.isCached() && !(cacheEnabled && activity.isCached(itemUrl)))
						{
							activity.cacheService.setItemCached(itemUrl, false);
							changeDetected = true;
						}

						CacheState state = cacheItem.getState();
						// Queued items are re-enqueued only when the setting is on, the item is
						// cacheable and it is not local.
						if(downloadEnabled && state == CacheState.QUEUED)
						{
							if(audioItem.isCacheable()) {
								if(!audioItem.getTrackType().isLocal()) {
									// Re-enqueuing does not set changeDetected, so on its own it
									// causes no list refresh.
									activity.cacheService.enqueueDownload(audioItem.getUri(), false, false);
								}
							}
						}
						else if((state == CacheState.PLAYING || state == CacheState.STREAMING) &&
								(!inCurrentPlaylist || !isCurrentItem))
						{ 
							// Outside the service's playlist, or for any other item, a playing or
							// streaming record becomes STOPPED, so at most the current item keeps
							// such a state.
							activity.cacheService.setItemStatus(itemUrl, CacheState.STOPPED);
							changeDetected = true;
						}
					}

					// The current item's state is then taken from the player: STREAMING or PLAYING
					// while playing, PAUSED while paused, unchanged otherwise. This happens even
					// when the cache had no record for the URL.
					if(inCurrentPlaylist && isCurrentItem)
					{
						if (activity.audioService.isPlaying())
						{
							if(activity.audioService.isStreaming())
							{
								activity.cacheService.setItemStatus(itemUrl, CacheState.STREAMING);
								changeDetected = true;
							}
							else
							{
								activity.cacheService.setItemStatus(itemUrl, CacheState.PLAYING);
								changeDetected = true;
							}
						}
						else if (activity.audioService.isPaused())
						{
							activity.cacheService.setItemStatus(itemUrl, CacheState.PAUSED);
							changeDetected = true;
						}
					}
				}
			}
			else
			{
				// With no bound audio service there is no current item, so only the cached flags
				// are reconciled.
				int size = activity.playlist.size();
				for(int i = 0; i < size && !isCancelled(); ++i)
				{
					AudioItem audioItem = activity.playlist.getItem(i);
					if(audioItem == null)
						continue;
					
					String itemUrl = audioItem.getUri();
	
					if(activity.cacheService.hasItem(itemUrl))
					{
						CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
						if(cacheItem.isCached() && !(cacheEnabled && activity.isCached(itemUrl)))
						{
							activity.cacheService.setItemCached(itemUrl, false);
							changeDetected = true;
						}
					}
				}
			}
		}
		
		return Boolean.valueOf(changeDetected);
	}
	
	@Override
	protected final void onCancelled()
	{
	}
	
	@Override
	protected final void onPostExecute(Object result)
	{
		Boolean changeDetected = (Boolean)result;
		// Nothing is redrawn when the task was cancelled or no record changed.
		if(isCancelled() == false && changeDetected)
		{
			BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
			if(adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Set by the creator before execute(); both callbacks dereference it without a null check.
	 */
	Audio72907 activity;
}
