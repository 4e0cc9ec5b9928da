/*
 * Cancel hook for Audio72910's track-info dialog. It lowers only the showingTrackInfo flag and
 * leaves every other track-info field and the dialog itself untouched.
 */
package com.teldelor.rapmoslim;

import android.content.DialogInterface;

/**
 * Clears Audio72910's showingTrackInfo when the dialog is cancelled with back or an outside touch.
 */
final class TrackInfoCancelListener3 implements DialogInterface.OnCancelListener {

    final Audio72910 activity;

    TrackInfoCancelListener3(Audio72910 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Toggle off track info flag
        activity.showingTrackInfo = false;
    }

}
