/*
 * On binding, this stores the audio service in Audio72904, reflects a paused player, and makes the
 * shown playlist and the service's agree before the instance is told the service is ready. A
 * non-empty service playlist wins over the shown one; otherwise the shown one is handed to the
 * service.
 */
package com.teldelor.rapmoslim;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection2
        implements ServiceConnection {
    final Audio72904 audio;

    PlayerServiceConnection2(Audio72904 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        audio.audioService = (AudioService) ((ServiceBinder) binder).getService();
        audio.serviceConnected = true;
        audio.onAudioServiceBound();
        if (audio.audioService.getState() == PlayerState.Paused) {
            Audio72904.showPausedState(audio);
        }
        if ((audio.playlist != null) && (audio.audioService != null)) {
            Playlist playlist = audio.audioService.getPlaylist();
            if ((playlist != null) && (playlist.size() != 0)) {
                // Adopt the service's playlist if it differs from the one shown
                if (audio.playlist.differsFrom(playlist)) {
                    audio.playlist = playlist;
                    audio.audioService.refresh();
                    audio.audioService.setAutoResume(Audio72904.isAutoResume());
                    PlaylistAdapter listAdapter = (PlaylistAdapter) audio.getListAdapter();
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(playlist);
                    }
                }
            } else {
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.refresh();
                audio.audioService.setAutoResume(Audio72904.isAutoResume());
            }
            // Runs only after the two playlists have been matched, so syncing and restoring the
            // position act on the agreed playlist.
            if (audio.needsPlaylistSync) {
                Audio72904.syncPlaylist(audio);
                Audio72904.restorePlaylistPosition(audio);
            }
        }
        // Called even when the shown playlist was null and no matching took place.
        Audio72904.onServiceReady(audio);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService keeps its last value.
        audio.serviceConnected = false;
    }
}
