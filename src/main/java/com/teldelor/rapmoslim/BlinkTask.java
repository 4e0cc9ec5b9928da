/*
 * Each run flips the player's current-time view between visible and invisible, so repeated posting
 * makes it blink; timeVisible holds the state to apply next.
 */
package com.teldelor.rapmoslim;

import android.view.View;

final class BlinkTask implements Runnable {
	final Audio72901 player;
	
	BlinkTask(Audio72901 player) {
		this.player = player;
	}
	
	@Override
	public final void run() {
        if (player.timeCurrentView != null) {
            if (player.timeVisible) {
                player.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                player.timeCurrentView.setVisibility(View.INVISIBLE);
            }

            player.timeVisible = !player.timeVisible;
        }
    }
}
