/*
 * Blinks Audio72909's current-time view: each run shows or hides it by timeVisible, then flips
 * that flag, so repeated runs alternate.
 */
package com.teldelor.rapmoslim;

import android.view.View;

final class PlaybackTickerCallback implements Runnable {

    final Audio72909 activity;

    PlaybackTickerCallback(Audio72909 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Does nothing until the view exists.
        if (activity.currentTimeView != null) {
            // The phase before the flip decides: true shows the view now and makes the next run
            // hide it.
            if (activity.timeVisible) {
                activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            }

            // Flipping this on each run makes repeated posts blink the view.
            activity.timeVisible = !activity.timeVisible;
        }
    }

}
