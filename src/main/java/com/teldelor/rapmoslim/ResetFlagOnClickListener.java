/*
 * Clears infoDialogShown when any button of the dialog it is attached to is clicked; the which
 * argument is ignored.
 */
package com.teldelor.rapmoslim;

import android.content.DialogInterface;

final class ResetFlagOnClickListener implements DialogInterface.OnClickListener {
	final Audio72907 activity;

	ResetFlagOnClickListener(Audio72907 activity)
	{
		super();
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which)
	{
		activity.infoDialogShown = false;
	}
}
