/*
 * Handles the result of a stream metadata lookup by filling the info fields and showing the info
 * dialog. The progress dialog and info task are dropped first. Artist, album and genre are
 * blanked, the description comes from the item, and the lookup is reset just before INFO_DIALOG_ID
 * is shown.
 */
package com.teldelor.rapmoslim;

final class StreamMetadataCallback implements LookupCallback
{
	final Audio72908 activity;
	final AudioItem item;
	
	StreamMetadataCallback(Audio72908 _activity, AudioItem _item)
	{
		activity = _activity;
		item = _item;
	}
	
	public final void onMetadataReceived(ShoutcastMetadata metadata)
	{
		activity.removeDialog(Audio72908.PROGRESS_DIALOG_ID);
		activity.clearInfoTask();
		
		// Both null and ShoutcastMetadata.empty() mean no metadata. The title then stays the item's
		// own and the stats are blanked.
		if(metadata != null && metadata != ShoutcastMetadata.empty())
		{
			String newLine = System.getProperty("line.separator");
			String streamStatus;
			
			// A non-empty stream title goes below the item title after a blank line: "Radio" and
			// "Song" become Radio, two line separators, then Song.
			if(metadata.getStreamTitle().length() > 0)
				activity.infoTitle = item.getTitle() + newLine + newLine + metadata.getStreamTitle();
			else
				activity.infoTitle = item.getTitle();
				
			// Any non-zero status counts as online.
			if (metadata.getStatus() != 0)
            	streamStatus = activity.getString(R.string.metadata_status_online);
            else
            	streamStatus = activity.getString(R.string.metadata_status_offline);
			// The stats are five lines, each from a string resource: status, current and unique
			// listeners, peak listeners, maximum listeners and bitrate.
			activity.infoStreamStats = streamStatus + newLine +
						activity.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + newLine +
						activity.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + newLine +
						activity.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + newLine +
						activity.getString(R.string.metadata_bitrate, metadata.getBitrate());
		}
		else
		{
			activity.infoTitle = item.getTitle();
			activity.infoStreamStats = "";
		}
	    
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoDescription = item.getDescription();
	    
		activity.infoDialogShown = true;
		activity.resetInfoLookup();
		activity.showDialog(Audio72908.INFO_DIALOG_ID);
	}
}
