package com.teldelor.rapmoslim;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2
        implements ServiceConnection {
    final Audio72904 audio;

    CacheServiceConnection2(Audio72904 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        audio.cacheService = ((AudioCacheService) ((ServiceBinder) binder).getService());
        audio.cacheServiceConnected = true;
        // The cache file is chosen right after binding. Changing this name changes which stored
        // cache data is used.
        audio.cacheService.switchCache("Audio72904_cache.dat");
        // Brings the cache states in line with playback; onStop cancels it.
        audio.cacheSyncTask = new PlaylistCacheSyncTask();
        audio.cacheSyncTask.activity = audio;
        audio.cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared once the service connection is lost; cacheService stays set.
        audio.cacheServiceConnected = false;
    }
}
