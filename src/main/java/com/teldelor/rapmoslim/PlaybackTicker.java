/*
 * A self-reposting Runnable on a main-looper Handler: start posts it at once, each run calls the
 * callback and reposts itself 500 ms later, and stop removes the pending post. The callback
 * therefore runs on the UI thread whichever thread calls start.
 */
package com.teldelor.rapmoslim;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a callback on the UI thread every half second while started: the screens blink their
 * current-time label with it while paused.
 */
final class PlaybackTicker implements Runnable {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable callback;

    PlaybackTicker(Runnable callback) {
        this.callback = callback;
    }

    void start() {
        // Removing first keeps a repeated start from running two chains of posts at once.
        handler.removeCallbacks(this);
        handler.post(this);
    }

    void stop() {
        // A stop called from inside the callback finds no pending post to remove, and run reposts
        // afterwards, so the ticking goes on.
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        callback.run();
        // The repost follows the callback, so an exception thrown by the callback ends the chain.
        handler.postDelayed(this, INTERVAL_MS);
    }
}
