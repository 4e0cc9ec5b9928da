package com.teldelor.rapmoslim;

/**
 * Fills the track info dialog from a lookup result. A null result leaves artist, album and year
 * empty, but the title and description always come from the item.
 */
final class TrackInfoLoadedListener
        implements TrackInfoCallback2 {
    final Audio72901 audio;
    final AudioItem audioItem;

    TrackInfoLoadedListener(Audio72901 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        audio.removeDialog(Audio72901.DIALOG_PROGRESS);
        audio.trackInfoLoader = null;
        audio.trackInfoTitle = audioItem.getTitle();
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
        audio.trackInfoDescription = audioItem.getDescription();
        audio.showingTrackInfo = true;
        audio.pendingTrackItem = null;
        audio.showDialog(Audio72901.DIALOG_TRACK_INFO);
    }
}
