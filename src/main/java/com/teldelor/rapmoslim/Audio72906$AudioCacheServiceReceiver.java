/*
 * Ignores every audio cache broadcast it receives, since onReceive has an empty body.
 */
package com.teldelor.rapmoslim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio72906$AudioCacheServiceReceiver extends BroadcastReceiver {
        Audio72906 activity;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here.
        }
}
