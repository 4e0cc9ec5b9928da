/*
 * Connects Audio72907 to the playback service and reconciles playlists. On connect it stores the
 * service, reports the binding and shows a paused state if needed. It then adopts the service's
 * non-empty playlist when the source matches, or hands the activity's playlist to an empty
 * service. Any pending auto-play runs before onAudioServiceReady.
 */
package com.teldelor.rapmoslim;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection implements ServiceConnection
{
	final Audio72907 audio;

	PlaybackServiceConnection(Audio72907 activity)
	{
		super();
		this.audio = activity;
	}

	public final void onServiceConnected(ComponentName className, IBinder service)
	{
		audio.audioService = (AudioService)((ServiceBinder)service).getService();
		
		audio.audioServiceBound = true;
		audio.onServiceBound();
		
		if(audio.audioService.getState() == PlayerState.Paused)
			audio.showPausedState();
		
		if(audio.playlist != null && audio.audioService != null)
		{
			Playlist servicePlaylist = audio.audioService.getPlaylist();
			
			// A non-empty service playlist from another source is left alone: the activity keeps
			// its own, and the service is neither refreshed nor given the auto-resume setting.
			if(servicePlaylist != null && servicePlaylist.size() != 0)
			{
				// Take over the playlist instance the service already holds
				if(audio.playlist.hasSameSource(servicePlaylist))
				{
					audio.playlist = servicePlaylist;
					audio.audioService.refresh();
					audio.audioService.setAutoResume(Audio72907.isAutoResume());
					
					PlaylistAdapter adapter = (PlaylistAdapter)audio.getListAdapter();
					if(adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
			}
			else
			{
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.refresh();
				audio.audioService.setAutoResume(Audio72907.isAutoResume());
			}

			if(audio.autoPlay)
			{
				audio.handleAutoPlay();
				audio.finishAutoPlay();
			}
		}

		audio.onAudioServiceReady();
	}

	public final void onServiceDisconnected(ComponentName className)
	{
		audio.audioServiceBound = false;
	}
}
