package com.teldelor.rapmoslim;

import android.widget.SeekBar;

final class SeekBarChangeHandler implements SeekBar.OnSeekBarChangeListener {

    final Audio72905 activity;

    SeekBarChangeHandler(Audio72905 activity) {
        this.activity = activity;
    }

    /**
     * Programmatic progress changes (fromUser false) are ignored, so the progress updater never
     * triggers a seek.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only update if triggered by user and service is available
        if (fromUser && activity.audioService != null) {
            // The time text follows the thumb even when seeking is not allowed, so the label can
            // move while playback stays put.
            if (activity.isServicePlayingPlaylist()) {
                // Skip to new position
                activity.audioService.seekTo(progress);
            }

            // Update playback time
            activity.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

}
