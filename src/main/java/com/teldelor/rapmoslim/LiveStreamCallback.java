/*
 * Fills Audio72910's track-info fields from the status that LiveStreamInfoTask reads. It clears
 * the progress dialog, loadTask and pendingTrackInfoItem. With metadata, it appends the stream
 * title to the item title and builds a five-line status text; without it, the status text stays
 * empty. It then shows the track-info dialog.
 */
package com.teldelor.rapmoslim;

/**
 * Builds Audio72910's track-info text from a live stream's status, then replaces dialog 3 with
 * dialog 2.
 */
final class LiveStreamCallback implements LookupCallback {

    final Audio72910 activity;
    final AudioItem item;

    LiveStreamCallback(Audio72910 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onMetadataReceived(ShoutcastMetadata metadata) {
        // The progress dialog goes first, so the info dialog replaces it.
        activity.removeDialog(Audio72910.DIALOG_GET_TRACK_INFO_ID);
        // Clearing these marks that no lookup is pending any more.
        activity.loadTask = null;
        activity.pendingTrackInfoItem = null;

        // Null and the shared empty instance both mean no metadata.
        if (metadata == null || metadata == ShoutcastMetadata.empty()) {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        } else {
            String newline = System.getProperty("line.separator");

            // If a title is available, include it
            String title = metadata.getStreamTitle();
            // Example: item title "Radio" and stream title "Song" give "Radio", a blank line, then
            // "Song".
            if (title.length() > 0) {
                activity.trackInfoTitle = item.getTitle() + newline + newline + title;
            } else {
                activity.trackInfoTitle = item.getTitle();
            }

            // A nonzero status picks the online text. The five lines (status, current and unique
            // listeners, peak, max, bitrate) are joined with the platform line separator.
            activity.trackInfoShoutcast = (metadata.getStatus() != 0 ? activity.getString(R.string.metadata_status_online)
                    : activity.getString(R.string.metadata_status_offline))
                    + newline
                    + activity.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners())
                    + newline
                    + activity.getString(R.string.metadata_peak_listeners,
                            metadata.getPeakListeners())
                    + newline
                    + activity.getString(R.string.metadata_max_listeners,
                            metadata.getMaxListeners())
                    + newline
                    + activity.getString(R.string.metadata_bitrate,
                            metadata.getBitrate());
        }

        // No artist, album or year for this item
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();

        // Set before showDialog, so the activity knows the dialog is up.
        activity.showingTrackInfo = true;
        activity.showDialog(Audio72910.DIALOG_TRACK_INFO_ID);
    }

}
