/*
 * Callback through which a finished tag lookup delivers its result; the implementations here treat
 * a null info as no tags.
 */
package com.teldelor.rapmoslim;

/**
 * Receives the tags that MetadataLoader or RemoteInfoTask read.
 */
interface TrackInfoCallback2 {
    void onMetadataLoaded(TrackInfo info);
}
