/*
 * Handles the playlist manager's broadcasts for Audio72904, which registers it in onStart. On a
 * first run the sequence is load, not loaded, expand, expanded. A later run is load then loaded,
 * with the playlist always fetched from the manager's static getter. Both the loaded and expanded
 * paths swap that playlist into the activity, sync it to the service, redraw the list and
 * indicators, and hand it to the service only when the service had none or was already on the
 * current playlist.
 */
package com.teldelor.rapmoslim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlists produced by the manager to the activity and, when allowed, to the service,
 * reapplying the stored modes each time.
 */
public class Audio72904$PlaylistManagerReceiver extends BroadcastReceiver {

	final Audio72904 audio;
	
	public Audio72904$PlaylistManagerReceiver(Audio72904 audio) {
		super();
		this.audio = audio;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		// Starts true and is cleared below when there is no service, or when the service is busy
		// with a different playlist.
		boolean updateService = true;
		String action = intent.getAction();
		 if ("com.teldelor.rapmoslim.Audio72904.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service only takes the new playlist if it has none or holds the current one.
				if (audio.audioService == null 
						|| audio.audioService.getPlaylist() != null 
						&& !audio.audioService.getPlaylist().matches(audio.playlist)) {
					updateService = false;
				}
				// Read from preferences before the swap, so the playlist's own modes are
				// overwritten rather than persisted.
				RepeatMode repeatMode = audio.getRepeatMode();
				PlaylistMode playlistMode = audio.getPlaylistMode();
				Playlist loadedPlaylist = Audio72904_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// Stored preferences override any modes carried by the loaded playlist.
					audio.playlist = loadedPlaylist;
					audio.playlist.setRepeatMode(repeatMode);
					audio.playlist.setPlaylistMode(playlistMode);
					// syncServicePlaylist may already give the playlist to the service. The
					// explicit setPlaylist below repeats that only when updateService holds.
					audio.syncServicePlaylist(audio.playlist);
					audio.refreshListAdapter(audio.getListView());
					audio.updateIndicators();
					// The loaded playlist is written back to its file right away.
					audio.savePlaylist();
					if (updateService) {
						// updateService stays true only when audioService is non-null, so this
						// dereference is covered.
						audio.audioService.setPlaylist(audio.playlist);
						audio.audioService.refresh();
					}

					// Seek bar and buttons are refreshed after the service may have received the
					// new playlist, so isPlayingCurrentPlaylist sees the final state.
					audio.updateSeekBar();

					// Restarts the ticker for a paused service, as the Paused case of the service
					// receiver does. The receiver's unregistering in onStop would otherwise leave
					// the ticker off after a reload.
					if (audio.audioService != null 
							&& audio.isPlayingCurrentPlaylist()
							&& audio.audioService.getState() == PlayerState.Paused) {
						audio.startTicker();
					}
				}
		}
		else if ("com.teldelor.rapmoslim.Audio72904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// With no saved playlist, one is built by expanding from resources.
			audio.expandPlaylist();
		}
		else if ("com.teldelor.rapmoslim.Audio72904.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Same precedence as in the loaded branch: no service, or a different non-null service
			// playlist.
			if (audio.audioService == null 
					|| audio.audioService.getPlaylist() != null 
					&& !audio.audioService.getPlaylist().matches(audio.playlist)) {
				updateService = false;
			}
			RepeatMode repeatMode = audio.getRepeatMode();
			PlaylistMode playlistMode = audio.getPlaylistMode();
			Playlist expandedPlaylist = Audio72904_PlaylistManager.getCurrentPlaylist();
			if (expandedPlaylist != null) {
				// Unlike the loaded path, nothing is saved here, because expandPlaylist already
				// asks the manager to save after expanding.
				audio.playlist = expandedPlaylist;
				audio.playlist.setRepeatMode(repeatMode);
				audio.playlist.setPlaylistMode(playlistMode);
				audio.syncServicePlaylist(audio.playlist);
				audio.refreshListAdapter(audio.getListView());
				audio.updateIndicators();
				if (updateService) {
					audio.audioService.setPlaylist(audio.playlist);
					audio.audioService.refresh();
				}
			}
			// The progress indicator is hidden even when the manager returned no playlist.
			audio.hidePlaylistProgress();
		}
		else if ("com.teldelor.rapmoslim.Audio72904.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

		}
		else if ("com.teldelor.rapmoslim.Audio72904.PlaylistManager.broadcast.ERROR".equals(action)) {
			// Uses the manager's status extra key, which carries a PlaylistStatus name.
			String statusValue = intent.getStringExtra(
					"com.teldelor.rapmoslim.PlaylistManager.extra.STATUS");
			if (statusValue != null) {
				// valueOf throws on an unknown status name. Only ERROR_EXPANDING has an effect.
				PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
				switch (status) {
				// An expand error only removes the action bar progress. The activity keeps
				// whatever playlist it had, possibly null.
				case ERROR_EXPANDING :
					audio.hidePlaylistProgress();
					break;
				default :
					break;
				}
			}
		}
	}
}
