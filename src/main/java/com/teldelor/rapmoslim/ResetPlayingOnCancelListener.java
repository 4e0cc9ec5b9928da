/*
 * Clears Audio72901's showingTrackInfo flag when its dialog is cancelled, for example with the
 * back key.
 */
package com.teldelor.rapmoslim;

import android.content.DialogInterface;

final class ResetPlayingOnCancelListener
        implements DialogInterface.OnCancelListener {
    final Audio72901 audio;

    ResetPlayingOnCancelListener(Audio72901 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        audio.showingTrackInfo = false;
    }
}
