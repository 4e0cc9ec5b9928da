/*
 * On bind it stores the cache service in the activity, marks the activity active, points the cache
 * at the file Audio72906_cache.dat and starts a LookupTask on the activity; unbinding only clears
 * active.
 */
package com.teldelor.rapmoslim;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Audio72906's cache-service connection: switches the cache to this screen's file, then runs the
 * cache sync task into the slot that onStop cancels.
 */
final class AudioCacheServiceConnection implements ServiceConnection {

    final Audio72906 activity;

    AudioCacheServiceConnection(Audio72906 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        activity.active = true;
        activity.audioCacheService.switchCache("Audio72906_cache.dat");
        LookupTask task = new LookupTask();
        task.activity = activity;
        // The task goes into the slot before execute, so the slot already holds it by the time it
        // runs.
        activity.cacheSyncTask = task;
        task.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.active = false;
    }

}
