/*
 * Shows the info dialog for an item using only its title and description. It removes the progress
 * dialog, clears the info task and lookup state, blanks the other info fields, and sets
 * infoDialogShown before showing the dialog.
 */
package com.teldelor.rapmoslim;

final class StreamManualTrackInfoRunnable implements Runnable
{
	final Audio72908 activity;
	final AudioItem item;

	StreamManualTrackInfoRunnable(Audio72908 activity, AudioItem item)
	{
		super();
		this.activity = activity;
		this.item = item;
	}

	public final void run()
	{
		activity.removeDialog(Audio72908.PROGRESS_DIALOG_ID);
		activity.clearInfoTask();
		activity.resetInfoLookup();
		activity.infoTitle = item.getTitle();
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoStreamStats = "";
		activity.infoDescription = item.getDescription();

		activity.infoDialogShown = true;
		activity.showDialog(Audio72908.INFO_DIALOG_ID);
	}
}
