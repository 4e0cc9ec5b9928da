/*
 * Broadcast receiver holding a reference to the playlist activity; its onReceive takes no action
 * for any intent.
 */
package com.teldelor.rapmoslim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio72910$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio72910 audio;
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
