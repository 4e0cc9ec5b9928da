package com.teldelor.rapmoslim;

/**
 * Shows the info dialog with only the item's title and description when no track info is
 * available. Every other field is set empty.
 */
final class TrackInfoUnavailableTask
        implements Runnable {
    final Audio72901 audio;
    final AudioItem audioItem;

    TrackInfoUnavailableTask(Audio72901 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio72901.DIALOG_PROGRESS);
        audio.trackInfoLoader = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = audioItem.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.getDescription();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio72901.DIALOG_TRACK_INFO);
    }
}
