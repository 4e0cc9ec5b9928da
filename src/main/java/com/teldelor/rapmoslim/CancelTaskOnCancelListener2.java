/*
 * When the progress dialog is cancelled, this stops the running info task, resets the lookup
 * state, drops the task reference and removes the dialog; if no task is set, nothing happens.
 */
package com.teldelor.rapmoslim;

import android.content.DialogInterface;

final class CancelTaskOnCancelListener2 implements DialogInterface.OnCancelListener
{
	final Audio72907 activity;

	CancelTaskOnCancelListener2(Audio72907 activity)
	{
		super();
		this.activity = activity;
	}

	public final void onCancel(DialogInterface dialog)
	{
		if(activity.infoTask != null)
		{
			activity.infoTask.cancel(true);
			activity.resetInfoLookup();
			activity.clearInfoTask();
			activity.removeDialog(Audio72907.PROGRESS_DIALOG_ID);
		}
	}
}
