/*
 * Removes the progress dialog and shows a long toast that track info is unavailable; infoTask and
 * the lookup state are not touched.
 */
package com.teldelor.rapmoslim;

import android.widget.Toast;

final class ToastUnavailableRunnable implements Runnable
{
	final Audio72907 activity;

	ToastUnavailableRunnable(Audio72907 activity)
	{
		super();
		this.activity = activity;
	}

	public final void run()
	{
		activity.removeDialog(Audio72907.PROGRESS_DIALOG_ID);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
