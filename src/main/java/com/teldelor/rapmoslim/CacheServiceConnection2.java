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
        audio.audioCacheService = ((AudioCacheService) ((ServiceBinder) binder).getService());
        audio.cacheServiceConnected = true;
        // The cache file is chosen right after binding. Changing this name changes which stored
        // cache data is used.
        audio.audioCacheService.switchCache("Audio72904_cache.dat");
        Audio72904.getPlaybackSettings();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Cache state is reset once the service connection is lost.
        audio.cacheServiceConnected = false;
        Audio72904.resetCacheState(audio);
        Audio72904.getPlaybackSettings();
    }
}
