package com.teldelor.rapmoslim;

import android.widget.Toast;

final class ShowTrackErrorToastTask
        implements Runnable {
    final Audio72904 audio;

    ShowTrackErrorToastTask(Audio72904 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
