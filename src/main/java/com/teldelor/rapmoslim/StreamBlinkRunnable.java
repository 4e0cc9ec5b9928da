package com.teldelor.rapmoslim;

final class StreamBlinkRunnable implements Runnable
{
	final Audio72908 activity;

	StreamBlinkRunnable(Audio72908 likeActivity)
	{
		super();
		this.activity = likeActivity;
	}

	public final void run()
	{
		// Each run flips visibility. INVISIBLE (4) keeps the view's layout space, unlike GONE.
		if(activity.blinkView != null)
		{
			if(activity.blinkVisible)
				activity.blinkView.setVisibility(0);
			else
				activity.blinkView.setVisibility(4);
			activity.blinkVisible = !activity.blinkVisible;
		}
	}
}
