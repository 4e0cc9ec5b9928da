/*
 * A holder of static lookups that cannot be instantiated; its one lookup ignores the context
 * argument.
 */
package com.teldelor.rapmoslim;

import android.content.Context;

/**
 * The player the screens start with. The app keeps no preference for it, so it is always the
 * stream player.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
