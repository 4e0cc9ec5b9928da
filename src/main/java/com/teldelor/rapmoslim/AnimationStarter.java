/*
 * Runnable that starts an animation on a view when it runs. It holds the view weakly, so a pending
 * post does not keep the view alive, and it does nothing if the view is gone or GONE.
 */
package com.teldelor.rapmoslim;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

@SuppressWarnings("WeakerAccess") final class AnimationStarter implements Runnable {
    private final WeakReference viewRef;
    private final Animation animation;

    public AnimationStarter(View view, Animation animation) {
        this.viewRef = new WeakReference(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        final View view = (View) viewRef.get();
        final Animation animation = this.animation;
        if (view != null && animation != null && view.getVisibility() != View.GONE) {
            view.startAnimation(animation);
        }
    }
}
