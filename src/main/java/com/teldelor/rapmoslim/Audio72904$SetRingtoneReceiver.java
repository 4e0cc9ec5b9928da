/*
 * Receiver for SetRingtoneService result broadcasts that holds the activity. onReceive compares
 * the action with the ringtone-set and error actions, and neither leads to any change on the
 * screen.
 */
package com.teldelor.rapmoslim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for the ringtone-set and error broadcasts. Neither result changes anything
 * on this screen.
 */
public class Audio72904$SetRingtoneReceiver extends BroadcastReceiver {
	
	final Audio72904 audio;

	public Audio72904$SetRingtoneReceiver(Audio72904 audio) {
		super();
		this.audio = audio;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (!"com.teldelor.rapmoslim.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.teldelor.rapmoslim.SetRingtoneService.ERROR".equals(action);
		}
	}
}
