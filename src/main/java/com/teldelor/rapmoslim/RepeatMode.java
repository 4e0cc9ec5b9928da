/*
 * Repeat choices. PlaylistStore also saves them by name(), so renaming one breaks older files.
 */
package com.teldelor.rapmoslim;

/**
 * Stored by name() in the screens' preferences; the UI cycles OFF, ONE_TRACK, ALL_TRACKS.
 */
enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
}
