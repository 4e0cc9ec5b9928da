/*
 * Hands the metadata of a finished lookup back to its screen.
 */
package com.teldelor.rapmoslim;

/**
 * Receives the stream server's status that LiveStreamInfoTask read.
 */
interface LookupCallback {
    void onMetadataReceived(ShoutcastMetadata metadata);
}
