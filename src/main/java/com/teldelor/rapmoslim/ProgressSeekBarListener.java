/*
 * Turns user drags on the progress bar into seeks. A seek is sent only when canSeek allows it, but
 * the position text follows the thumb either way. Changes not made by the user are ignored.
 */
package com.teldelor.rapmoslim;

import android.widget.SeekBar;

final class ProgressSeekBarListener implements SeekBar.OnSeekBarChangeListener
{
	final Audio72907 activity;

	ProgressSeekBarListener(Audio72907 activity)
	{
		super();
		this.activity = activity;
	}

	public final void onProgressChanged(SeekBar progressBar, int progress, boolean fromUser)
	{
		if(fromUser && activity.audioService != null)
		{
			if(activity.canSeek())
				activity.audioService.seekTo(progress);

			activity.setPositionText(TimeFormatter.format(progress));
		}
	}

	public final void onStartTrackingTouch(SeekBar progressBar)
	{
	}

	public final void onStopTrackingTouch(SeekBar progressBar)
	{
	}
}
