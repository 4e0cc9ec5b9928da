package com.teldelor.rapmoslim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * Does for a test what Android does for AudioService, which Robolectric only records: creates
 * the service, answers bindService for it with its binder, and runs the intents started for it.
 */
final class AudioServiceHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceController<AudioService> controller =
            Robolectric.buildService(AudioService.class).create();
    final AudioService service = controller.get();
    private int startId;

    AudioServiceHost() {
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
    }

    /**
     * Runs, in order, each intent started so far for AudioService, then what they post to the
     * main looper (the player's callbacks); returns the intents started for other services.
     */
    List<Intent> runStartedIntents() {
        List<Intent> others = new ArrayList<Intent>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                controller.withIntent(intent).startCommand(0, ++startId);
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                others.add(intent);
            }
        }
        return others;
    }
}
