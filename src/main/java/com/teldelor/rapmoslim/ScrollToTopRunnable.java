/*
 * Posted to restore a scroll offset. ScrollView clamps the target to its current content height,
 * so it should run once the content is laid out.
 */
package com.teldelor.rapmoslim;

import android.widget.ScrollView;

/**
 * Scrolls Audio72910's track-info view to the saved trackInfoScrollY with x fixed at 0. The value
 * is read at run time, not at construction.
 */
final class ScrollToTopRunnable implements Runnable {

    final Audio72910 activity;
    /**
     * Captured at construction, so each instance acts on only this view.
     */
    final ScrollView scrollView;

    ScrollToTopRunnable(Audio72910 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }

}
