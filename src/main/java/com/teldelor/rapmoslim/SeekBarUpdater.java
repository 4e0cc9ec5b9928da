/*
 * Refreshes Audio72909's seek bar and current-time label from the audio service, reposting
 * activity.seekUpdater each second while it plays. If the bar has not been found yet, it has the
 * activity update its controls instead.
 */
package com.teldelor.rapmoslim;

final class SeekBarUpdater implements Runnable {

    final Audio72909 activity;

    SeekBarUpdater(Audio72909 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Until the service is bound, nothing happens and no repost is made.
        if (activity.audioService == null)
            return;

        if (activity.seekBar != null) {
            // One position read serves both the bar and the label, so the two always agree.
            int position = activity.audioService.getPosition();
            // A position of -1 still goes to the bar unchanged, but the text reads 0:00 instead of
            // a formatted time.
            if (position != -1) {
                activity.seekBar.setProgress(position);
                activity.setCurrentTime(TimeFormatter.format(position));
            } else {
                activity.seekBar.setProgress(position);
                activity.setCurrentTime("0:00");
            }

            // If playing, update again after one second
            if (activity.audioService.isPlaying()) {
                // Reposts itself every 1000 ms while playing; the chain ends once playback stops.
                activity.seekBar.postDelayed(activity.seekUpdater, 1000L);
            }
        } else {
            // Without a seek bar, the controls are looked up and refreshed.
            activity.updateSeekBar();
        }
    }

}
