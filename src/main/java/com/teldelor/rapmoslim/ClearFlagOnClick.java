/*
 * Click listener that clears showingTrackInfo for any button pressed; the which argument is
 * ignored, matching the cancel path in ClearFlagOnCancel.
 */
package com.teldelor.rapmoslim;

import android.content.DialogInterface;

final class ClearFlagOnClick implements DialogInterface.OnClickListener {

    final Audio72905 activity;

    ClearFlagOnClick(Audio72905 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Toggle off track info flag
        activity.showingTrackInfo = false;
    }

}
