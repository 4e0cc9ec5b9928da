/*
 * Turns the audio service's broadcasts into updates of the owning activity's playback controls. A
 * broadcast is ignored unless isPlayingPlaylist() holds, so events about a queue other than this
 * screen's playlist leave the screen untouched. A state change drives the play/pause buttons, seek
 * bar, progress ticker and title, then redraws the list so the rows follow. A position change
 * moves the seek bar and elapsed time, and now-playing text and error messages replace the title.
 * Track-change broadcasts are accepted without any handling.
 */
package com.teldelor.rapmoslim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio72906$AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Set once by the constructor; each handler reads and writes the activity's
         * package-private fields through it.
         */
        final Audio72906 activity;

        public Audio72906$AudioServiceReceiver(Audio72906 audio) {
            super();
            activity = audio;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            BaseAdapter adapter;
            action = intent.getAction();
            if(activity.isPlayingPlaylist()) {
                if("com.teldelor.rapmoslim.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.teldelor.rapmoslim.extra.STATE");
                    intent.getIntExtra("com.teldelor.rapmoslim.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf needs the extra to hold an exact constant name; a missing extra
                    // or an unknown name throws instead of being skipped.
                    PlayerState playerState = PlayerState.valueOf(state);
                    switch(playerState) {
                        case Playing:
                            // Playing stops the ticker that runs while paused, and stopTicker also
                            // leaves the elapsed time visible.
                            activity.updateSeekBar();
                            activity.updatePlayPauseButtons(true);
                            activity.stopTicker();
                            break;
                        case Paused:
                            activity.updatePlayPauseButtons(false);
                            activity.startTicker();
                            break;
                        case Stopped:
                            activity.resetProgress();
                            activity.updatePlayPauseButtons(false);
                            activity.stopTicker();
                            // A stopped player blanks the title, unless it already shows the
                            // no-track text or no title has been set yet.
                            if(activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                                activity.setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            // Preparing shows the new track's text and puts progress back to zero
                            // before any position for it is known.
                            if(activity.audioService != null) {
                                activity.setTrackTitle(activity.audioService.getNowPlayingText());
                            }

                            activity.updatePlayPauseButtons(true);
                            activity.stopTicker();
                            if(activity.seekBar != null) {
                                activity.seekBar.setProgress(0);
                            }
                            activity.setCurrentTime("0:00");
                            break;
                        default:
                            break;
                    }
                    // The rows are redrawn after every state broadcast, whichever state arrived.
                    adapter = (BaseAdapter)activity.getListAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.teldelor.rapmoslim.broadcast.POSITION_CHANGED".equals(action)) {
                    if(activity.seekBar != null) {
                        // The position uses the same units as the seek bar maximum, which
                        // updateSeekBar takes from the service's duration; TimeFormatter turns it
                        // into the elapsed-time text.
                        int seekPosition = intent.getIntExtra("com.teldelor.rapmoslim.extra.SEEK_POSITION", 0);
                        activity.seekBar.setProgress(seekPosition);
                        activity.setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if("com.teldelor.rapmoslim.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.teldelor.rapmoslim.extra.NOW_PLAYING_TEXT");
                    // Null or empty text falls back to the no-track string.
                    if(nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = activity.getString(R.string.no_track);
                    } else {
                        // Matches the Stopped case: while the service is stopped, new text blanks
                        // the title rather than naming a track, except when the title already
                        // reads no-track.
                        if(activity.audioService != null &&
                           activity.audioService.getState() == PlayerState.Stopped &&
                           activity.statusText != null &&
                           !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    activity.setTrackTitle(nowPlayingText);
                } else if("com.teldelor.rapmoslim.broadcast.TRACK_CHANGED".equals(action)) {
                } else if("com.teldelor.rapmoslim.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.teldelor.rapmoslim.extra.ERROR_MESSAGE");
                    // A missing error message leaves the title as it was.
                    if(errorMessage != null) {
                        activity.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
