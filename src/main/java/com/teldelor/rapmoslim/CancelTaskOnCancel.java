/*
 * When the dialog this listener is attached to is cancelled, it cancels the activity's load task
 * with interruption, clears that task and the pending track-info item, and removes dialog 3. With
 * no load task it does nothing.
 */
package com.teldelor.rapmoslim;

import android.content.DialogInterface;

final class CancelTaskOnCancel implements DialogInterface.OnCancelListener {

    final Audio72905 activity;

    CancelTaskOnCancel(Audio72905 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (activity.loadTask != null) {
            // Cancel the running load and close the loading dialog
            activity.loadTask.cancel(true);
            activity.loadTask = null;
            activity.pendingTrackInfoItem = null;

            activity.removeDialog(3);
        }
    }

}
