/*
 * Reports a failed track-info request on Audio72909 with a long toast after closing the progress
 * dialog; the info dialog is not opened.
 */
package com.teldelor.rapmoslim;

import android.widget.Toast;

final class TrackInfoMissingRunnable implements Runnable {

    final Audio72909 activity;

    TrackInfoMissingRunnable(Audio72909 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Removes dialog 3 before the toast; the lookup fields and the flags are left as they are.
        activity.removeDialog(Audio72909.PROGRESS_DIALOG_ID);

        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
