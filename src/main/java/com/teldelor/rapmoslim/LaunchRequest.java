/*
 * A value pair of the activity that starts and the intent it starts.
 */
package com.teldelor.rapmoslim;

import android.app.Activity;
import android.content.Intent;

/**
 * An activity start that ActivityHelper.launch carries out.
 */
final class LaunchRequest {
    /**
     * Both fields are final, so a request cannot be redirected after it is built.
     */
    final Activity activity;
    final Intent intent;

    LaunchRequest(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }
}
