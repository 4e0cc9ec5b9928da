/*
 * Refreshes Audio72910's seek bar and elapsed-time text from the bound audio service, then
 * reschedules through activity.positionUpdater once a second while playback goes on.
 */
package com.teldelor.rapmoslim;

final class PositionUpdateRunnable implements Runnable {

    final Audio72910 activity;

    PositionUpdateRunnable(Audio72910 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Until the service is bound, nothing is refreshed or reposted, so the chain ends here and
        // must be posted again from outside.
        if (activity.audioService == null)
            return;

        // Without a seek bar, neither the text nor the repost happens.
        if (activity.seekBar != null) {
            int position = activity.audioService.getPosition();
            // A position of -1 still goes to the bar unchanged, but the text reads 0:00 instead of
            // a formatted time.
            activity.seekBar.setProgress(position);
            activity.setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

            // If playing, update again after one second
            if (activity.audioService.isPlaying()) {
                // The repost goes through activity.positionUpdater rather than this, so whatever
                // that field holds is what runs next.
                activity.seekBar.postDelayed(activity.positionUpdater, 1000L);
            }
        }
    }

}
