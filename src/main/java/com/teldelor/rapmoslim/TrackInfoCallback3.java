/*
 * Finishes a track-info lookup for Audio72910. onMetadataLoaded tears down the progress dialog and
 * the pending lookup state, copies artist, album and year into the activity, blanks the stream
 * text, and opens the info dialog with showingTrackInfo set.
 */
package com.teldelor.rapmoslim;

/**
 * Fills Audio72910's track-info fields from the lookup result, then replaces dialog 3 with
 * dialog 2. A null result gives empty artist, album and year.
 */
final class TrackInfoCallback3 implements TrackInfoCallback2 {

    final Audio72910 activity;
    final AudioItem item;

    TrackInfoCallback3(Audio72910 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onMetadataLoaded(TrackInfo info) {
        // The progress dialog is removed and loadTask and pendingTrackInfoItem are cleared first,
        // so the lookup is over before any field changes.
        activity.removeDialog(Audio72910.DIALOG_GET_TRACK_INFO_ID);
        activity.loadTask = null;
        activity.pendingTrackInfoItem = null;

        // The title always comes from the item, never from the tags.
        activity.trackInfoTitle = item.getTitle();
        if (info != null) {
            activity.trackInfoArtist = info.getArtist();
            activity.trackInfoAlbum = info.getAlbum();
            activity.trackInfoYear = info.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Cleared so Shoutcast text from an earlier lookup is not shown.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();

        activity.showingTrackInfo = true;
        activity.showDialog(Audio72910.DIALOG_TRACK_INFO_ID);
    }

}
