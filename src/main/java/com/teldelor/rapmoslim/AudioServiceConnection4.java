/*
 * Binds Audio72910 to the audio service, on the same pattern as AudioServiceConnection3 but
 * through Audio72910's own members. It stores the service and sets serviceConnected, then redraws
 * the seek bar. It calls pauseTicker for a paused player and makes the two playlists match, with
 * the service's non-empty list winning. Finally refreshPlaylistModes runs on every bind.
 */
package com.teldelor.rapmoslim;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Audio72910's AudioService connection: on bind, stores the audio service, replays the paused
 * state and makes the activity and the service share one playlist.
 */
final class AudioServiceConnection4 implements ServiceConnection {

    /**
     * Set once at construction; every callback writes into this activity's fields.
     */
    final Audio72910 activity;

    AudioServiceConnection4(Audio72910 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder; any other type throws ClassCastException.
        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        // onServiceDisconnected clears this flag; audioService itself is never cleared here.
        activity.serviceConnected = true;

        activity.updateSeekBar();

        // Replays the paused state so the controls match a service that was paused before
        // binding.
        if (activity.audioService.getState() == PlayerState.Paused) {
            // Audio72910 uses pauseTicker where Audio72909 starts its progressUpdater.
            activity.pauseTicker();
        }

        // Bring the activity and the service to the same playlist
        if (activity.playlist != null && activity.audioService != null) {
            Playlist p = activity.audioService.getPlaylist();
            // A missing or empty service playlist is filled from the activity's.
            if (p == null || p.size() == 0) {
                // The activity's list is handed over before refresh, so the service refreshes with
                // it.
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
            } else if (activity.playlist.differsFrom(p)) {
                // Service holds another playlist, so take it over
                activity.playlist = p;
                activity.audioService.refresh();

                // Update playlist adapter to redraw items in list
                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(p);
                }
            }

            // On the first show, refreshList starts track 0 now that the service is known.
            if (activity.needsInitialSelection) {
                activity.refreshList(activity.getListView());
            }
        }

        // Runs on every bind, even when the activity had no playlist.
        activity.refreshPlaylistModes();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService keeps its last reference.
        activity.serviceConnected = false;
    }

}
