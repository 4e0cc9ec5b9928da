/*
 * Handles the cancel of Audio72906's track-info progress dialog. It interrupts the running loader,
 * clears the loader and the pending item on the activity, and discards the dialog.
 */
package com.teldelor.rapmoslim;

import android.content.DialogInterface;

final class ProgressCancelListener implements DialogInterface.OnCancelListener {

    final Audio72906 activity;

    ProgressCancelListener(Audio72906 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Does nothing when no load is running.
        if (activity.trackInfoLoader != null) {
            // Cancel the running load and close the loading dialog
            activity.trackInfoLoader.cancel(true);
            // After cancel(true) interrupts the task, the reference and load state are cleared
            // before dialog 3 is removed.
            activity.trackInfoLoader = null;
            activity.itemForTrackInfo = null;

            // removeDialog discards the managed dialog instead of hiding it, so the next
            // showDialog(3) builds a fresh one.
            activity.removeDialog(3);
        }
    }

}
