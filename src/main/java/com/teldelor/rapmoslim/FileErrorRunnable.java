/*
 * A Runnable that shows the track-info dialog for an item whose file could not be opened. It
 * clears the progress dialog, fills only title and description, and sets showingTrackInfo.
 */
package com.teldelor.rapmoslim;

/**
 * Shows Audio72910's dialog 2 with only the item's title and description, for a track whose file
 * could not be opened; every other field is set empty.
 */
final class FileErrorRunnable implements Runnable {

    final Audio72910 activity;
    final AudioItem item;

    FileErrorRunnable(Audio72910 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        // The progress dialog is removed first, so it does not stay under the info dialog.
        activity.removeDialog(Audio72910.DIALOG_GET_TRACK_INFO_ID);

        activity.trackInfoTitle = item.getTitle();
        // Every field is overwritten, so no text from an earlier track is left behind.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();

        // Set before showDialog, so the activity knows the dialog is up.
        activity.showingTrackInfo = true;
        activity.showDialog(Audio72910.DIALOG_TRACK_INFO_ID);
    }

}
