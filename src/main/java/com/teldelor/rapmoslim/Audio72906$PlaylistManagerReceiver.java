/*
 * Applies the playlist manager's results to the owning activity. A loaded or expanded playlist,
 * taken from Audio72906_PlaylistManager.getCurrentPlaylist(), replaces the activity's playlist and
 * gets the repeat and shuffle modes stored in preferences. It is then synced to the audio service,
 * and the list and indicators are rebuilt. The loaded path also saves the playlist and refreshes
 * the seek bar and ticker, while the expanded path hides the refresh spinner. A failed load starts
 * an expansion, whose result comes back here as the expanded broadcast, and an expansion error
 * only hides the spinner.
 */
package com.teldelor.rapmoslim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio72906$PlaylistManagerReceiver extends BroadcastReceiver {
        final Audio72906 activity;

        public Audio72906$PlaylistManagerReceiver(Audio72906 audio) {
            super();
            activity = audio;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.teldelor.rapmoslim.Audio72906.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean sameQueue;
                RepeatMode repeatMode;
                PlaylistMode playlistMode;
                // sameQueue is decided against the old playlist, before it is replaced. A service
                // with no playlist counts as the same queue and no service at all counts as
                // different, so sameQueue can only be true while audioService is set.
                if(activity.audioService != null) {
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    sameQueue = servicePlaylist != null ? servicePlaylist.matches(activity.playlist) : true;
                } else {
                    sameQueue = false;
                }
                // Modes come from preferences, not from the loaded copy, so the user's last choice
                // wins over whatever the saved file holds.
                repeatMode = activity.getRepeatMode();
                playlistMode = activity.getPlaylistMode();
                Playlist newPlaylist = Audio72906_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    activity.playlist = newPlaylist;
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setPlaylistMode(playlistMode);
                    Audio72906.syncPlaylist(activity, activity.playlist);
                    activity.updateListAdapter(activity.getListView());
                    activity.refreshIndicators();
                    activity.savePlaylist();
                    // Only a service that was already on this activity's queue is pointed at the
                    // new playlist and refreshed.
                    if(sameQueue) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.refresh();
                    }
                    activity.updateSeekBar();
                    if(activity.audioService != null) {
                        // updateSeekBar never starts the ticker, so a paused player on this queue
                        // gets it restarted here.
                        if(activity.isPlayingPlaylist() && activity.audioService.getState() == PlayerState.Paused) {
                            activity.startTicker();
                        }
                    }
                }
            } else if("com.teldelor.rapmoslim.Audio72906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved copy the playlist is rebuilt from resources;
                // expandPlaylist's result arrives later as the expanded broadcast.
                activity.expandPlaylist();
            } else if("com.teldelor.rapmoslim.Audio72906.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.teldelor.rapmoslim.Audio72906.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameQueue;
                RepeatMode repeatMode;
                PlaylistMode playlistMode;
                if(activity.audioService != null) {
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    sameQueue = servicePlaylist != null ? servicePlaylist.matches(activity.playlist) : true;
                } else {
                    sameQueue = false;
                }
                repeatMode = activity.getRepeatMode();
                playlistMode = activity.getPlaylistMode();
                Playlist newPlaylist = Audio72906_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    activity.playlist = newPlaylist;
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setPlaylistMode(playlistMode);
                    Audio72906.syncPlaylist(activity, activity.playlist);
                    activity.updateListAdapter(activity.getListView());
                    activity.refreshIndicators();
                    if(sameQueue) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.refresh();
                    }
                }
                // Runs whether or not a playlist came back, so the spinner stops even when the
                // manager has no current playlist.
                activity.hideRefreshProgress();
            } else if("com.teldelor.rapmoslim.Audio72906.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.teldelor.rapmoslim.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // valueOf throws for a status name it doesn't know. Of the known statuses only
                    // ERROR_EXPANDING has an effect here: it stops the spinner that expandPlaylist
                    // started.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_EXPANDING:
                            activity.hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
