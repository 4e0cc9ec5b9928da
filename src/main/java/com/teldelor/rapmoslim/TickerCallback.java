/*
 * Blinks Audio72906's current-time label, one step per run.
 */
package com.teldelor.rapmoslim;

import android.view.View;

/**
 * Each run flips currentTimeView between visible and invisible and inverts timeVisible, which holds
 * the next phase.
 */
final class TickerCallback implements Runnable {

    final Audio72906 activity;

    TickerCallback(Audio72906 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // With no time view, the flag is not flipped, so the next run that has a view starts from
        // the same phase.
        if (activity.currentTimeView != null) {
            activity.currentTimeView
                    .setVisibility((activity.timeVisible ? View.VISIBLE : View.INVISIBLE));
            activity.timeVisible = !activity.timeVisible;
        }
    }

}
