/*
 * Scrolls the given ScrollView vertically to activity.infoScrollY with x at 0; the offset is read
 * when run, not when the runnable is built.
 */
package com.teldelor.rapmoslim;

import android.widget.ScrollView;

final class ScrollToPositionRunnable2 implements Runnable
{
	final Audio72907 activity;
	final ScrollView scrollView;

	ScrollToPositionRunnable2(Audio72907 activity, ScrollView view)
	{
		super();
		this.activity = activity;
		this.scrollView = view;
	}

	public final void run()
	{
		scrollView.scrollTo(0, activity.infoScrollY);
	}
}
