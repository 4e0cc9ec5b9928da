/*
 * Stores the cache service on Audio72908 once bound, marks it bound and switches the service to
 * this activity's own cache file. Unlike the Audio72907 connection, it starts no sync task. A
 * disconnect only clears the bound flag.
 */
package com.teldelor.rapmoslim;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class StreamCacheServiceConnection implements ServiceConnection
{
	final Audio72908 audio;

	StreamCacheServiceConnection(Audio72908 activity)
	{
		super();
		this.audio = activity;
	}

	public final void onServiceConnected(ComponentName className, IBinder service)
	{
		audio.cacheService = (AudioCacheService)((ServiceBinder)service).getService();
		audio.cacheServiceBound = true;
		audio.cacheService.switchCache("Audio72908_cache.dat");
	}

	public final void onServiceDisconnected(ComponentName className)
	{
		audio.cacheServiceBound = false;
	}
}
