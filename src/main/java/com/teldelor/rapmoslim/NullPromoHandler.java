/*
 * Promo overlay handler that never appears. Availability, both show checks and attachTo all return
 * false, and type and priority are 0, so nothing is attached to the container.
 */
package com.teldelor.rapmoslim;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NullPromoHandler extends AbstractOverlayHandler {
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
