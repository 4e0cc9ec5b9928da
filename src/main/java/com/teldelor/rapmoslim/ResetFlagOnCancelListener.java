/*
 * Clears infoDialogShown when the dialog it is attached to is cancelled, so the info dialog is no
 * longer treated as shown.
 */
package com.teldelor.rapmoslim;

import android.content.DialogInterface;

final class ResetFlagOnCancelListener implements DialogInterface.OnCancelListener
{
	final Audio72907 activity;

	ResetFlagOnCancelListener(Audio72907 activity)
	{
		super();
		this.activity = activity;
	}

	public final void onCancel(DialogInterface dialog)
	{
		activity.infoDialogShown = false;
	}
}
