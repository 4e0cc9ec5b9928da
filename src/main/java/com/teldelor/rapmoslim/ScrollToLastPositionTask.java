/*
 * Scrolls the given ScrollView to x 0 and Audio72904's trackInfoScrollY, which is read when the
 * task runs rather than when it was built.
 */
package com.teldelor.rapmoslim;

import android.widget.ScrollView;

final class ScrollToLastPositionTask
        implements Runnable {
    final Audio72904 audio;
    final ScrollView view;

    ScrollToLastPositionTask(
            Audio72904 audio, ScrollView view) {
        this.audio = audio;
        this.view = view;
    }

    @Override
    public final void run() {
        view.scrollTo(0, audio.trackInfoScrollY);
    }
}
