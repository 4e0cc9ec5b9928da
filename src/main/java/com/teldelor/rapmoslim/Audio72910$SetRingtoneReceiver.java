package com.teldelor.rapmoslim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives results from SetRingtoneService. Both success and error broadcasts are currently
 * ignored.
 */
public class Audio72910$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio72910 audio;
	
	public Audio72910$SetRingtoneReceiver(Audio72910 audioActivity) {
		super();
		audio = audioActivity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.teldelor.rapmoslim.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// Nothing to update when the ringtone is set
		}
		else if ("com.teldelor.rapmoslim.SetRingtoneService.ERROR".equals(action)) {
			// Errors need no update here
		}
	}
}
