/*
 * Updates the seek bar and elapsed-time text from the service's position, then reposts
 * player.seekUpdater after 1000 ms while playing, so the loop ends once playback stops.
 */
package com.teldelor.rapmoslim;

final class ProgressUpdater implements Runnable {
	final Audio72901 player;
	
	ProgressUpdater(Audio72901 player) {
		this.player = player;
	}
	
	@Override
	public final void run() {
        if (player.audioService == null) {
            // Player is not ready
            return;
        }

        if (player.seekBar == null) {
            return;
        }

        final int position = player.audioService.getPosition();
        // A position of -1 also goes to the bar, but the text shows 0:00 instead of being
        // formatted.
        if (position != -1) {
            player.seekBar.setProgress(position);
            player.setCurrentTimeText(TimeFormatter.format(position));
        } else {
            player.seekBar.setProgress(position);
            player.setCurrentTimeText("0:00");
        }

        if (player.audioService.isPlaying()) {
            player.seekBar.postDelayed(player.seekUpdater, 1000);
        }
    }
}
