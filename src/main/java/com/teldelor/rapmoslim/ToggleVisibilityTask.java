package com.teldelor.rapmoslim;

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
                // 0 is View.VISIBLE and 4 is View.INVISIBLE, so the view keeps its layout space
                // while hidden.
                audio.timeCurrentView.setVisibility(0);
            } else {
                audio.timeCurrentView.setVisibility(4);
            }
            audio.timeVisible = !audio.timeVisible;
        }
    }
}
