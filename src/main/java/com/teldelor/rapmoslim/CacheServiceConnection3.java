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
        // The cache file is switched before the cache options are refreshed.
        activity.cacheService.switchCache("Audio72905_cache.dat");
        Audio72905.isAutoResume();
        activity.backgroundTask = new CacheSyncTask();
        activity.backgroundTask.activity = activity;
        activity.backgroundTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The flag is cleared, then the options are refreshed.
        activity.cacheServiceBound = false;
        Audio72905.isAutoResume();
    }

}
