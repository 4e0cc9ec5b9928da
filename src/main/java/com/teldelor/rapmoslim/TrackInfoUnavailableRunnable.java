/*
 * Opens the track info dialog in place of the progress dialog without any lookup result, showing
 * only the item's title and description. Artist, album, year and Shoutcast text are emptied, and
 * the loader reference is reset first.
 */
package com.teldelor.rapmoslim;

final class TrackInfoUnavailableRunnable
        implements Runnable {
    final Audio72904 audio;
    final AudioItem audioItem;

    TrackInfoUnavailableRunnable(Audio72904 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio72904.DIALOG_PROGRESS);
        Audio72904.clearTrackInfo(audio);
        Audio72904.clearTrackInfoLoader(audio);
        audio.trackInfoTitle = audioItem.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDetail = audioItem.getDescription();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio72904.DIALOG_TRACK_INFO);
    }
}
