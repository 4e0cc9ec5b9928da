/*
 * Binds Audio72909 to the audio service. It stores the service, reflects a paused player and
 * reconciles the two playlists. An empty service playlist takes the activity's list, and a
 * different non-empty service playlist replaces the activity's list and its adapter's. After
 * reconciling, it refreshes the shuffle and repeat indicators. The activity owns every field
 * written here; this class only holds it.
 */
package com.teldelor.rapmoslim;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * On bind, stores the audio service, replays the paused state and makes the activity and the
 * service share one playlist.
 */
final class AudioServiceConnection3 implements ServiceConnection {

    /**
     * Set once at construction; every callback writes into this activity's fields.
     */
    final Audio72909 activity;

    AudioServiceConnection3(Audio72909 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder; any other type throws ClassCastException.
        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        activity.serviceBound = true;

        // Runs right after audioService is assigned, so the seek bar is drawn from the newly bound
        // service.
        activity.updateSeekBar();

        // Starts the ticker so the controls match a service that was paused before binding.
        if (activity.audioService.getState() == PlayerState.Paused) {
            activity.progressUpdater.start();
        }

        // Bring the activity and the service to the same playlist
        if (activity.playlist != null && activity.audioService != null) {
            // The service's playlist is the reference. Only an empty or missing one is
            // overwritten; any other one wins over the activity's list.
            Playlist p = activity.audioService.getPlaylist();
            // A missing or empty service playlist is filled from the activity's.
            if (p == null || p.size() == 0) {
                // Service is empty...update it
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
            } else if (activity.playlist.differsFrom(p)) {
                // Service holds another playlist, so take it over
                activity.playlist = p;
                // Refresh follows the swap, so the service is refreshed against the playlist both
                // sides now hold.
                activity.audioService.refresh();

                // Update playlist adapter to redraw items in list
                PlaylistAdapter adapter = (PlaylistAdapter) activity
                        .getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(p);
                }
            }

            // A playlist built before the service was bound gets its first-show autoplay here.
            if (activity.firstLoad) {
                activity.updateListAdapter(activity.getListView());
            }
        }

        // Runs on every bind, even when the activity had no playlist.
        activity.updateShuffleIndicator(activity.getPlaylistMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService keeps its last reference.
        activity.serviceBound = false;
    }

}
