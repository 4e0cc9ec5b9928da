/*
 * Receiver for cache-service broadcasts. It has a package-visible Audio72904 field and no
 * constructor, and onReceive does nothing with the intent.
 */
package com.teldelor.rapmoslim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives audio cache broadcasts, but every intent is ignored.
 */
public class Audio72904$AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio72904 audio;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Nothing to do.
	}
}
