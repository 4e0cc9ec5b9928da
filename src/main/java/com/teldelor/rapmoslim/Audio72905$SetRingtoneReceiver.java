/*
 * Receives the ringtone service's broadcasts, matching each intent against the two actions,
 * RINGTONE_SET and ERROR, that onStart registers it for.
 */
package com.teldelor.rapmoslim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio72905$SetRingtoneReceiver extends BroadcastReceiver {

	final Audio72905 activity;

	public Audio72905$SetRingtoneReceiver(Audio72905 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.teldelor.rapmoslim.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.teldelor.rapmoslim.SetRingtoneService.ERROR"
				.equals(action)) {
		}
	}

}
