package com.teldelor.rapmoslim;

import android.view.View;

/**
 * Each run flips timeCurrent between visible and invisible and inverts timeVisible, which holds the
 * next phase.
 */
final class VisibilityToggler implements Runnable {

    final Audio72905 activity;

    VisibilityToggler(Audio72905 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.timeCurrent != null) {
            activity.timeCurrent
                    .setVisibility((activity.timeVisible ? View.VISIBLE : View.INVISIBLE));
            activity.timeVisible = !activity.timeVisible;
        }
    }

}
