/*
 * Clears Audio72901's showingTrackInfo flag when any button of its dialog is clicked, and ignores
 * which.
 */
package com.teldelor.rapmoslim;

import android.content.DialogInterface;

final class ResetPlayingOnClickListener
        implements DialogInterface.OnClickListener {
    final Audio72901 audio;

    ResetPlayingOnClickListener(Audio72901 audio) {
        this.audio = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        audio.showingTrackInfo = false;
    }
}
