/*
 * Cancel hook for Audio72909's track-info dialog. It lowers only the showingTrackInfo flag and
 * leaves every other track-info field and the dialog itself untouched.
 */
package com.teldelor.rapmoslim;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when the dialog is cancelled with back or an outside touch.
 */
final class TrackInfoCancelListener2 implements DialogInterface.OnCancelListener {

    final Audio72909 activity;

    TrackInfoCancelListener2(Audio72909 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Toggle off track info flag
        activity.showingTrackInfo = false;
    }

}
