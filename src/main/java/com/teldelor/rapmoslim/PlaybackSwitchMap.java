/*
 * Maps the ordinal of each listed constant of PlaylistMode, PlaylistStatus, PlayerState and
 * RepeatMode to a fixed number starting at 1, so the numbers stay the same if an enum is
 * reordered. The arrays are sized by values().length, and unlisted constants read 0.
 */
package com.teldelor.rapmoslim;

final class PlaybackSwitchMap {
    static final int[] playlistMode = new int[PlaylistMode.values().length];
    static final int[] playlistStatus;
    static final int[] playerState;
    static final int[] repeatMode;

    static {
        // Each assignment has its own try, so one constant absent at run time (NoSuchFieldError)
        // only leaves its own slot at 0 while the others are still filled.
        try {
            playlistMode[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            playlistMode[PlaylistMode.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        playlistStatus = new int[PlaylistStatus.values().length];
        try {
            playlistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            playlistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            playlistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        // For example, PlayerState.Paused maps to 4 whatever its ordinal is, and any PlayerState
        // constant not listed here maps to 0.
        playerState = new int[PlayerState.values().length];
        try {
            playerState[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            playerState[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            playerState[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            playerState[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        repeatMode = new int[RepeatMode.values().length];
        try {
            repeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            repeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            repeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }

}
