/*
 * Progress states of a playlist manager. Because they are stored and broadcast by name(), renaming
 * one breaks values saved earlier.
 */
package com.teldelor.rapmoslim;

/**
 * A PlaylistManager's progress, stored in its preferences and broadcast by name().
 */
enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
