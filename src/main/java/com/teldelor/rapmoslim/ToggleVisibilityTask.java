package com.teldelor.rapmoslim;

import android.view.View;

// Blinks the current time view by switching its visibility on each run.
final class ToggleVisibilityTask
        implements Runnable {
    final Audio72904 audio;

    ToggleVisibilityTask(Audio72904 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        if (audio.timeCurrentView != null) {
            if (audio.timeVisible) {
                // INVISIBLE rather than GONE, so the view keeps its layout space
                // while hidden.
                audio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                audio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            audio.timeVisible = !audio.timeVisible;
        }
    }
}
