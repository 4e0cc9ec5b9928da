/*
 * Updates the playlist activity's controls from the player service's broadcasts, but only while
 * the service is playing the activity's own playlist. Each action is handled on its own. A state
 * change switches the play and pause buttons, the seek bar and the time ticker, then redraws the
 * list. A position update moves the seek bar and the time label. A text change sets the title, and
 * an error shows its message as the title.
 */
package com.teldelor.rapmoslim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * This broadcast receiver will listen to state change intents from AudioService.
 */
public class Audio72910$AudioServiceReceiver extends BroadcastReceiver {
	/**
	 * The activity whose views and service reference every handler updates; set once in the
	 * constructor.
	 */
	final Audio72910 audio;
	
	public Audio72910$AudioServiceReceiver(Audio72910 audioActivity) {
		super();
		audio = audioActivity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Broadcasts are ignored unless the service's playlist matches the activity's, so the
		// controls never track another playlist's playback.
		if (audio.isPlayingCurrentPlaylist()) {
			if ("com.teldelor.rapmoslim.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.teldelor.rapmoslim.extra.STATE");
				intent.getIntExtra("com.teldelor.rapmoslim.extra.PLAYER_TYPE", 0);
				// The state extra must hold a PlayerState constant name; valueOf throws for any
				// other string and for a missing extra.
				PlayerState playerState = PlayerState.valueOf(stateName);
				switch (playerState) {
					case Preparing:
						if (audio.audioService != null) {
							audio.setTrackTitle(audio.audioService.getNowPlayingText());
						}
						audio.updatePlayPauseButtons(true);
						audio.showPlaybackTime();
						if (audio.seekBar != null) {
							audio.seekBar.setProgress(0);
						}
						audio.setCurrentTimeText("0:00");
						break;
					case Stopped:
						audio.resetSeekBar();
						audio.updatePlayPauseButtons(false);
						audio.showPlaybackTime();
						// On stop the title is cleared, unless it already shows the no-track text.
						if (audio.statusText != null && !audio.statusText.equals(audio.getString(R.string.no_track))) {
							audio.setTrackTitle("");
						}
						break;
					case Playing:
						audio.updateSeekBar();
						audio.updatePlayPauseButtons(true);
						audio.showPlaybackTime();
						break;
					case Paused:
						audio.updatePlayPauseButtons(false);
						audio.pauseTicker();
						break;
					default:
						break;
				}
				// The list is redrawn after every state change so its rows can reflect the new
				// state.
				BaseAdapter adapter = (BaseAdapter)audio.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.teldelor.rapmoslim.broadcast.POSITION_CHANGED".equals(action)) {
				if (audio.seekBar != null) {
					int position = intent.getIntExtra("com.teldelor.rapmoslim.extra.SEEK_POSITION", 0);
					audio.seekBar.setProgress(position);
					audio.setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.teldelor.rapmoslim.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.teldelor.rapmoslim.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows the no-track string. A non-empty text is blanked
				// while the service is stopped, unless the title already shows the no-track
				// string.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = audio.getString(R.string.no_track);
				}
				else {
					if (audio.audioService != null && audio.audioService.getState() == PlayerState.Stopped) {
						if (audio.statusText != null && !audio.statusText.equals(audio.getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				audio.setTrackTitle(nowPlayingText);
			}
			else if ("com.teldelor.rapmoslim.broadcast.TRACK_CHANGED".equals(action)) {
				// Track changes need no update here
			}
			else if ("com.teldelor.rapmoslim.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.teldelor.rapmoslim.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					audio.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
