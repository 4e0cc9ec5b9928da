/*
 * When its dialog is cancelled and a trackInfoLoader exists, this calls cancel(true) on it, resets
 * the loader and track info through Audio72904's static helpers, and removes the progress dialog.
 */
package com.teldelor.rapmoslim;

import android.content.DialogInterface;

final class CancelTaskOnCancelListener
        implements DialogInterface.OnCancelListener {
    final Audio72904 audio;

    CancelTaskOnCancelListener(Audio72904 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (audio.trackInfoLoader != null) {
            audio.trackInfoLoader.cancel(true);
            Audio72904.clearTrackInfoLoader(audio);
            Audio72904.clearTrackInfo(audio);
            audio.removeDialog(Audio72904.DIALOG_PROGRESS);
        }
    }
}
