/*
 * Playback states; renaming a constant changes the string that name() produces.
 */
package com.teldelor.rapmoslim;

/**
 * Playback state, broadcast by name() in com.teldelor.rapmoslim.extra.STATE; the mixed case is
 * part of those stored and broadcast values.
 */
enum PlayerState {
    Preparing, Stopped, Playing, Paused
}
