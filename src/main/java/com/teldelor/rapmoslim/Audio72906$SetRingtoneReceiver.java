/*
 * Receives the two result broadcasts of SetRingtoneService, success and error, on behalf of the
 * activity handed to its constructor, and takes no action on either.
 */
package com.teldelor.rapmoslim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio72906$SetRingtoneReceiver extends BroadcastReceiver {
        final Audio72906 activity;

        public Audio72906$SetRingtoneReceiver(Audio72906 audio) {
            super();
            activity = audio;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both results are received but need no further handling.
            if("com.teldelor.rapmoslim.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.teldelor.rapmoslim.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
