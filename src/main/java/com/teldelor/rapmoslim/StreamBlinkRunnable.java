package com.teldelor.rapmoslim;

import android.view.View;

final class StreamBlinkRunnable implements Runnable
{
	final Audio72908 activity;

	StreamBlinkRunnable(Audio72908 activity)
	{
		super();
		this.activity = activity;
	}

	public final void run()
	{
		// Each run flips visibility. INVISIBLE keeps the view's layout space, unlike GONE.
		if(activity.blinkView != null)
		{
			if(activity.blinkVisible)
				activity.blinkView.setVisibility(View.VISIBLE);
			else
				activity.blinkView.setVisibility(View.INVISIBLE);
			activity.blinkVisible = !activity.blinkVisible;
		}
	}
}
