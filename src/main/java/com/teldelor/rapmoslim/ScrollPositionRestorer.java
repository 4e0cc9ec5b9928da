/*
 * Moves a ScrollView back to the vertical offset that Audio72909 keeps in trackInfoScrollY.
 * ScrollView clamps the offset to its current content, so it should run after layout.
 */
package com.teldelor.rapmoslim;

import android.widget.ScrollView;

/**
 * Scrolls to the saved trackInfoScrollY with x fixed at 0. The value is read at run time, not at
 * construction.
 */
final class ScrollPositionRestorer implements Runnable {

    final Audio72909 activity;
    /**
     * Captured at construction, so each instance restores only this view.
     */
    final ScrollView scrollView;

    ScrollPositionRestorer(Audio72909 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }

}
