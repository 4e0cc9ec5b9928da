/*
 * Copies the service's playback position into Audio72904's seek bar and time label, and repeats
 * once a second while playing.
 */
package com.teldelor.rapmoslim;

final class ProgressUpdateTask
        implements Runnable {
    final Audio72904 audio;

    ProgressUpdateTask(Audio72904 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        if (audio.audioService != null) {
            if (audio.seekBar != null) {
                int position = audio.audioService.getPosition();
                // A position of -1 is still written to the bar, but the label shows 0:00 instead.
                if (position != -1) {
                    audio.seekBar.setProgress(position);
                    Audio72904.setCurrentTimeText(audio, TimeFormatter.format(position));
                } else {
                    audio.seekBar.setProgress(position);
                    Audio72904.setCurrentTimeText(audio, "0:00");
                }
                // Once playback stops, nothing is reposted, so updates end until seekUpdater is
                // posted again.
                if (audio.audioService.isPlaying()) {
                    audio.seekBar.postDelayed(audio.seekUpdater, 1000L);
                }
            }
        }
    }
}
