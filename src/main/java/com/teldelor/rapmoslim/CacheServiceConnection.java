package com.teldelor.rapmoslim;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Keeps the player's reference to the cache service.
 */
final class CacheServiceConnection implements ServiceConnection {
	final Audio72901 player;
	
	CacheServiceConnection(Audio72901 player) {
		this.player = player;
	}

    /**
     * Called when a connection to the Service has been established,
     * with the {@link android.os.IBinder} of the communication channel to
     * the Service.
     *
     * @param name    The concrete component name of the service that has been connected.
     * @param iBinder The IBinder of the Service's communication channel, which you can now make calls on.
     */
    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder iBinder) {
        player.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
        // Selects this player's cache file on every connect, including reconnects.
        player.audioCacheService.switchCache("Audio72901_cache.dat");
        // Brings the cache states in line with playback; onStop cancels it.
        player.cacheSyncTask = new CacheRefreshTask();
        player.cacheSyncTask.player = player;
        player.cacheSyncTask.execute();
    }

    /**
     * Called when a connection to the Service has been lost.  This typically
     * happens when the process hosting the service has crashed or been killed.
     * This does <em>not</em> remove the ServiceConnection itself -- this
     * binding to the service will remain active, and you will receive a call
     * to {@link #onServiceConnected} when the Service is next running.
     *
     * @param name The concrete component name of the service whose
     *             connection has been lost.
     */
    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        // audioCacheService itself stays set.
    }
}
