/*
 * Refreshes Audio72906's seek bar and current-time label from the bound audio service. While the
 * service reports playing, it reposts activity.progressUpdater once a second.
 */
package com.teldelor.rapmoslim;

final class ProgressUpdater4 implements Runnable {

    final Audio72906 activity;

    ProgressUpdater4(Audio72906 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Until the service is bound, nothing is refreshed or reposted, so the chain stops here.
        if (activity.audioService == null)
            return;

        // Without a seek bar, neither the label nor the repost is done.
        if (activity.seekBar != null) {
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
                activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
            }
        }
    }

}
