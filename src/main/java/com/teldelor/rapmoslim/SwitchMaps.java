/*
 * Holds lookup tables that turn an enum constant's ordinal into a small case number, so a switch
 * can branch on PlaylistMode, PlaylistStatus, PlayerState and RepeatMode. Each array is sized by
 * its enum's values(). Listed constants get numbers from 1 in the order shown, and unlisted
 * constants keep 0. Every store is wrapped in a NoSuchFieldError catch, so a constant that no
 * longer exists stays unmapped instead of failing class initialization.
 */
package com.teldelor.rapmoslim;

final class SwitchMaps {
    /**
     * Example: SHUFFLE maps to 2 whatever its ordinal is, so reordering the enum's constants does
     * not change which case it reaches.
     */
    static final int[] $SwitchMap$com$teldelor$rapmoslim$PlaylistMode = new int[PlaylistMode.values().length];
    static final int[] $SwitchMap$com$teldelor$rapmoslim$PlaylistStatus;
    static final int[] $SwitchMap$com$teldelor$rapmoslim$PlayerState;
    static final int[] $SwitchMap$com$teldelor$rapmoslim$RepeatMode;

    static{
        try{
            $SwitchMap$com$teldelor$rapmoslim$PlaylistMode[PlaylistMode.SEQUENTIAL.ordinal()]=1;
        }catch(NoSuchFieldError e1){}
        try{
            $SwitchMap$com$teldelor$rapmoslim$PlaylistMode[PlaylistMode.SHUFFLE.ordinal()]=2;
        }catch(NoSuchFieldError e2){}

        $SwitchMap$com$teldelor$rapmoslim$PlaylistStatus = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$com$teldelor$rapmoslim$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e3) {
        }
        try {
            $SwitchMap$com$teldelor$rapmoslim$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e4) {
        }
        try {
            $SwitchMap$com$teldelor$rapmoslim$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e5) {
        }

        $SwitchMap$com$teldelor$rapmoslim$PlayerState = new int[PlayerState.values().length];
        try {
            $SwitchMap$com$teldelor$rapmoslim$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e6) {
        }
        try {
            $SwitchMap$com$teldelor$rapmoslim$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e7) {
        }
        try {
            $SwitchMap$com$teldelor$rapmoslim$PlayerState[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e8) {
        }
        try {
            $SwitchMap$com$teldelor$rapmoslim$PlayerState[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e9) {
        }

        // RepeatMode maps OFF to 1, ONE_TRACK to 2 and ALL_TRACKS to 3; any other constant in that
        // enum reads 0 and matches no numbered case.
        $SwitchMap$com$teldelor$rapmoslim$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$teldelor$rapmoslim$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e10) {
        }
        try {
            $SwitchMap$com$teldelor$rapmoslim$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e11) {
        }
        try {
            $SwitchMap$com$teldelor$rapmoslim$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e12) {
        }
    }
}
