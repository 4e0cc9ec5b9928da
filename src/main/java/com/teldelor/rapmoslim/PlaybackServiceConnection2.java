/*
 * Android calls this when Audio72910's bind to AudioCacheService completes or when the service
 * goes away. On connect, it stores the service on the activity, switches the cache file and starts
 * a LoadPlaylistTask pass.
 */
package com.teldelor.rapmoslim;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Audio72910's AudioCacheService connection: keeps the cache service, selects this screen's cache
 * file and runs the cache sync task.
 */
final class PlaybackServiceConnection2 implements ServiceConnection {

    final Audio72910 activity;

    PlaybackServiceConnection2(Audio72910 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        activity.cacheServiceBound = true;
        // The cache file is switched before the cached flags are brought in line with it.
        activity.audioCacheService.switchCache("Audio72910_cache.dat");
        // A new task for each connection, since an AsyncTask can run only once. It is kept in
        // cacheSyncTask so the activity can reach it later, and its activity field is set before
        // execute as the task requires.
        LoadPlaylistTask task = new LoadPlaylistTask();
        task.activity = activity;
        activity.cacheSyncTask = task;
        task.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioCacheService keeps the old reference, so code that checks
        // it for null still finds a service.
        activity.cacheServiceBound = false;
    }

}
