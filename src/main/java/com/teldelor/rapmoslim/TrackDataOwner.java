package com.teldelor.rapmoslim;

/**
 * Whatever holds a TrackData.
 */
interface TrackDataOwner {
}
