/*
 * Click hook for Audio72910's track-info dialog: whichever button is pressed, it only lowers
 * showingTrackInfo and touches no other field.
 */
package com.teldelor.rapmoslim;

import android.content.DialogInterface;

/**
 * Clears Audio72910's showingTrackInfo for any button; the which argument is ignored.
 */
final class TrackInfoOkListener3 implements DialogInterface.OnClickListener {

    final Audio72910 activity;

    TrackInfoOkListener3(Audio72910 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Toggle off track info flag
        activity.showingTrackInfo = false;
    }

}
