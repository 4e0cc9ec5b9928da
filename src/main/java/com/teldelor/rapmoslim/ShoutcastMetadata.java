/*
 * Immutable record of one stream-server status reply: six counters and the current song title, set
 * once in the constructor and read through getters. One shared instance from empty() stands for a
 * lookup with no result, and StreamInfoListener tells it apart from real data by identity, not by
 * comparing fields.
 */
package com.teldelor.rapmoslim;

/**
 * A stream server's status line: listeners, status, bitrate and the song now on air.
 */
final class ShoutcastMetadata {
    // Consumers compare with this very instance to tell a failed lookup.
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int status;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    /**
     * StreamInfoListener calls length() on this for any instance other than EMPTY, so it must not
     * be null there.
     */
    private final String streamTitle;

    /**
     * The fields in the order the status line gives them.
     */
    ShoutcastMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    /**
     * Always returns the same object; a separately built instance with all zeros and "" would not
     * count as empty.
     */
    static ShoutcastMetadata empty() {
        return EMPTY;
    }

    String getStreamTitle() {
        return streamTitle;
    }

    /**
     * 0 while the source is off the air.
     */
    int getStatus() {
        return status;
    }

    int getCurrentListeners() {
        return currentListeners;
    }

    int getUniqueListeners() {
        return uniqueListeners;
    }

    int getPeakListeners() {
        return peakListeners;
    }

    int getMaxListeners() {
        return maxListeners;
    }

    int getBitrate() {
        return bitrate;
    }
}
