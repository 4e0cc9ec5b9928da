/*
 * Links Audio72910's seek bar to the audio service. A user drag seeks the current playlist and
 * updates the time text; touch start and stop do nothing.
 */
package com.teldelor.rapmoslim;

import android.widget.SeekBar;

final class SeekBarListener3 implements SeekBar.OnSeekBarChangeListener {

    final Audio72910 activity;

    SeekBarListener3(Audio72910 activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags act here, so progress set by code is ignored. The service seeks only for
        // the playlist it plays, but the time label always follows the thumb.
        if (fromUser && activity.audioService != null) {
            if (activity.isPlayingCurrentPlaylist()) {
                // The progress goes to seekTo unchanged; PositionUpdateRunnable fills the bar from
                // getPosition, so both use the same units.
                activity.audioService.seekTo(progress);
            }
            activity.setCurrentTimeText(TimeFormatter.format(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

}
