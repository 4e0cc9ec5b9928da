/*
 * Shows the info dialog once track metadata has loaded. The title and description come from the
 * item. Artist, album and genre come from trackInfo, or are blanked when it is null. Stream stats
 * are cleared, and the lookup is reset before INFO_DIALOG_ID is shown.
 */
package com.teldelor.rapmoslim;

final class StreamTrackInfoCallback implements TrackInfoCallback2
{
	final Audio72908 activity;
	final AudioItem item;
	
	StreamTrackInfoCallback(Audio72908 activity, AudioItem item)
	{
		super();
		this.activity = activity;
		this.item = item;
	}
	public final void onMetadataLoaded(TrackInfo trackInfo)
	{
		activity.removeDialog(Audio72908.PROGRESS_DIALOG_ID);
		activity.clearInfoTask();
		activity.infoTitle = item.getTitle();

		if(trackInfo != null)
		{
			activity.infoArtist = trackInfo.getArtist();
			activity.infoAlbum = trackInfo.getAlbum();
			activity.infoGenre = trackInfo.getGenre();
		}
		else
		{
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}

		activity.infoStreamStats = "";
		activity.infoDescription = item.getDescription();

		activity.infoDialogShown = true;
		activity.resetInfoLookup();
		activity.showDialog(Audio72908.INFO_DIALOG_ID);
	}
}
