package com.teldelor.rapmoslim;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * On bind, stores the audio service, replays the paused state and makes the activity and the
 * service share one playlist.
 */
final class AudioServiceConnection implements ServiceConnection {

    final Audio72905 activity;

    AudioServiceConnection(Audio72905 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder; any other type throws ClassCastException.
        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        activity.serviceBound = true;

        activity.updatePlaybackControls();

        // Replays the paused state (the current-time blink) so the controls match a service that
        // was paused before binding.
        if (activity.audioService.getState() == PlayerState.Paused) {
            if (activity.playbackTicker != null)
                activity.playbackTicker.start();
        }

        // Bring the activity and the service to the same playlist
        if (activity.playlist != null && activity.audioService != null) {
            Playlist p = activity.audioService.getPlaylist();
            // A missing or empty service playlist is filled from the activity's.
            if (p == null || p.size() == 0) {
                // Service is empty...update it
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setAutoResume(Audio72905.isAutoResume());
            } else if (activity.playlist.differsFrom(p)) {
                // Service holds another playlist, so take it over
                activity.playlist = p;
                activity.audioService.refresh();
                activity.audioService.setAutoResume(Audio72905.isAutoResume());

                // Update playlist adapter to redraw items in list
                PlaylistAdapter adapter = (PlaylistAdapter) activity
                        .getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(p);
                }
            }

            // After a fresh start the playlist is handed over and the list redrawn, which may
            // autoplay.
            if (activity.needsPlaylistSync) {
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
            }
        }

        activity.updateShuffleIndicator(activity.currentPlaylistMode());
        activity.updateRepeatIndicator(activity.currentRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService keeps its last reference.
        activity.serviceBound = false;
    }

}
