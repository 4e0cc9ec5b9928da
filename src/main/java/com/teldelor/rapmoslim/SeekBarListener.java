/*
 * Links Audio72906's seek bar to the audio service. A user drag seeks the playing playlist and
 * updates the time label; touch start and stop do nothing.
 */
package com.teldelor.rapmoslim;

import android.widget.SeekBar;

final class SeekBarListener
        implements SeekBar.OnSeekBarChangeListener {
    final Audio72906 audio;

    SeekBarListener(Audio72906 audio) {
        this.audio = audio;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags act here, so progress set by code is ignored. The service seeks only for
        // the playlist it plays, but the time label always follows the thumb.
        if ((fromUser) && (audio.audioService != null)) {
            if (audio.isPlayingPlaylist()) {
                // The progress goes to seekTo unchanged; ProgressUpdater4 fills the bar from
                // getPosition, so both use the same units.
                audio.audioService.seekTo(progress);
            }
            audio.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
