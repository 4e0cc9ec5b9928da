/*
 * Refreshes the progress bar and position text from the audio service. While the service is
 * playing, it reposts activity.progressUpdater to run again after one second, so updates stop once
 * playback does.
 */
package com.teldelor.rapmoslim;

final class StreamProgressUpdater implements Runnable
{
	final Audio72908 activity;

	StreamProgressUpdater(Audio72908 activity)
	{
		super();
		this.activity = activity;
	}

	public final void run()
	{
		if(activity.audioService == null)
			return;
		if(activity.progressBar == null)
		{
			// Without a progress bar there is nothing to update.
		}
		else
		{
			int progress = activity.audioService.getPosition();
			// When getPosition returns -1, the text shows 0:00 but the bar is still set to -1.
			if(progress != -1)
			{
				activity.progressBar.setProgress(progress);
				activity.setPositionText(TimeFormatter.format(progress));
			}
			else
			{
				activity.progressBar.setProgress(progress);
				activity.setPositionText("0:00");
			}

			if(activity.audioService.isPlaying())
				activity.progressBar.postDelayed(activity.progressUpdater, 1000L);
		}
	}
}
