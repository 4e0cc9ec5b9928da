/*
 * Overlay handler that reports itself unavailable and declines every request to show. attachTo
 * returns false without touching the container, and type and priority are 0, so it can occupy an
 * AbstractOverlayHandler slot inertly.
 */
package com.teldelor.rapmoslim;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NullOverlayHandler extends AbstractOverlayHandler {
    @Override
    protected final boolean isAvailable() {
		return false;
	}

	@Override
	public final boolean shouldShow(Activity context) {
		return false;
	}

	@Override
	protected final boolean shouldShowOn(Activity context, View activityView) {
		return false;
	}

	@Override
	public final boolean attachTo(Activity context, ViewGroup container, OverlayConfig config) {
		return false;
	}

    @Override
    protected final int getType() {
		return 0;
	}

    @Override
    protected final int getPriority() {
		return 0;
	}
}
