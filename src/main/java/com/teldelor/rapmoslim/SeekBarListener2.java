/*
 * Links Audio72909's seek bar to the audio service. A user drag seeks the playing playlist and
 * updates the time label; touch start and stop do nothing.
 */
package com.teldelor.rapmoslim;

import android.widget.SeekBar;

final class SeekBarListener2 implements SeekBar.OnSeekBarChangeListener {

    final Audio72909 activity;

    SeekBarListener2(Audio72909 activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags act here, so progress set by code is ignored. The service seeks only for
        // the playlist it plays, but the time label always follows the thumb.
        if (fromUser && activity.audioService != null) {
            if (activity.isPlayingPlaylist()) {
                // The progress goes to seekTo unchanged; SeekBarUpdater fills the bar from
                // getPosition, so both use the same units.
                activity.audioService.seekTo(progress);
            }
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
