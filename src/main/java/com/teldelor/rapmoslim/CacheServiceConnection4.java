/*
 * Gives Audio72907 the cache service once it is bound. It stores the service, marks it bound,
 * selects the activity's own cache file and starts a CacheSyncTask2, kept in cacheSyncTask. A
 * disconnect only clears the bound flag.
 */
package com.teldelor.rapmoslim;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection4 implements ServiceConnection
{
	final Audio72907 audio;

	CacheServiceConnection4(Audio72907 activity)
	{
		super();
		this.audio = activity;
	}

	public final void onServiceConnected(ComponentName className, IBinder service)
	{
		// The cast expects a ServiceBinder whose service is an AudioCacheService; any other binder
		// throws ClassCastException.
		audio.cacheService = (AudioCacheService)((ServiceBinder)service).getService();
		audio.cacheServiceBound = true;
		// The cache file is switched before the task is created, so the sync works on this file.
		audio.cacheService.switchCache("Audio72907_cache.dat");
		// Brings the cached states in line with the playlist; onStop cancels it.
		CacheSyncTask2 task = new CacheSyncTask2();
		task.activity = audio;
		audio.cacheSyncTask = task;
		task.execute();
	}

	public final void onServiceDisconnected(ComponentName className)
	{
		audio.cacheServiceBound = false;
	}
}
