/*
 * Clears Audio72904's showingTrackInfo flag when any button of its dialog is clicked, whatever
 * which holds.
 */
package com.teldelor.rapmoslim;

import android.content.DialogInterface;

final class ResetLoadingOnClickListener
        implements DialogInterface.OnClickListener {
    final Audio72904 audio;

    ResetLoadingOnClickListener(Audio72904 audio) {
        this.audio = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        audio.showingTrackInfo = false;
    }
}
