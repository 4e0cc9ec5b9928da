/*
 * Turns a position in milliseconds into a clock-style string.
 */
package com.teldelor.rapmoslim;

/**
 * Formats a track position for the time labels.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * @return m:ss, or h:mm:ss from one hour up
     */
    static String format(int milliseconds) {
        // Truncates to whole seconds. For example, 3,725,000 ms gives 3725 s and hours 1, with
        // minutes 62 % 60 = 2, so "1:02:05"; 125,400 ms gives "2:05".
        int seconds = milliseconds / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
