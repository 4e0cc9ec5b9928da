/*
 * Ends an Audio72909 track-info request without tags. It closes the progress dialog, clears
 * infoTask and trackInfoItem, fills only the title and description from the item, and opens the
 * info dialog with showingTrackInfo set.
 */
package com.teldelor.rapmoslim;

/**
 * Shows dialog 2 with only the item's title and description; every other field is set empty.
 */
final class TrackInfoErrorRunnable2 implements Runnable {

    final Audio72909 activity;
    final AudioItem item;

    TrackInfoErrorRunnable2(Audio72909 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeDialog(Audio72909.PROGRESS_DIALOG_ID);

        // The lookup is cleared before the fields are filled, and showingTrackInfo is set just
        // before showing.
        activity.infoTask = null;
        activity.trackInfoItem = null;
        // Artist, album, year and stream text are blanked so that values from an earlier lookup do
        // not show.
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";

        activity.trackInfoDescription = item.getDescription();

        activity.showingTrackInfo = true;
        activity.showDialog(Audio72909.INFO_DIALOG_ID);
    }

}
