/*
 * Fills Audio72904's track info fields from a looked-up TrackInfo and replaces the progress dialog
 * with the track info dialog. The title and detail always come from the stored item, and the
 * Shoutcast text is always empty.
 */
package com.teldelor.rapmoslim;

final class TrackInfoFetchedListener
        implements TrackInfoCallback2 {
    final Audio72904 audio;
    final AudioItem audioItem;

    TrackInfoFetchedListener(Audio72904 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo trackInfo) {
        audio.removeDialog(Audio72904.DIALOG_PROGRESS);
        Audio72904.clearTrackInfo(audio);
        audio.trackInfoTitle = audioItem.getTitle();
        // A null result still opens the dialog, with artist, album and year empty.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.getArtist();
            audio.trackInfoAlbum = trackInfo.getAlbum();
            audio.trackInfoYear = trackInfo.getYear();
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDetail = audioItem.getDescription();
        audio.showingTrackInfo = true;
        Audio72904.clearTrackInfoLoader(audio);
        audio.showDialog(Audio72904.DIALOG_TRACK_INFO);
    }
}
