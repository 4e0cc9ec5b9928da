/*
 * Lifecycle states for playlist jobs.
 */
package com.teldelor.rapmoslim;

/**
 * State of a PlaylistStore or PlaylistBuilder job; CANCELLED is set from the main thread.
 */
enum JobState {
    PENDING, RUNNING, FINISHED, FAILED, CANCELLED
}
