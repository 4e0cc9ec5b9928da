/*
 * When its dialog is cancelled, this cancels any running trackInfoLoader, clears it and
 * pendingTrackItem, and removes the progress dialog. With no loader, nothing happens.
 */
package com.teldelor.rapmoslim;

import android.content.DialogInterface;

final class CancelLoadingOnCancelListener
        implements DialogInterface.OnCancelListener {
    final Audio72901 audio;

    CancelLoadingOnCancelListener(Audio72901 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (audio.trackInfoLoader != null) {
            audio.trackInfoLoader.cancel(true);
            audio.pendingTrackItem = null;
            audio.trackInfoLoader = null;
            audio.removeDialog(Audio72901.DIALOG_PROGRESS);
        }
    }
}
