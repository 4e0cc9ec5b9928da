/*
 * Click hook for Audio72909's track-info dialog: whichever button is pressed, it only lowers
 * showingTrackInfo and touches no other field.
 */
package com.teldelor.rapmoslim;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo for any button; the which argument is ignored.
 */
final class TrackInfoOkListener2 implements DialogInterface.OnClickListener {

    final Audio72909 activity;

    TrackInfoOkListener2(Audio72909 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Toggle off track info flag
        activity.showingTrackInfo = false;
    }

}
