package com.teldelor.rapmoslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio72910Test {

    @Test
    public void opens() {
        Application app = RuntimeEnvironment.getApplication();
        new AudioServiceHost();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        Audio72910 activity = Robolectric.buildActivity(Audio72910.class).setup().get();
        assertNotNull(activity.audioService);
        assertNotNull(activity.audioCacheService);
        assertNotNull(activity.loadPlaylistTask);
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals("com.teldelor.rapmoslim.Audio72910.PlaylistManager.action.LOAD", load.getAction());
    }
}
