/*
 * Kinds of playlist entry, read from string arrays by parse and tested through two predicates.
 */
package com.teldelor.rapmoslim;

import java.util.Locale;

/**
 * What one entry of a screen's playlist is. The AudioNNNNN_track_types arrays name it in lower
 * case, one string per entry of AudioNNNNN_track_files:
 * "asset" (a file bundled under assets/&lt;playlist folder&gt;/, never downloaded),
 * "remote_file" (an http address, downloadable into the cache),
 * "live_stream" (an http stream, never cached and refused as a ringtone),
 * "remote_playlist" (an http .m3u or .pls file; a playlist holding one is expandable, and the
 * expansion replaces the entry by the playlist's own entries).
 */
enum TrackType {
    ASSET, REMOTE_FILE, LIVE_STREAM, REMOTE_PLAYLIST;

    /**
     * Reads a *_track_types string; an unknown string throws IllegalArgumentException.
     */
    static TrackType parse(String name) {
        // Example: " Remote_File " is trimmed and upper-cased to REMOTE_FILE. Locale.US keeps that
        // mapping the same in every device locale, since a Turkish locale would change how "i" is
        // upper-cased.
        return valueOf(name.trim().toUpperCase(Locale.US));
    }

    boolean isLiveStream() {
        return this == LIVE_STREAM;
    }

    /**
     * True only for ASSET; the three http kinds all count as not local.
     */
    boolean isLocal() {
        return this == ASSET;
    }
}
