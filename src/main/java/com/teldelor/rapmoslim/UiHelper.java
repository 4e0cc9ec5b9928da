/*
 * Holds one static hook, init, whose body is empty, so calling it changes nothing.
 */
package com.teldelor.rapmoslim;

import android.app.Activity;

/**
 * Set-up every screen runs in onCreate. The app needs none beyond its theme.
 */
final class UiHelper {
    private UiHelper() {
    }

    static void init(Activity activity) {
    }
}
