/*
 * Declares what an overlay must answer: whether it is available, whether to show over an activity
 * and over that activity's root view, and whether attaching into a container with an OverlayConfig
 * succeeded. It also reports an int type and an int priority.
 */
package com.teldelor.rapmoslim;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Something that may lay itself over a screen. The app's handlers never show anything.
 */
public abstract class AbstractOverlayHandler {
    protected abstract boolean isAvailable();

    public abstract boolean shouldShow(Activity context);

    protected abstract boolean shouldShowOn(Activity context, View activityView);

    public abstract boolean attachTo(Activity context, ViewGroup container, OverlayConfig config);

    protected abstract int getType();

    protected abstract int getPriority();
}
