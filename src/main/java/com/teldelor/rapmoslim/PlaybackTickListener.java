/*
 * Blinks Audio72910's current-time label when run repeatedly, for example by PlaybackTicker.
 */
package com.teldelor.rapmoslim;

import android.view.View;

/**
 * Each run flips Audio72910's timeCurrentView between visible and invisible and inverts
 * timeVisible, which holds the next phase.
 */
final class PlaybackTickListener implements Runnable {

    final Audio72910 activity;

    PlaybackTickListener(Audio72910 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Until the view exists nothing happens, and timeVisible keeps its phase.
        if (activity.timeCurrentView != null) {
            // The view takes the phase held before the flip: true shows it now, and the next run
            // hides it.
            activity.timeCurrentView
                    .setVisibility((activity.timeVisible ? View.VISIBLE : View.INVISIBLE));
            activity.timeVisible = !activity.timeVisible;
        }
    }

}
