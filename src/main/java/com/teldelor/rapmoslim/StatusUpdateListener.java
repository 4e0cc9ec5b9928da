/*
 * Handles the result of a Shoutcast lookup for one audio item. It closes the progress dialog and
 * clears the loader reference. It then fills the screen's track-info fields and opens the
 * track-info dialog.
 */
package com.teldelor.rapmoslim;

final class StatusUpdateListener implements LookupCallback {
	final Audio72901 audio;
	final AudioItem item;
	
	StatusUpdateListener(Audio72901 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataReceived(ShoutcastMetadata meta) {
        audio.removeDialog(Audio72901.DIALOG_PROGRESS);
        audio.trackInfoLoader = null;
        
        String separator = System.getProperty("line.separator");
        // empty() is compared by identity, so only that exact instance or null counts as a failed
        // lookup.
        if (meta != null && meta != ShoutcastMetadata.empty()) {
        	// With a stream title, the dialog title is the item title, a blank line, then the
        	// stream title.
        	if (meta.getStreamTitle().length() > 0) {
        		audio.trackInfoTitle = item.getTitle()
				  + separator + separator + meta.getStreamTitle();
        	} else {
        		audio.trackInfoTitle = item.getTitle();
        	}
         
        	// A status of 0 reads as offline and any other value as online. The lines after it
        	// give current and unique listeners, peak, maximum and bitrate, one per line.
        	audio.trackInfoShoutcast = (meta.getStatus() == 0 ?
    			 audio.getString(R.string.metadata_status_offline) :
    			 audio.getString(R.string.metadata_status_online)) + separator
    			 + audio.getString(R.string.metadata_current_listeners,
    			 meta.getCurrentListeners(), meta.getUniqueListeners()) + separator
    			 + audio.getString(R.string.metadata_peak_listeners, meta.getPeakListeners()) + separator
    			 + audio.getString(R.string.metadata_max_listeners, meta.getMaxListeners()) + separator
    			 + audio.getString(R.string.metadata_bitrate, meta.getBitrate());
        	
        } else {
               	//Failed 
    		audio.trackInfoTitle = item.getTitle();
    		audio.trackInfoShoutcast = "";
        }

        // These fields are cleared so values from an earlier track are not shown for a stream.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.getDescription();
        audio.showingTrackInfo = true;
        // Clearing the pending item before showDialog marks this lookup as finished.
        audio.pendingTrackItem = null;
        audio.showDialog(Audio72901.DIALOG_TRACK_INFO);
	}
}
