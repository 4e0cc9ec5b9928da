/*
 * Applies the audio service's broadcasts to this screen. State changes switch the play and pause
 * buttons, reset or start the time display and redraw the list. Position changes move the seek bar
 * and the time label, and text changes or errors set the track title. Any broadcast is ignored
 * unless the service holds the same tracks as the activity's playlist, so playback started from
 * another playlist leaves this screen untouched. It reads and writes the activity's
 * package-visible view fields directly.
 */
package com.teldelor.rapmoslim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio72905$AudioServiceReceiver extends BroadcastReceiver {

	/**
	 * Activity whose views and service reference each broadcast updates; set once in the
	 * constructor.
	 */
	final Audio72905 activity;

	public Audio72905$AudioServiceReceiver(Audio72905 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		if (activity.isServicePlayingPlaylist()) {
			if ("com.teldelor.rapmoslim.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent
						.getStringExtra("com.teldelor.rapmoslim.extra.STATE");
				intent.getIntExtra("com.teldelor.rapmoslim.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for a name that is not a PlayerState
				// constant, and NullPointerException if the state extra is missing.
				PlayerState state = PlayerState.valueOf(stateString);
				switch (state) {
				case Preparing:
					if (activity.audioService != null)
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					activity.updatePlayPauseButtons(true);
					if (activity.playbackTicker != null
							&& activity.timeCurrent != null) {
						// Stops the ticker that runs while paused and makes the current-time label
						// visible, so the label is not left in whatever state the ticker last gave
						// it.
						activity.playbackTicker.stop();
						activity.timeCurrent.setVisibility(View.VISIBLE);
					}
					if (activity.seekBar != null)
						activity.seekBar.setProgress(0);
					activity.setCurrentTime("0:00");
					break;
				case Stopped:
					// Reset seek bar
					if (activity.seekBar == null)
						activity.seekBar = (SeekBar) activity
								.findViewById(R.id.seekbar);
					// onStop sets seekBar to null, so the Stopped case looks it up again before
					// resetting it to 0.
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTime("0:00");
					activity.updatePlayPauseButtons(false);
					if (activity.playbackTicker != null
							&& activity.timeCurrent != null) {
						activity.playbackTicker.stop();
						activity.timeCurrent.setVisibility(View.VISIBLE);
					}
					// The title is cleared only when it currently shows something other than the
					// no-track text.
					if (activity.statusText != null
							&& !activity.statusText.equals(activity
									.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;
				case Playing:
					activity.updatePlaybackControls();
					activity.updatePlayPauseButtons(true);
					if (activity.playbackTicker != null
							&& activity.timeCurrent != null) {
						activity.playbackTicker.stop();
						activity.timeCurrent.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					activity.updatePlayPauseButtons(false);
					if (activity.playbackTicker != null) {
						activity.playbackTicker.start();
					}
					break;
				default:
					break;
				}
				// Redraws the list after every state change, whichever state arrived.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.teldelor.rapmoslim.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (activity.seekBar != null) {
					int currentPosition = intent.getIntExtra(
							"com.teldelor.rapmoslim.extra.SEEK_POSITION", 0);
					// The position uses the same unit as the seek bar's maximum, which
					// updatePlaybackControls takes from getDuration.
					activity.seekBar.setProgress(currentPosition);
					activity.setCurrentTime(TimeFormatter
							.format(currentPosition));
				}
			} else if ("com.teldelor.rapmoslim.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.teldelor.rapmoslim.extra.NOW_PLAYING_TEXT");
				// Missing or empty text becomes the no-track string. While the service is stopped,
				// non-empty text becomes "" unless the title already shows the no-track string.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = activity.getString(R.string.no_track);
				} else if (activity.audioService != null
						&& activity.audioService.getState() == PlayerState.Stopped) {
					if (activity.statusText != null
							&& !activity.statusText.equals(activity
									.getString(R.string.no_track)))
						nowPlayingText = "";
				}
				activity.setTrackTitle(nowPlayingText);
			} else if ("com.teldelor.rapmoslim.broadcast.TRACK_CHANGED"
					.equals(action)) {
				// Nothing to do here
			} else if ("com.teldelor.rapmoslim.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.teldelor.rapmoslim.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}

}
