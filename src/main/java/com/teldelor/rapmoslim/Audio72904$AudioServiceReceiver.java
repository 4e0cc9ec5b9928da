/*
 * Registered by Audio72904.onStart for the player's STATE_CHANGED, POSITION_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR broadcasts, and unregistered in onStop. It
 * holds the activity and writes into it directly: the seek bar, the current time text, the track
 * title, the play and pause buttons and the progress ticker. A state change also redraws the list,
 * so rows follow the player.
 */
package com.teldelor.rapmoslim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Mirrors player broadcasts onto the controls. Every broadcast is ignored unless the service is
 * playing this activity's playlist.
 */
public class Audio72904$AudioServiceReceiver extends BroadcastReceiver {
	
	/**
	 * Package fields such as seekBar, statusText and audioService are read straight from this
	 * activity, so they must stay package-visible.
	 */
	final Audio72904 audio;
	
	/**
	 * @param audio
	 * Audio activity to receive update.
	 */
	public Audio72904$AudioServiceReceiver(Audio72904 audio) {
		super();
		this.audio = audio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The activity's playlist and service are read again on each broadcast, so a playlist swap
		// between broadcasts takes effect at once.
		if (audio.isPlayingCurrentPlaylist()) {
			if ("com.teldelor.rapmoslim.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra(
						"com.teldelor.rapmoslim.extra.STATE");
				// The player type extra is read and the value is dropped.
				intent.getIntExtra(
						"com.teldelor.rapmoslim.extra.PLAYER_TYPE", 0);
				// valueOf throws when the state extra is missing or is not a PlayerState name.
				PlayerState state = PlayerState.valueOf(stateStr);
				switch (state) {
				// Preparing shows the pause button, clears the bar to 0 and sets the time to 0:00
				// before the track starts. The title comes from the service's now-playing text
				// when the service is bound.
				case Preparing :
					if (audio.audioService != null) audio.setTrackTitle(audio.audioService.getNowPlayingText());
					audio.updatePlayPauseButtons(true);
					audio.stopTicker();
					if (audio.seekBar != null) audio.seekBar.setProgress(0);
					audio.setCurrentTimeText("0:00");
					break;
				// Stopped resets the bar and time and shows the play button. resetSeekBar also
				// looks up the seek bar if it has been dropped.
				case Stopped :
					audio.resetSeekBar();
					audio.updatePlayPauseButtons(false);
					audio.stopTicker();
					// The title is cleared on stop unless it already shows the no-track text.
					if (audio.statusText != null && !audio.statusText.equals(audio.getString(R.string.no_track)))
						audio.setTrackTitle("");
					break;
				// Playing reloads max, position and total time from the service. updateSeekBar
				// also posts the one-second refresh.
				case Playing :
					audio.updateSeekBar();
					audio.updatePlayPauseButtons(true);
					audio.stopTicker();
					break;
				case Paused :
					// Paused starts the ticker, while Playing and Preparing stop it.
					audio.updatePlayPauseButtons(false);
					audio.startTicker();
					break;
				default :
					break;
				}
				// Rows are redrawn after every state change. The cast requires the list adapter to
				// extend BaseAdapter.
				BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.teldelor.rapmoslim.broadcast.POSITION_CHANGED".equals(action)) {
				if (audio.seekBar != null) {
					// A missing position extra gives 0, which moves the bar to the start and sets
					// the time text to what TimeFormatter gives for 0.
					int position = intent.getIntExtra("com.teldelor.rapmoslim.extra.SEEK_POSITION", 0);
					audio.seekBar.setProgress(position);
					audio.setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.teldelor.rapmoslim.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.teldelor.rapmoslim.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string. While stopped, other text is blanked
				// unless the current title is null or already shows no-track.
				if (text == null || text.length() == 0) {
					text = audio.getString(R.string.no_track);
				}
				else if (audio.audioService != null 
						&& audio.audioService.getState() == PlayerState.Stopped) {
					if (audio.statusText != null && !audio.statusText.equals(audio.getString(R.string.no_track)))
						text = "";
				}
				// Whatever text results, even an empty one, is also stored in statusText by
				// setTrackTitle.
				audio.setTrackTitle(text);

			}
			else if ("com.teldelor.rapmoslim.broadcast.TRACK_CHANGED".equals(action)) {

			}
			else if ("com.teldelor.rapmoslim.broadcast.ERROR".equals(action)) {
				// A missing message leaves the current title unchanged.
				String msg = intent.getStringExtra("com.teldelor.rapmoslim.extra.ERROR_MESSAGE");
				if (msg != null) audio.setTrackTitle(msg);
			}
		}
	}
	
}
