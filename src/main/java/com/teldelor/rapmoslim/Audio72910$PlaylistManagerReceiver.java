/*
 * Applies playlist manager results to the activity. A loaded or expanded playlist is read from the
 * manager's static current playlist and given the activity's stored shuffle and repeat modes. It
 * is then merged into the player service and shown in the list. A failed load starts an expansion
 * instead, and an expansion error only stops the refresh spinner.
 */
package com.teldelor.rapmoslim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio72910$PlaylistManagerReceiver extends BroadcastReceiver {
	/**
	 * The activity whose playlist, list and service every branch updates.
	 */
	final Audio72910 audio;
	
	public Audio72910$PlaylistManagerReceiver(Audio72910 audioActivity) {
		super();
		audio = audioActivity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.teldelor.rapmoslim.Audio72910.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before the activity's playlist is replaced, so it tells whether the service
			// was playing the old one; a bound service with no playlist also counts.
			boolean playing = (audio.audioService != null && (audio.audioService.getPlaylist() == null || audio.audioService.getPlaylist().matches(audio.playlist)));
			RepeatMode repeatMode = audio.getRepeatMode();
			PlaylistMode playlistMode = audio.getPlaylistMode();
			Playlist playlist = Audio72910_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				audio.playlist = playlist;
				audio.playlist.setRepeatMode(repeatMode);
				audio.playlist.setPlaylistMode(playlistMode);
				audio.mergePlaylist(audio.playlist);
				audio.refreshList(audio.getListView());
				audio.refreshPlaylistModes();
				// Only the loaded path saves again here; the expand intent already asks the
				// manager to save after expanding.
				audio.savePlaylist();
				if (playing) {
					audio.audioService.setPlaylist(audio.playlist);
					audio.audioService.refresh();
				}
				audio.updateSeekBar();
				// Matches the Paused handling of the audio service receiver, which also calls
				// pauseTicker.
				if (audio.audioService != null && audio.isPlayingCurrentPlaylist()) {
					if (audio.audioService.getState() == PlayerState.Paused) {
						audio.pauseTicker();
					}
				}
			}
		}
		else if ("com.teldelor.rapmoslim.Audio72910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			audio.expandPlaylist();
		}
		else if ("com.teldelor.rapmoslim.Audio72910.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean playing = (audio.audioService != null && (audio.audioService.getPlaylist() == null || audio.audioService.getPlaylist().matches(audio.playlist)));
			RepeatMode repeatMode = audio.getRepeatMode();
			PlaylistMode playlistMode = audio.getPlaylistMode();
			Playlist playlist = Audio72910_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				audio.playlist = playlist;
				audio.playlist.setRepeatMode(repeatMode);
				audio.playlist.setPlaylistMode(playlistMode);
				audio.mergePlaylist(audio.playlist);
				audio.refreshList(audio.getListView());
				audio.refreshPlaylistModes();
				if (playing) {
					audio.audioService.setPlaylist(audio.playlist);
					audio.audioService.refresh();
				}
			}
			// The spinner stops whether or not a playlist came back.
			audio.hideRefreshProgress();
		}
		else if ("com.teldelor.rapmoslim.Audio72910.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Nothing to update once the playlist is saved
		}
		else if ("com.teldelor.rapmoslim.Audio72910.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("com.teldelor.rapmoslim.PlaylistManager.extra.STATUS");
			if (status != null) {
				// The status extra must name a PlaylistStatus constant, or valueOf throws; only
				// ERROR_EXPANDING changes the screen.
				PlaylistStatus loadingStatus = PlaylistStatus.valueOf(status);
				switch (loadingStatus) {
					case ERROR_EXPANDING:
						audio.hideRefreshProgress();
						break;
					default:
						break;
				}
			}
		}
	}
}
