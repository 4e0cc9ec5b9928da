package com.teldelor.rapmoslim;

final class BlinkRunnable implements Runnable
{
	final Audio72907 activity;

	BlinkRunnable(Audio72907 likeActivity)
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
