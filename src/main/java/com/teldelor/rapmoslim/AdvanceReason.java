/*
 * Two-value enum passed to Playlist.next; Audio72904 passes MANUAL when the next button is pressed
 * while the service plays another playlist.
 */
package com.teldelor.rapmoslim;

/**
 * Why Playlist.next moves on: MANUAL (the user) skips even a repeated track, TRACK_ENDED (the
 * end of playback) repeats it under RepeatMode.ONE_TRACK.
 */
enum AdvanceReason {
    MANUAL, TRACK_ENDED
}
