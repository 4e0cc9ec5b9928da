/*
 * Handles one item's stream metadata lookup result for Audio72905. It closes dialog 3, clears
 * pendingTrackInfoItem, copies the title, a stream summary and the description into the activity's
 * track-info fields, clears loadTask and shows dialog 2. Artist, album and year are set empty
 * whatever the result.
 */
package com.teldelor.rapmoslim;

final class MetadataFetchListener implements LookupCallback {

    final Audio72905 activity;
    final AudioItem item;

    MetadataFetchListener(Audio72905 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onMetadataReceived(ShoutcastMetadata metadata) {
        activity.removeDialog(3);
        activity.pendingTrackInfoItem = null;

        // Null or the shared empty() result gives the bare item title and no summary; the check
        // against empty() compares references. Any other result is used even if its fields are
        // blank.
        if (metadata == null || metadata == ShoutcastMetadata.empty()) {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        } else {
            String newline = System.getProperty("line.separator");

            // If a title is available, include it
            String title = metadata.getStreamTitle();
            if (title.length() > 0) {
                // Example: item title "Radio" and stream title "Song" become "Radio", a blank
                // line, then "Song".
                activity.trackInfoTitle = item.getTitle() + newline + newline + title;
            } else {
                activity.trackInfoTitle = item.getTitle();
            }

            // Five lines joined by the platform line separator: online or offline (any non-zero
            // status reads online), current and unique listeners, peak, max, then bitrate.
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

        activity.showingTrackInfo = true;
        activity.loadTask = null;
        activity.showDialog(2);
    }

}
