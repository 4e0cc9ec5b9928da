/*
 * Takes down Audio72901's progress dialog and shows a long toast with the unable_to_get_track_info
 * string, using the instance as Context.
 */
package com.teldelor.rapmoslim;

import android.widget.Toast;

final class ShowTrackInfoErrorTask
        implements Runnable {
    final Audio72901 audio;

    ShowTrackInfoErrorTask(Audio72901 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio72901.DIALOG_PROGRESS);
        // Dialog 3 is removed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
