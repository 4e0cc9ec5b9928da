/*
 * Handles the playlist manager's results. A loaded or expanded playlist replaces the activity's
 * playlist, takes the shuffle and repeat modes stored in preferences, is synced to the audio
 * service and shown in the list. A load that finds nothing starts an expansion, and an expansion
 * that ends or fails with ERROR_EXPANDING hides the progress indicator. The service's playlist is
 * replaced outright only when it had none or held the same tracks as the activity's previous
 * playlist.
 */
package com.teldelor.rapmoslim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio72905$PlaylistManagerReceiver extends BroadcastReceiver {

	final Audio72905 activity;

	public Audio72905$PlaylistManagerReceiver(Audio72905 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean serviceIsPlayingPlaylist = false;
		String action = intent.getAction();
		if ("com.teldelor.rapmoslim.Audio72905.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before activity.playlist is replaced, so the comparison is made against the
			// previous playlist.
			serviceIsPlayingPlaylist = (activity.audioService != null && (activity.audioService
					.getPlaylist() == null || activity.audioService.getPlaylist()
					.matches(activity.playlist)));
			// The modes come from preferences rather than from the loaded playlist, so the user's
			// current choices override the saved ones.
			RepeatMode repeatMode = activity.currentRepeatMode();
			PlaylistMode playlistMode = activity.currentPlaylistMode();
			Playlist newPlaylist = Audio72905_PlaylistManager
					.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				activity.updateShuffleIndicator(activity.currentPlaylistMode());
				activity.updateRepeatIndicator(activity.currentRepeatMode());
				// Only the loaded path saves here; for the expanded path, expandPlaylist has
				// already asked the manager to save after expanding.
				activity.savePlaylistState();
				if (serviceIsPlayingPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				activity.updatePlaybackControls();
				// When the service is paused on these tracks, the ticker is started, as the Paused
				// state broadcast would do.
				if (activity.audioService != null
						&& activity.isServicePlayingPlaylist()) {
					if (activity.audioService.getState() == PlayerState.Paused) {
						if (activity.playbackTicker != null) {
							activity.playbackTicker.start();
						}
					}
				}
			}
		} else if ("com.teldelor.rapmoslim.Audio72905.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			activity.expandPlaylist();
		} else if ("com.teldelor.rapmoslim.Audio72905.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			serviceIsPlayingPlaylist = (activity.audioService != null && (activity.audioService
					.getPlaylist() == null || activity.audioService.getPlaylist()
					.matches(activity.playlist)));
			RepeatMode repeatMode = activity.currentRepeatMode();
			PlaylistMode playlistMode = activity.currentPlaylistMode();
			Playlist newPlaylist = Audio72905_PlaylistManager
					.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				activity.updateShuffleIndicator(activity.currentPlaylistMode());
				activity.updateRepeatIndicator(activity.currentRepeatMode());
				if (serviceIsPlayingPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			// Progress is hidden even when no playlist came back.
			activity.hideProgress();
		} else if ("com.teldelor.rapmoslim.Audio72905.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Nothing to do here
		} else if ("com.teldelor.rapmoslim.Audio72905.PlaylistManager.broadcast.ERROR".equals(action)) {
			String extra = intent
					.getStringExtra("com.teldelor.rapmoslim.PlaylistManager.extra.STATUS");
			if (extra != null) {
				// valueOf throws for a status name that is not a PlaylistStatus constant; every
				// status other than ERROR_EXPANDING leaves the screen unchanged.
				PlaylistStatus status = PlaylistStatus.valueOf(extra);
				switch (status) {
				case ERROR_EXPANDING:
					activity.hideProgress();
					break;
				}

			}
		}
	}

}
