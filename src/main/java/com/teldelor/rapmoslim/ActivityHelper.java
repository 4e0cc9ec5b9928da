/*
 * Static hooks that Audio72904 calls from its lifecycle methods and from onBackPressed. Every hook
 * has an empty body except launch, which starts the activity held in a LaunchRequest.
 */
package com.teldelor.rapmoslim;

import android.app.Activity;

/**
 * Hooks every screen calls from its lifecycle, and the start of another activity. The app plugs
 * nothing into the hooks.
 */
final class ActivityHelper {
    /**
     * The private constructor keeps this class from being instantiated; all members are static.
     */
    private ActivityHelper() {
    }

    static void onCreate(Activity activity) {
    }

    static void onStart(Activity activity) {
    }

    static void onResume(Activity activity) {
    }

    static void onPause(Activity activity) {
    }

    static void onStop(Activity activity) {
    }

    static void onDestroy(Activity activity) {
    }

    static void onRestart() {
    }

    static void onBackPressed(Activity activity) {
    }

    static void prepare() {
    }

    /**
     * Only request.intent is read, and it is started from the given activity, so it runs in that
     * activity's task.
     */
    static void launch(Activity activity, LaunchRequest request) {
        activity.startActivity(request.intent);
    }
}
