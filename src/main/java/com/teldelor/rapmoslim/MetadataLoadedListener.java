/*
 * Turns a Shoutcast metadata result into Audio72904's track info fields and swaps the progress
 * dialog for the track info dialog. Artist, album and year are always emptied, and the detail text
 * is the item's description.
 */
package com.teldelor.rapmoslim;

final class MetadataLoadedListener
        implements LookupCallback {
    final Audio72904 audio;
    final AudioItem audioItem;

    MetadataLoadedListener(Audio72904 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadataReceived(ShoutcastMetadata metadata) {
        audio.removeDialog(Audio72904.DIALOG_PROGRESS);
        Audio72904.clearTrackInfo(audio);
        // Empty metadata is recognised by identity with the ShoutcastMetadata.empty() instance.
        // Both it and null fall back to the bare title with no status text.
        if ((metadata != null) && (metadata != ShoutcastMetadata.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getStreamTitle().length() > 0) {
                // For example, title Station and stream title Song give Station, a blank line,
                // then Song.
                audio.trackInfoTitle = audioItem.getTitle() + lineSeparator + lineSeparator + metadata.getStreamTitle();
            } else {
                audio.trackInfoTitle = audioItem.getTitle();
            }
            // Builds five lines joined by the line separator, with none after the last. The first
            // reads online if getStatus() is non-zero and offline otherwise, followed by current
            // and unique listeners, peak, max and bitrate.
            audio.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0 ? audio.getString(R.string.metadata_status_online)
                    : audio.getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(audio.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(),
                    metadata.getUniqueListeners())).append(lineSeparator)
                    .append(audio.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners())).append(lineSeparator)
                    .append(audio.getString(R.string.metadata_max_listeners, metadata.getMaxListeners())).append(lineSeparator)
                    .append(audio.getString(R.string.metadata_bitrate, metadata.getBitrate())).toString();
        } else {
            audio.trackInfoTitle = audioItem.getTitle();
            audio.trackInfoShoutcast = "";
        }
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDetail = audioItem.getDescription();
        audio.showingTrackInfo = true;
        Audio72904.clearTrackInfoLoader(audio);
        audio.showDialog(Audio72904.DIALOG_TRACK_INFO);
    }
}
