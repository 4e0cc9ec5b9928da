/*
 * Click hook for Audio72906's track-info dialog: whichever button is pressed, it only lowers
 * showingTrackInfo and touches no other field.
 */
package com.teldelor.rapmoslim;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo for any button; the which argument is ignored.
 */
final class TrackInfoOkListener implements DialogInterface.OnClickListener {

    final Audio72906 activity;

    TrackInfoOkListener(Audio72906 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Toggle off track info flag
        activity.showingTrackInfo = false;
    }

}
