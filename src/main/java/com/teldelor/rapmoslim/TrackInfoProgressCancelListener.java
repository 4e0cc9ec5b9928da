/*
 * Cancel hook for Audio72909's progress dialog. While a lookup runs, it cancels it with
 * cancel(true), forgets infoTask and trackInfoItem, and removes the dialog so the next showDialog
 * builds it again.
 */
package com.teldelor.rapmoslim;

import android.content.DialogInterface;

final class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {

    final Audio72909 activity;

    TrackInfoProgressCancelListener(Audio72909 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Does nothing when no lookup is running.
        if (activity.infoTask != null) {
            // Cancel the running lookup and close the progress dialog
            activity.infoTask.cancel(true);
            // Nulled after cancel so that the guard above skips any later cancel.
            activity.infoTask = null;
            activity.trackInfoItem = null;

            activity.removeDialog(Audio72909.PROGRESS_DIALOG_ID);
        }
    }

}
