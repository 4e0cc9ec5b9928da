/*
 * Binds the activity to the audio cache service. On connect it stores the service, marks it bound,
 * points it at a per-activity cache file and starts a CacheSyncTask for that activity. On
 * disconnect only the bound flag drops, and cacheService keeps its reference.
 */
package com.teldelor.rapmoslim;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection3 implements ServiceConnection {

    final Audio72905 activity;

    CacheServiceConnection3(Audio72905 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        activity.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        activity.cacheServiceBound = true;
        // The cache file is switched before the sync task starts.
        activity.cacheService.switchCache("Audio72905_cache.dat");
        activity.cacheSyncTask = new CacheSyncTask();
        // The task reads this field from its background thread, so it has to be assigned before
        // execute().
        activity.cacheSyncTask.activity = activity;
        activity.cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared.
        activity.cacheServiceBound = false;
    }

}
