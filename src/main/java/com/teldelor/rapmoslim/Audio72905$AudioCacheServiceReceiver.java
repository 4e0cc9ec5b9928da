package com.teldelor.rapmoslim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * No constructor sets the activity field, and onReceive does nothing.
 */
public class Audio72905$AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio72905 activity;
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
