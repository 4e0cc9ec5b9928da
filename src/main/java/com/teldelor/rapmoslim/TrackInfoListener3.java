/*
 * Completes a track-info lookup for Audio72909. onMetadataLoaded closes the progress dialog,
 * clears infoTask and trackInfoItem, and copies artist, album and year from the result into the
 * activity. It then blanks the stream status text and opens the info dialog with showingTrackInfo
 * set.
 */
package com.teldelor.rapmoslim;

/**
 * Fills the track-info fields from the lookup result, then replaces dialog 3 with dialog 2.
 */
final class TrackInfoListener3 implements TrackInfoCallback2 {

    final Audio72909 activity;
    final AudioItem item;

    TrackInfoListener3(Audio72909 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onMetadataLoaded(TrackInfo info) {
        // All lookup state is cleared before any field is written, so none of the fields below is
        // filled while a lookup is still recorded.
        activity.removeDialog(Audio72909.PROGRESS_DIALOG_ID);
        activity.infoTask = null;
        activity.trackInfoItem = null;

        activity.trackInfoTitle = item.getTitle();
        // A null result leaves artist, album and year empty rather than null. The title always
        // comes from the item.
        if (info != null) {
            activity.trackInfoArtist = info.getArtist();
            activity.trackInfoAlbum = info.getAlbum();
            activity.trackInfoYear = info.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Cleared so stream status text from an earlier lookup is not shown.
        activity.trackInfoShoutcast = "";

        activity.trackInfoDescription = item.getDescription();

        activity.showingTrackInfo = true;
        activity.showDialog(Audio72909.INFO_DIALOG_ID);
    }

}
