/*
 * Handles the cancel of Audio72910's track-info progress dialog: it interrupts the load task,
 * clears the task and its pending item, and discards the dialog.
 */
package com.teldelor.rapmoslim;

import android.content.DialogInterface;

final class ProgressCancelListener2 implements DialogInterface.OnCancelListener {

    final Audio72910 activity;

    ProgressCancelListener2(Audio72910 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Does nothing when no load is running.
        if (activity.loadTask != null) {
            // Cancel the running load and close the loading dialog
            activity.loadTask.cancel(true);
            // With loadTask cleared, the check above fails on a repeated cancel, so the task is
            // cancelled only once.
            activity.loadTask = null;
            activity.pendingTrackInfoItem = null;

            // Discarded rather than dismissed, so the next show builds the dialog again.
            activity.removeDialog(Audio72910.DIALOG_GET_TRACK_INFO_ID);
        }
    }

}
