/*
 * Runs once the audio service binds: it records the service on the activity, updates the seek bar
 * and ticker, and reconciles the playlists so both sides end up holding the same Playlist object.
 * It then restores the list selection if one is pending and refreshes the indicators. Unbinding
 * only clears serviceBound.
 */
package com.teldelor.rapmoslim;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Audio72906's audio-service connection: on bind, stores the service, replays the paused state
 * and makes the activity and the service share one playlist.
 */
final class AudioServiceConnection2 implements ServiceConnection {

    final Audio72906 activity;

    AudioServiceConnection2(Audio72906 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder; any other type throws ClassCastException.
        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        activity.serviceBound = true;

        // Updated here and again at the end, once the playlist may have been replaced.
        activity.updateSeekBar();

        // Replays the paused callback so the controls match a service that was paused before
        // binding.
        if (activity.audioService.getState() == PlayerState.Paused) {
            activity.startTicker();
        }

        // Bring the activity and the service to the same playlist
        if (activity.playlist != null && activity.audioService != null) {
            Playlist p = activity.audioService.getPlaylist();
            // A missing or empty service playlist is filled from the activity's.
            if (p == null || p.size() == 0) {
                // The service now plays from the very playlist object the activity holds, so
                // changes made on either side are seen by both.
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
            } else if (activity.playlist.differsFrom(p)) {
                // Service holds another playlist, so take it over
                activity.playlist = p;
                // The activity has just dropped its own playlist for the service's, so what the
                // service is playing wins over what the screen loaded.
                activity.audioService.refresh();

                // Update playlist adapter to redraw items in list
                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(p);
                }
            }

            // On a fresh start the auto-play decision waits for the service.
            if (activity.pendingSelectionRestore) {
                activity.updateListAdapter(activity.getListView());
            }
        }

        activity.updateSeekBar();
        activity.refreshIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService keeps its last reference.
        activity.serviceBound = false;
    }

}
