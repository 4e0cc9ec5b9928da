/*
 * Holder that cannot be instantiated; its static load method does nothing.
 */
package com.teldelor.rapmoslim;

/**
 * The app collects no analytics, so there are no settings to load.
 */
final class AnalyticsSettings {
    private AnalyticsSettings() {
    }

    static void load() {
    }
}
