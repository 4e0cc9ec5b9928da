/*
 * Removes Audio72904's progress dialog, then shows a long toast with the unable_to_get_track_info
 * string, using the instance as Context.
 */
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
        audio.removeDialog(Audio72904.DIALOG_PROGRESS);
        // Dialog 3 is removed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
