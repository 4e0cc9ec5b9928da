/*
 * Reports a failed track-info lookup on Audio72910 by closing its track-info dialog and showing a
 * long toast; both calls touch the UI.
 */
package com.teldelor.rapmoslim;

import android.widget.Toast;

final class NoItemRunnable implements Runnable {

    final Audio72910 activity;

    NoItemRunnable(Audio72910 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Removes dialog 3 before the toast; the load task and the flags are left as they are.
        activity.removeDialog(Audio72910.DIALOG_GET_TRACK_INFO_ID);

        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
