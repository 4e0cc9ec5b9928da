package com.teldelor.rapmoslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio72905Test {

    @Test
    public void opens() {
        AudioServiceHost host = new AudioServiceHost();
        android.app.Application app = RuntimeEnvironment.getApplication();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new android.content.ComponentName(app, AudioCacheService.class), cache.onBind(null));
        Audio72905 activity = Robolectric.buildActivity(Audio72905.class).setup().get();
        assertNotNull(activity.audioService);
        assertNotNull(activity.cacheService);
        assertNotNull(activity.backgroundTask);
        Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.teldelor.rapmoslim.Audio72905.PlaylistManager.action.LOAD", load.getAction());
    }
}
