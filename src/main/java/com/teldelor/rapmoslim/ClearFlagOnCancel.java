/*
 * Cancel listener that only clears the activity's showingTrackInfo flag, so track info is no
 * longer treated as showing.
 */
package com.teldelor.rapmoslim;

import android.content.DialogInterface;

final class ClearFlagOnCancel implements DialogInterface.OnCancelListener {

    final Audio72905 activity;

    ClearFlagOnCancel(Audio72905 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Toggle off track info flag
        activity.showingTrackInfo = false;
    }

}
