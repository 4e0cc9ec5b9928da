/*
 * Binds Audio72909 to the cache service. On connect it switches the cache file, then starts an
 * ExpandTask that syncs cached flags and states.
 */
package com.teldelor.rapmoslim;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Keeps the activity's reference to the cache service and, once it is connected, runs the task
 * that brings the cached states in line with the playlist.
 */
final class CacheServiceConnection5 implements ServiceConnection {

    final Audio72909 activity;

    CacheServiceConnection5(Audio72909 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder whose service is an AudioCacheService, or the cast
        // throws.
        activity.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        activity.cacheBound = true;
        // The cache file is switched before the cached states are checked.
        activity.cacheService.switchCache("Audio72909_cache.dat");

        // onStop cancels the task through this field.
        ExpandTask task = new ExpandTask();
        task.activity = activity;
        activity.cacheSyncTask = task;
        // A fresh task on every connect, since an AsyncTask instance can execute only once;
        // execute must be called on the main thread, where this callback runs.
        task.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.cacheBound = false;
    }

}
