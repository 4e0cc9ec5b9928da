/*
 * Panel handler with no behaviour: it is never available, both shouldShow and shouldShowOn answer
 * false, and attachTo returns false without adding to the root view group. getType and getPriority
 * both return 0.
 */
package com.teldelor.rapmoslim;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NullPanelHandler extends AbstractOverlayHandler {
    @Override
    protected final boolean isAvailable() {
        return false;
    }

    @Override
    public final boolean shouldShow(Activity activity) {
        return false;
    }

    @Override
    protected final boolean shouldShowOn(Activity activity, View content) {
        return false;
    }

    @Override
    public final boolean attachTo(Activity activity, ViewGroup root, OverlayConfig config) {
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
