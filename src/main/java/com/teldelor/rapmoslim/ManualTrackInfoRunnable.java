/*
 * Shows the info dialog using only the item's own title and description. It first drops the
 * progress dialog, info task and lookup state, then blanks artist, album, genre and stream stats.
 */
package com.teldelor.rapmoslim;

final class ManualTrackInfoRunnable implements Runnable
{
	final Audio72907 activity;
	final AudioItem item;

	ManualTrackInfoRunnable(Audio72907 activity, AudioItem item)
	{
		super();
		this.activity = activity;
		this.item = item;
	}

	public final void run()
	{
		activity.removeDialog(Audio72907.PROGRESS_DIALOG_ID);
		activity.clearInfoTask();
		activity.resetInfoLookup();
		activity.infoTitle = item.getTitle();
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoStreamStats = "";
		activity.infoDescription = item.getDescription();

		activity.infoDialogShown = true;
		activity.showDialog(Audio72907.INFO_DIALOG_ID);
	}
}
