/*
 * Seeks the player service as the user drags Audio72901's seek bar, and updates the time label to
 * match.
 */
package com.teldelor.rapmoslim;

import android.widget.SeekBar;

final class ProgressSeekListener
        implements SeekBar.OnSeekBarChangeListener {
    final Audio72901 audio;

    ProgressSeekListener(Audio72901 audio) {
        this.audio = audio;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set in code arrives with fromUser false and is ignored. The label still follows
        // the thumb when another playlist is playing.
        if ((fromUser) && (audio.audioService != null)) {
            if (audio.isPlayingCurrentPlaylist()) {
                audio.audioService.seekTo(progress);
            }
            audio.setCurrentTimeText(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
