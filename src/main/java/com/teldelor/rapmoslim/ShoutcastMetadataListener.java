/*
 * Turns one item's stream metadata lookup result into Audio72906's track-info fields and opens
 * dialog 2, after closing dialog 3 and clearing itemForTrackInfo and, later, trackInfoLoader. A
 * missing or empty result leaves just the item title. Otherwise the stream title is appended when
 * non-empty, and a five-line status summary is built. Artist, album and year are emptied in every
 * case, and showingTrackInfo is set before the dialog is shown.
 */
package com.teldelor.rapmoslim;

final class ShoutcastMetadataListener implements LookupCallback {

    final Audio72906 activity;
    final AudioItem item;

    ShoutcastMetadataListener(Audio72906 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onMetadataReceived(ShoutcastMetadata metadata) {
        activity.removeDialog(3);
        activity.itemForTrackInfo = null;

        // The empty check compares against the instance from ShoutcastMetadata.empty() by
        // reference, not by content.
        if (metadata == null || metadata == ShoutcastMetadata.empty()) {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        } else {
            String newline = System.getProperty("line.separator");

            // If a title is available, include it
            String title = metadata.getStreamTitle();
            if (title.length() > 0) {
                activity.trackInfoTitle = item.getTitle() + newline + newline + title;
            } else {
                activity.trackInfoTitle = item.getTitle();
            }

            // Each listener and bitrate line comes from a format string resource; the status line
            // reads online for any non-zero status.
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
        activity.trackInfoLoader = null;
        activity.showDialog(2);
    }

}
