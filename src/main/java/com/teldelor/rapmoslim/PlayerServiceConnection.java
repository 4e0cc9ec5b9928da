/*
 * Links the player screen to the audio service. On connection it stores the service, marks it
 * connected, refreshes the seek bar and starts the ticker when playback is paused. It then
 * reconciles playlists and finishes with pending sync and indicator updates. Disconnection only
 * clears serviceConnected; audioService stays set.
 */
package com.teldelor.rapmoslim;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection implements ServiceConnection {
	final Audio72901 player;
	
	PlayerServiceConnection(Audio72901 player) {
		this.player = player;
	}

    @Override
    public final void onServiceConnected(ComponentName component, IBinder binder) {
        player.audioService = (AudioService) ((ServiceBinder) binder).getService();
        player.serviceConnected = true;
        player.updateSeekBar();
        final PlayerState pstate = player.audioService.getState();
        // Only the Paused state starts the ticker at connect time.
        if (pstate == PlayerState.Paused) {
            player.startTicker();
        }

        // Reconciliation is skipped entirely when the screen has no playlist of its own.
        if (player.playlist != null && player.audioService != null) {
            final Playlist playlist = player.audioService.getPlaylist();
            if (playlist != null && playlist.size() != 0) {
                //The service already has a playlist
                if (player.playlist.differsFrom(playlist)) {
                    // When the two lists differ, the service's non-empty playlist replaces the
                    // screen's, and the adapter is pointed at it, so the screen shows the
                    // service's list.
                    player.playlist = playlist;
                    player.audioService.refresh();
                    player.audioService.setAutoResume(Audio72901.isAutoResume());

                    final PlaylistAdapter playlistAdapter = (PlaylistAdapter) player.getListAdapter();
                    if (playlistAdapter != null) {
                    	playlistAdapter.setPlaylist(playlist);
                    }
                }
                
            } else {
                //No playlist, give the service the current playlist
                player.audioService.setPlaylist(player.playlist);
                // As in the other branch, refresh and setAutoResume follow the playlist change so
                // the service picks up the list and the current auto-resume flag.
                player.audioService.refresh();
                player.audioService.setAutoResume(Audio72901.isAutoResume());
            }

            // This runs after reconciliation, so syncServicePlaylist receives whichever playlist
            // the screen now holds.
            if (player.needsPlaylistSync) {
                player.syncServicePlaylist(player.playlist);
                player.refreshListAdapter(player.getListView());
            }
        }

        // Runs even when the screen has no playlist.
        player.updateIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName component) {
        player.serviceConnected = false;
    }
}
