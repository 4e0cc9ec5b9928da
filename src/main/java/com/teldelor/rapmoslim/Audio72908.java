/*
 * Runs one fixed playlist screen and its playback controls on top of AudioService. onCreate gets
 * the playlist in one of two ways: it builds it straight from the track resource arrays, or it
 * asks Audio72908_PlaylistManager to load it, in which case PlaylistManagerReceiver later swaps in
 * the loaded or expanded list. onStart binds the audio and cache services and registers the three
 * receivers, and onStop saves an expandable playlist and undoes all of that, so broadcasts are
 * only handled between those two callbacks. Almost every method shares the fields playlist and
 * audioService. updatePlayerService and isPlayingPlaylist decide whether the service is working on
 * this screen's list, and that decides whether the seek bar, buttons and title follow player
 * broadcasts. Repeat and shuffle modes persist in a named preferences file, the scroll position in
 * the activity's own preferences, and dialog and refresh flags in the saved instance bundle.
 */
package com.teldelor.rapmoslim;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.IOException;

/**
 * Shows one fixed playlist with playback controls bound to AudioService. The playlist is built
 * from the track resource arrays, or loaded and expanded through Audio72908_PlaylistManager when
 * it is expandable.
 */
public class Audio72908 extends SherlockListActivity implements View.OnClickListener
{
    /**
     * Every load, save and expand request sent to Audio72908_PlaylistManager carries this one file
     * name, so all three requests act on the same stored playlist.
     */
    private static final String FILENAME = "Audio72908_playlist.json";
    /**
     * Every playlist this class builds gets this name, both the resource-built list in onCreate
     * and the shell sent for expansion in expandPlaylist.
     */
    private static final String CURRENT_PLAYLIST_ID = "Audio72908/playlist_499152_503402_72908";
    /**
     * These four array IDs are passed to PlaylistBuilder.setResources in onCreate and as int
     * extras in the expand intent. Playlist.isExpandable reads the types and files arrays to
     * choose which of the two paths onCreate takes.
     */
    private static final int TRACK_FILES_RESID = R.array.Audio72908_track_files;
    private static final int TRACK_TITLES_RESID = R.array.Audio72908_track_titles;
    private static final int TRACK_DESCRIPTIONS_RESID = R.array.Audio72908_track_descriptions;
    private static final int TRACK_TYPES_RESID = R.array.Audio72908_track_types;

    /**
     * These keys are stored through getPreferences, the activity's own file. The two mode keys
     * below live in the file named by PREFERENCES_NAME.
     */
    private static final String SHAREDPREF_PLAYERSTATE_KEY = "playerState";
    /**
     * saveListPosition writes the current index under this key, next to the player state name, and
     * only when a playlist exists.
     */
    private static final String SHAREDPREF_TRACKNUM_KEY = "currentTrack";
    /**
     * saveListPosition writes the first visible row and its pixel offset under these keys, and
     * updateListAdapter passes them to setSelectionFromTop.
     */
    private static final String SHAREDPREF_LISTINDEX_KEY = "listIndex";
    private static final String SHAREDPREF_LISTTOP_KEY = "listTop";
    /**
     * getRepeatMode and getPlaylistMode read this named file, and setRepeatMode and setShuffleMode
     * write it, so the modes persist apart from the scroll keys.
     */
    private static final String PREFERENCES_NAME = "com.teldelor.rapmoslim.AudioActivity";
    /**
     * Both mode keys hold enum constant names written with name(). A value that does not parse
     * back through valueOf makes the getters throw.
     */
    private static final String SHAREDPREF_PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String SHAREDPREF_REPEAT_MODE_KEY = "REPEAT_MODE";
    
    /**
     * onSaveInstanceState writes all of the instance-state keys below. onCreate reads them back,
     * except the list state, which onRestoreInstanceState reads.
     */
    private static final String LISTSTATE_KEY = "listState";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String INFO_ARTIST_KEY = "TrackInfoArtist";
    /**
     * This key stores and restores the infoGenre field in both directions, and onPrepareDialog
     * shows that field in the year row of the info dialog.
     */
    private static final String INFO_YEAR_KEY = "TrackInfoYear";
    private static final String INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * SetRingtoneReceiver is registered for these two actions in onStart and unregistered in
     * onStop.
     */
    private static final String RINGTONE_RECEIVER_INFO_RINGTONE_SET = "com.teldelor.rapmoslim.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_RECEIVER_INFO_ERROR = "com.teldelor.rapmoslim.SetRingtoneService.ERROR";

    /**
     * onStart registers PlaylistManagerReceiver for all five of these result actions. Only LOADED,
     * NOT_LOADED, EXPANDED and ERROR change anything on screen.
     */
    private static final String PLAYLIST_MANAGER_RECEIVER_INFO_PLAYLIST_LOADED = "com.teldelor.rapmoslim.Audio72908.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_MANAGER_RECEIVER_INFO_PLAYLIST_NOT_LOADED = "com.teldelor.rapmoslim.Audio72908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_MANAGER_RECEIVER_INFO_PLAYLIST_SAVED = "com.teldelor.rapmoslim.Audio72908.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_MANAGER_RECEIVER_INFO_PLAYLIST_EXPANDED = "com.teldelor.rapmoslim.Audio72908.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_MANAGER_RECEIVER_INFO_ERROR = "com.teldelor.rapmoslim.Audio72908.PlaylistManager.broadcast.ERROR";

    /**
     * onCreateDialog and onPrepareDialog switch on these IDs. The context menu's track info action
     * shows PROGRESS_DIALOG_ID, and preparing that dialog starts the metadata lookup.
     */
    private static final int ABOUT_DIALOG_ID = 0;
    static final int INFO_DIALOG_ID = 2;
    static final int PROGRESS_DIALOG_ID = 3;

    /**
     * The field is static and private and no code here assigns it, so isAutoResume reports true
     * for every instance.
     */
    private static boolean autoResume = true;
    /**
     * All instances share this one helper. onCreate uses it to resolve the theme named classic
     * before the action bar is set up.
     */
    private static ThemeHelper themeHelper = new ThemeHelper();

    /**
     * -1 means the theme mode has not been read yet; onCreate fills it in.
     */
    int themeMode = -1;
    /**
     * onStart reloads this from PodcastPreferences on every start. Until then it holds STREAM.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * onCreate sets this only on a fresh start. updateListAdapter clears it after the one autoplay
     * check that needs both a playlist and a bound service.
     */
    boolean autoPlay;
    /**
     * onRetainNonConfigurationInstance sets this flag and every onPause clears it, so it is true
     * only between those two calls.
     */
    private boolean configurationRetained;
    /**
     * onSaveInstanceState writes this parcelled scroll state and onRestoreInstanceState reads it
     * back. onResume applies it once and then clears it.
     */
    private Parcelable listState;
    /**
     * onCreateDialog inflates this view and onPrepareDialog fills it. It stays null until the info
     * dialog has been created for the first time.
     */
    private View trackInfoView;
    /**
     * onCreateOptionsMenu sets this only when needRefreshAction is true and nulls it otherwise.
     * showRefreshProgress and hideRefreshProgress act on it only while it is non-null.
     */
    private MenuItem refreshItem;
    /**
     * This is true while a spinner request is waiting for refreshItem to exist.
     * onCreateOptionsMenu replays it, and it survives recreation through the saved bundle.
     */
    private boolean progressPending;
    /**
     * When false, onCreateOptionsMenu removes the refresh item. It is set from playlistExpandable
     * in onCreate, or restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * showToast creates this on first use and reuses it afterwards, so each message replaces the
     * previous one instead of queueing.
     */
    private Toast toast = null;
    /**
     * onStop clears this flag. Together with bindPending it decides whether onStart binds the
     * audio service and whether onStop unbinds it.
     */
    boolean audioServiceBound = false;
    /**
     * onStart and playTrack set this when they request a bind, so a second bind is not started
     * while the first is still pending. onStop resets it.
     */
    private boolean bindPending = false;
    /**
     * onCreateContextMenu, onContextItemSelected and onCreateOptionsMenu read these feature
     * switches, and each one starts true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, the list comes through Audio72908_PlaylistManager instead of directly from
     * resources. It also makes onStop save the playlist and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * This offset is added to a list row position to get a playlist index. At its starting value
     * of 0, row 4 maps to playlist index 4.
     */
    private int positionOffset;
    boolean blinkVisible = false;

    /**
     * The handler is created with the activity on the main thread, so runnables posted to it run
     * there. onPrepareDialog posts the asset-failure runnable through it.
     */
    private final Handler handler = new Handler();
	/**
	 * onCreate reads the display rotation into this field at its end. -1 means it has not been
	 * read yet.
	 */
	private int rotation = -1;

	/** Tasks */
	LoadTask infoTask;

	/** Services */
	AudioService audioService;
	/**
	 * This is null while the cache service is unbound. The context-menu cache actions call it
	 * directly when it is set, and otherwise start AudioCacheService with an intent.
	 */
	AudioCacheService cacheService;
	AudioCacheApi fetchTask;

	/**
	 * The ticker drives a StreamBlinkRunnable bound to this activity. showPausedState starts it,
	 * and every other state broadcast stops it and leaves the time view visible.
	 */
	PlaybackTicker playbackTicker = new PlaybackTicker(new StreamBlinkRunnable(this));
	/**
	 * This is the list the screen shows. PlaylistManagerReceiver replaces it wholesale, and the
	 * adapter and service are pointed at each new object after the swap.
	 */
	Playlist playlist;

	/** Broadcast Receivers */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * updateSeekBar looks the seek bar up again on every call, and onStop clears the cached
     * reference. The Stopped case also looks it up when the reference is null.
     */
    SeekBar progressBar;
    /**
     * setPositionText finds this current-time view lazily. The receivers set it back to visible
     * whenever they stop the ticker.
     */
    TextView blinkView;
    boolean cacheServiceBound;

	/** Track info */
	AudioItem trackInfoItem;
	/**
	 * These track info strings survive recreation through the saved bundle, and onPrepareDialog
	 * shows them. A null or empty field hides its heading, line and text.
	 */
	String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoGenre;
    String infoStreamStats;
    String infoDescription;
    /**
     * This holds the last text passed to setTrackTitle. It is saved across recreation and compared
     * with the no_track string in both the Stopped case and the now-playing handler.
     */
    String statusText;

    /**
     * These views are cached on first lookup. playTrack and onStop null trackTitleView so that the
     * next updateSeekBar sets the title again.
     */
    private TextView totalTimeView;
    private TextView trackTitleView;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private ImageView backgroundImage;
	/**
	 * bindService and unbindService for AudioService both use this one connection object, because
	 * Android matches an unbind to the connection that was passed when binding.
	 */
	private ServiceConnection serviceConnection = new StreamServiceConnection(this);

	/**
	 * This is true while the info dialog is meant to show. It is saved across recreation, and when
	 * restored as true it makes onCreate load the playlist with a zero age limit.
	 */
	boolean infoDialogShown;
	/**
	 * The cache service is bound with this connection in every onStart and unbound with it in
	 * every onStop.
	 */
	private ServiceConnection cacheConnection = new StreamCacheServiceConnection(this);
	/**
	 * updateSeekBar posts this runnable with a one-second delay, but only while the service
	 * reports that it is playing.
	 */
	Runnable progressUpdater = new StreamProgressUpdater(this);

	
	/**
	 * Updates the controls from player broadcasts. Every broadcast is ignored unless the service
	 * is playing this activity's playlist, so another playlist's state never shows here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * The receiver keeps an explicit reference to the activity and reads and writes its fields
		 * and views directly.
		 */
		final Audio72908 activity;

		public AudioServiceReceiver(Audio72908 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// isPlayingPlaylist needs both audioService and playlist. Before the service binds or
			// the playlist arrives, every broadcast is dropped here.
			if (activity.isPlayingPlaylist())
			{
				if ("com.teldelor.rapmoslim.broadcast.STATE_CHANGED".equals(action))
				{
					String stateStr = intent.getStringExtra("com.teldelor.rapmoslim.extra.STATE");
					intent.getIntExtra("com.teldelor.rapmoslim.extra.PLAYER_TYPE", 0);
					// The state extra must be the exact name of a PlayerState constant; a missing
					// or unknown name makes valueOf throw.
					PlayerState state = PlayerState.valueOf(stateStr);

					// Switching on the parsed state relies on the service sending only names that
					// valueOf accepts. States other than the four handled here fall through to the
					// adapter refresh.
					switch (state)
					{
						case Stopped: // media stopped
						{
							// Clear seekbar and time view
							if (activity.progressBar == null)
								activity.progressBar = (SeekBar) activity.findViewById(R.id.seekbar);
							
							// The null check stays because findViewById can still return null when
							// the layout has no seek bar.
							if (activity.progressBar != null)
								activity.progressBar.setProgress(0);
							
							activity.setPositionText("0:00");
							
							// Passing false always shows the play button, whichever playlist the
							// service holds.
							activity.updatePlayPauseButtons(false);
							
							// Both the ticker and the time view must exist before the ticker is
							// stopped. The view is then forced visible, so a blink that was cut
							// off mid-cycle does not leave the time hidden.
							if (activity.playbackTicker != null && activity.blinkView != null)
							{
								activity.playbackTicker.stop();
								activity.blinkView.setVisibility(View.VISIBLE);
							}
							
							// A no_track status stays visible; any other title is cleared when
							// playback stops.
							if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
								activity.setTrackTitle("");
							
							break;
						}
						
						case Preparing: // preparing for playback
						{
							// The title is read from the service instead of from this broadcast,
							// so it is filled in even before a now-playing broadcast arrives.
							if (activity.audioService != null)
								activity.setTrackTitle(activity.audioService.getNowPlayingText());
							activity.updatePlayPauseButtons(true);
							
							if (activity.playbackTicker != null && activity.blinkView != null)
							{
								activity.playbackTicker.stop();
								activity.blinkView.setVisibility(View.VISIBLE);
							}
							
							// Unlike the Stopped case, this does not look the seek bar up. A null
							// reference just skips the reset.
							if (activity.progressBar != null)
								activity.progressBar.setProgress(0);
							
							activity.setPositionText("0:00");
							break;
						}
						
						case Playing: // playing
						{
							isSeekBarUpdateEnabled();
							// updateSeekBar reads the duration and position from the service and
							// sets them on the bar. While the service is playing, it also posts
							// the next refresh.
							activity.updateSeekBar();
							activity.updatePlayPauseButtons(true);
	
							if (activity.playbackTicker != null && activity.blinkView != null)
							{
								activity.playbackTicker.stop();
								activity.blinkView.setVisibility(View.VISIBLE);
							}
	
							break;
						}
						
						// Only Paused starts the ticker. Every other state stops it and forces the
						// time view visible again.
						case Paused: // paused
						{
							// showPausedState shows the play button and starts the ticker, which
							// is the only place the ticker starts for a state broadcast.
							activity.showPausedState();
							break;
						}
						
						default:
							break;
					}
					
					// Make sure that the list view is up-to-date
					BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
					// Notifying the adapter redraws every row, so the rows reflect the new player
					// state straight away.
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.teldelor.rapmoslim.broadcast.POSITION_CHANGED".equals(action))
				{
					// The position is applied only once the seek bar has been found; otherwise the
					// broadcast changes nothing.
					int newPosition = 0;

					if (activity.progressBar != null)
					{
						// The extra is read only when the bar exists. It uses the same unit as the
						// bar's maximum, which updateSeekBar sets from getDuration.
						newPosition = intent.getIntExtra("com.teldelor.rapmoslim.extra.SEEK_POSITION", 0);
						activity.progressBar.setProgress(newPosition);
						// The bar and the text are set from the same value, so they never show
						// different positions.
						activity.setPositionText(TimeFormatter.format(newPosition));
					}
					else
						isSeekBarRetryEnabled();
				}
				else if ("com.teldelor.rapmoslim.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					isNowPlayingUpdateEnabled();
					String nowPlayingText = intent.getStringExtra("com.teldelor.rapmoslim.extra.NOW_PLAYING_TEXT");
					// An empty or missing text shows the no_track string, which the Stopped case
					// above then leaves in place.
					if (nowPlayingText == null || nowPlayingText.length() == 0)
						nowPlayingText = activity.getString(R.string.no_track);
					else
					{
						// state stays null when the service is gone, and then the new text is
						// kept.
						PlayerState state = null;
						if (activity.audioService != null)
							state = activity.audioService.getState();
						
						// Clear the text while the service is stopped and a status message is shown
						if (state == PlayerState.Stopped && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
							nowPlayingText = "";
					}
					
					// Every branch of this handler ends in setTrackTitle, so statusText always
					// matches what the title view shows.
					activity.setTrackTitle(nowPlayingText);
				}
				else if ("com.teldelor.rapmoslim.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.teldelor.rapmoslim.broadcast.ERROR".equals(action))
				{
					// A broadcast without a message leaves the current title as it is.
					String error = intent.getStringExtra("com.teldelor.rapmoslim.extra.ERROR_MESSAGE");
					if (error != null)
						activity.setTrackTitle(error);
				}
					
			}
		}
	}

	/**
	 * Receives the results of load, expand, save and error requests sent to
	 * Audio72908_PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		final Audio72908 activity;

		public PlaylistManagerReceiver(Audio72908 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Actions are compared with the constants that onStart registers. An action not in the
			// filter never reaches this method.
			final String action = intent.getAction();
			if (PLAYLIST_MANAGER_RECEIVER_INFO_PLAYLIST_LOADED.equals(action))
			{
				// needsRestart is computed before activity.playlist is replaced, so it compares
				// the service against the playlist this activity showed before the load. It is
				// true when the service has no playlist yet or still holds that old one. In that
				// case the service is handed the loaded playlist and synced, even if
				// updatePlayerService left it untouched.
				boolean needsRestart = activity.audioService != null &&
										(activity.audioService.getPlaylist() == null ||
										 activity.audioService.getPlaylist().matches(activity.playlist));
				// The modes are read from preferences before the swap, and the setters below
				// override whatever modes the loaded playlist came with.
				RepeatMode repeatMode = activity.getRepeatMode();
				PlaylistMode playlistMode = activity.getPlaylistMode();
				// The manager hands the result back through a static accessor, not in the intent,
				// so the playlist is read from there on each broadcast.
				Playlist loadedPlaylist = Audio72908_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// The field must be replaced before updatePlayerService runs, because
					// updatePlayerService compares the service's list with this field.
					activity.playlist = loadedPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);

					// updatePlayerService keeps the service on its playing track when the new list
					// matches. It returns without touching the service when the service holds an
					// unrelated list.
					activity.updatePlayerService(activity.playlist);
					// The adapter gets the new playlist object and the list is scrolled back to
					// the saved position. The one autoplay check may also run here.
					activity.updateListAdapter(activity.getListView());
					activity.updateShuffleIndicator(activity.getPlaylistMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());
					// The loaded playlist is written back through the manager. The expanded branch
					// below does not save, because expandPlaylist already asks the manager to save
					// after expanding.
					activity.savePlaylist();
					
					// This block only uses audioService when needsRestart is true, and
					// needsRestart can only be true when audioService was non-null.
					if (needsRestart)
					{
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
					
					isSeekBarUpdateEnabled();
					// The seek bar is refreshed for the new list, because isPlayingPlaylist now
					// compares the service against it.
					activity.updateSeekBar();
					isSeekBarRetryEnabled();
					
					// This matches the Paused case in AudioServiceReceiver: while the service sits
					// paused on this playlist, the progress ticker runs.
					if (activity.audioService != null && activity.isPlayingPlaylist() && activity.audioService.getState() == PlayerState.Paused)
					{
						if (activity.playbackTicker != null)
							activity.playbackTicker.start();
					}

					isCacheStateUpdateEnabled();
				}
			}
			else if (PLAYLIST_MANAGER_RECEIVER_INFO_PLAYLIST_NOT_LOADED.equals(action))
			{
				// A load that produced no playlist falls back to rebuilding it from the track
				// resources.
				activity.expandPlaylist();
			}
			else if (PLAYLIST_MANAGER_RECEIVER_INFO_PLAYLIST_EXPANDED.equals(action))
			{
				// As in the loaded branch, this is evaluated before the field is swapped, so it
				// compares the service with the list that was shown before the expand.
				boolean needsRestart = activity.audioService != null &&
										(activity.audioService.getPlaylist() == null ||
										 activity.audioService.getPlaylist().matches(activity.playlist));
				RepeatMode repeatMode = activity.getRepeatMode();
				PlaylistMode playlistMode = activity.getPlaylistMode();
				Playlist expandedPlaylist = Audio72908_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					// The expanded list replaces the field, and the stored repeat and playlist
					// modes are laid over it, just as in the loaded branch.
					activity.playlist = expandedPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);

					// The same sequence follows as for a loaded list: service, adapter, indicators
					// and then the forced restart. No save is requested here.
					activity.updatePlayerService(activity.playlist);
					activity.updateListAdapter(activity.getListView());
					activity.updateShuffleIndicator(activity.getPlaylistMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());
					
					if (needsRestart)
					{
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}

					isCacheStateUpdateEnabled();
				}
				// The refresh spinner is hidden even when the manager returned no playlist, so it
				// does not stay up after an expand ends.
				activity.hideRefreshProgress();
			}
			else if (PLAYLIST_MANAGER_RECEIVER_INFO_PLAYLIST_SAVED.equals(action))
			{
			}
			else if (PLAYLIST_MANAGER_RECEIVER_INFO_ERROR.equals(action))
			{
				// Hide the refresh progress if expanding the playlist failed.
				String statusStr = intent.getStringExtra("com.teldelor.rapmoslim.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					// The status extra must be the exact name of a PlaylistStatus constant, or
					// valueOf throws. Only an expand failure is acted on, since that is the case
					// that leaves the refresh spinner showing.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							activity.hideRefreshProgress();
							break;
						}

						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * This receiver holds the activity in the same way as the other two receivers.
		 */
		final Audio72908 activity;

		public SetRingtoneReceiver(Audio72908 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if (RINGTONE_RECEIVER_INFO_RINGTONE_SET.equals(action))
			{
			}
			else if (RINGTONE_RECEIVER_INFO_ERROR.equals(action))
			{
			}
		}
	}

	public static class AudioCacheServiceReceiver extends BroadcastReceiver
	{
	    /**
	     * This static receiver is not created or registered anywhere in this class.
	     */
	    Audio72908 activity;

	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        isCacheStateUpdateEnabled();
	    }
	}

    // Switches checked by the receivers; their results are not used.
    private static boolean isSeekBarUpdateEnabled()
    {
        return true;
    }

    private static boolean isSeekBarRetryEnabled()
    {
        return false;
    }

    private static boolean isNowPlayingUpdateEnabled()
    {
        return true;
    }

    private static boolean isCacheStateUpdateEnabled()
    {
        return false;
    }

    // StreamServiceConnection hands this to AudioService.setAutoResume.
    static boolean isAutoResume()
    {
        return autoResume;
    }

    /**
     * Builds the listening_to text for one item. Example: title "T", artist "A", no album, year
     * "Y" gives "T (A, Y)". A link item then appends a space and its URI. An item without a title
     * uses its URI alone; with neither, or for a null item, the result is empty.
     */
    private String buildTrackTitle(AudioItem item)
    {
        StringBuilder builder = new StringBuilder();
        if (item != null)
        {
            String title = item.getTitle();
            if (title != null && title.length() > 0)
            {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                builder.append(title);
                // The parenthesised part joins the non-empty values in artist, album, year order
                // with commas. For example, album "B" and year "Y" without an artist give "T (B,
                // Y)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    builder.append(" (");
                    if (hasArtist)
                    {
                        builder.append(artist);
                        if (hasAlbum)
                            builder.append(", ").append(album);
                        if (hasYear)
                            builder.append(", ").append(year);
                    }
                    else if (hasAlbum)
                    {
                        builder.append(album);
                        if (hasYear)
                            builder.append(", ").append(year);
                    }
                    else if (hasYear)
                        builder.append(year);
                    builder.append(")");
                }
                // Link items add their URI after the title part. The space is added only when text
                // already precedes the URI.
                if (item.shouldShareUri())
                {
                    if (builder.length() > 0)
                        builder.append(" ");
                    builder.append(item.getUri());
                }
            }
            else
            {
                // An untitled item shows its URI alone, and shouldShareUri is not checked in this
                // branch.
                String fileName = item.getUri();
                if (fileName != null && fileName.length() > 0)
                    builder.append(item.getUri());
            }
        }

        // listening_to is a format string that takes the built text as its argument. Returning an
        // empty string lets callers fall back to the app title.
        return builder.length() > 0 ? getString(R.string.listening_to, builder.toString()) : "";
    }

    /**
     * Hands newPlaylist to the service while keeping the service on the track it is playing.
     * Nothing happens when either the service or newPlaylist is null. When the service already
     * holds a different list that does not match newPlaylist, the method returns and the service
     * keeps its own playlist. Otherwise the old current index is kept if it still points at the
     * playing item. If not, the playing item is looked up in newPlaylist, first as an item and
     * then by URI. Example: old index 3 still holds the playing item, so newPlaylist's current
     * index becomes 3. If the item is not at 3 but is found at 5 in newPlaylist, the index becomes
     * 5. An index that is not valid in newPlaylist leaves newPlaylist's own current index
     * unchanged.
     */
    private void updatePlayerService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			// A null value means the service has no list yet, and it simply takes newPlaylist with
			// no index search.
			Playlist originalPlaylist = audioService.getPlaylist();

			if (originalPlaylist != null)
			{
				Playlist.reset();
				
				// The field playlist has already been set to newPlaylist by the receivers, so this
				// compares the service's list with the incoming one. When they are identical, no
				// index is moved and only the player state is copied.
				if (!originalPlaylist.isIdentical(playlist))
				{
					if (!originalPlaylist.matches(newPlaylist))
						return;

					// Use old position if it matches the playing item, else look the
					// playing item up in the new playlist.
					int oldPos = originalPlaylist.getCurrentIndex();
					// The old index is kept only if it is not -1 and the item at that index is the
					// one the service is playing. Either failure forces a search in newPlaylist.
					if (oldPos == -1 || !AudioItem.isSame(originalPlaylist.getItem(oldPos), audioService.getCurrentItem()))
					{
					    AudioItem playingItem = audioService.getCurrentItem();
					    
					    if (playingItem != null)
					    {
					        // The item lookup runs first. The URI lookup is the fallback when
					        // indexOf finds nothing.
					        int songIndex = newPlaylist.indexOf(playingItem);
					        
					        if (songIndex == -1)
					            songIndex = newPlaylist.indexOfUri(playingItem.getUri());

					        oldPos = songIndex;
					    }
					    else
					        oldPos = -1;
					}
					
					// isValidIndex filters out the -1 that both lookups return when nothing
					// matches, as well as any index past the end of the new list.
					if (newPlaylist.isValidIndex(oldPos))
						newPlaylist.setCurrentIndex(oldPos);
				}
				
				// newPlaylist takes the service's player state before it replaces the service's
				// playlist, so the state survives the swap.
				newPlaylist.setPlayerState(audioService.getState());
			}

			// The service receives newPlaylist and then refresh, in the same order as everywhere
			// else in this class.
			audioService.setPlaylist(newPlaylist);
            
			audioService.refresh();
		}
	}

    // The steps StreamServiceConnection runs once the service is bound: the controls, a paused
    // service's state, the first show's autoplay (when autoPlay is set) and the indicators.
    final void onServiceBound()
    {
        // This is the first of the steps run in turn once the service is bound. It shows position,
        // duration and buttons for the current state.
        updateSeekBar();
    }

    final void showPausedState()
    {
        // The paused state shows the play button and starts the ticker, whose runnable works on
        // this activity.
        updatePlayPauseButtons(false);
        if (playbackTicker != null)
            playbackTicker.start();
    }

    final void handleAutoPlay()
    {
        // This gives the current playlist to the service while keeping the track that is playing.
        updatePlayerService(playlist);
    }

    final void finishAutoPlay()
    {
        // This sets up or re-points the adapter, and it also runs the one autoplay check now that
        // a service exists.
        updateListAdapter(getListView());
    }

    final void onAudioServiceReady()
    {
        // The indicators take the stored modes, not the service's modes.
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // The track-info callbacks end a lookup with these two, so a later save records none.
    final void clearInfoTask()
    {
        infoTask = null;
    }

    final void resetInfoLookup()
    {
        trackInfoItem = null;
    }

    void updateListAdapter(ListView listView)
    {
        if (listView != null)
        {
            // The adapter is created on the first call and afterwards only given the new playlist,
            // so the list view keeps a single adapter.
            if (getListAdapter() == null)
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio72908));
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // The scroll position lives in the activity's own preferences file from
            // getPreferences, separate from the PREFERENCES_NAME file that holds the modes. The
            // defaults 0 and 0 put the first row at the top.
            SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
            // Scroll restoring runs on every call, including each playlist swap from the
            // receivers, so the list returns to the last saved row each time.
            if (sharedPref != null)
            {
                int listIndex = sharedPref.getInt(SHAREDPREF_LISTINDEX_KEY, 0);
                int listTop = sharedPref.getInt(SHAREDPREF_LISTTOP_KEY, 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // autoPlay is cleared only here, once both the playlist and the bound service exist,
            // so the autoplay decision waits for whichever arrives last. Because && binds tighter
            // than ||, track 0 plays when the service is stopped, or when it is paused on a
            // playlist that differs from this one.
            if (autoPlay && playlist != null && audioService != null)
            {
            	boolean matchesCurrentPlaylist = playlist.matches(audioService.getPlaylist());
            	// For example, when the service is paused on this same list, the test is false ||
            	// (true && false), so nothing plays and the paused track is kept. When the service
            	// is stopped, track 0 plays whatever list the service holds.
            	if (audioService.isStopped() || audioService.isPaused() && !matchesCurrentPlaylist)
            		playTrack(0);
            	
            	autoPlay = false;
            }
        }
    }

    void updateShuffleIndicator(PlaylistMode playlistMode)
    {
        ImageView image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null)
        {
            // playlistMode must not be null, because a switch on a null enum throws
            // NullPointerException.
            switch (playlistMode)
            {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;

                case SHUFFLE:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies the mode to both this playlist and the service's playlist. The service's list is
     * shuffled only when hasSameOrder reports that its order differs from this playlist's, and
     * always when this activity has no playlist. The mode is stored in the PREFERENCES_NAME
     * preferences, where getPlaylistMode reads it. A null or empty message shows no toast.
     */
    private void setShuffleMode(PlaylistMode playlistMode, String message)
    {
        // Turning shuffle on reshuffles this list every time, even when it is already shuffled.
        if (playlist != null)
        {
            playlist.setPlaylistMode(playlistMode);
            if (playlistMode == PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null)
            audioServicePlaylist = audioService.getPlaylist();
        // The service's list is changed in place, so its mode changes straight away without
        // another setPlaylist.
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.setPlaylistMode(playlistMode);
            if (playlistMode == PlaylistMode.SHUFFLE)
            {
                // The comparison runs after this list was shuffled above, so the service's list is
                // reshuffled only when its order differs from the new order.
                if (playlist != null)
                {
                    if (!audioServicePlaylist.hasSameOrder(playlist))
                        audioServicePlaylist.shuffle();
                }
                else
                    audioServicePlaylist.shuffle();
            }
        }
        
        updateShuffleIndicator(playlistMode);

        // Save new state to shared preferences
        SharedPreferences sharedPref = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPref != null)
        {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null)
            {
                // The constant name is stored so that valueOf in getPlaylistMode can read it back.
                editor.putString(SHAREDPREF_PLAYLIST_MODE_KEY, playlistMode.name());
                // commit writes synchronously, so a getPlaylistMode call right after this already
                // sees the new mode.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    void updateRepeatIndicator(RepeatMode repeatMode)
    {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null)
        {
            // repeatMode must not be null, because a switch on a null enum throws
            // NullPointerException.
            switch (repeatMode)
            {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;

                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;

                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * The repeat mode goes to the service, the playlist, the indicator and the PREFERENCES_NAME
     * preferences. getRepeatMode reads the preferences first, so the stored value wins on later
     * reads.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message)
    {
        // The service takes the mode directly, and this playlist takes it separately. The
        // service's own playlist object is not changed here.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.setRepeatMode(repeatMode);
        
        // The indicator is updated before the mode is saved, so the icon changes even when no
        // preferences object comes back.
        updateRepeatIndicator(repeatMode);

        // Save new state to shared preferences
        SharedPreferences sharedPref = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPref != null)
        {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null)
            {
                editor.putString(SHAREDPREF_REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // A single Toast is created with empty text and reused. Setting the text on it and
            // showing it replaces any message already on screen.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this activity's playlist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
    	// For example, a Playing broadcast while the service holds another list gives true &&
    	// false, so the play button stays visible.
    	playing = playing && isPlayingPlaylist();
        // Both buttons are looked up lazily because this can run before onCreate has cached them.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
        	if (playing)
        		playButton.setVisibility(View.GONE);
        	else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
        	if (playing)
                pauseButton.setVisibility(View.VISIBLE);
        	else
        		pauseButton.setVisibility(View.GONE);
        }
    }
    
    /**
     * The list adapter must already be set, since the item is read from it. The playlist's current
     * index is set even without a service, so a later Play in onClick starts from this row.
     */
    private void playTrack(int index)
    {
        // The index is stored in the playlist first, so it is current even when the service or the
        // item is missing.
        if (playlist != null)
      	  playlist.setCurrentIndex(index);

        // The item is read through the adapter with the playlist index, which points at the same
        // item while positionOffset is 0. getListAdapter must not return null here.
        if (getListAdapter().getItem(index) != null)
        {
            // Without a bound service, only the current index changes, and the next Play in
            // onClick starts from this row.
            if (audioService != null)
            {
                // The service gets this playlist and autoplay resume is turned off before the play
                // intent is sent, so TRACK_INDEX refers to this playlist.
                audioService.setPlaylist(playlist);
                audioService.refresh();
                audioService.setAutoResume(false);
                // The action string comes from the service instance and the component from its
                // class, so the intent reaches the service that is already bound.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.teldelor.rapmoslim.extra.TRACK_INDEX", index);
                // startService delivers the play request even while a bind started below is still
                // pending.
                startService(intent);

                // Reset the cached title view so updateSeekBar() sets the title again
                trackTitleView = null;
                
                // When the service is not bound yet, the same intent is used to bind it.
                // updateSeekBar runs directly only when a binding already exists.
                if (!audioServiceBound)
                {
                    bindPending = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                	updateSeekBar();
            }
        }
    }

    private void setTotalTime(String time)
    {
        // The total-time view is looked up lazily and updated only once it has been found.
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }
    
    /**
     * Accepts only the three RingtoneManager types used in this class; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        // Only the three RingtoneManager types used by setRingtone and onContextItemSelected are
        // expected here.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    void setPositionText(String time)
    {
        // The same view serves as the blinking time view. Looking it up here fills blinkView for
        // the ticker checks in the receivers.
        if (blinkView == null)
            blinkView = (TextView) findViewById(R.id.time_current);
        if (blinkView != null)
            blinkView.setText(time);
    }

    /**
     * The title is also recorded in statusText, which is saved across recreation and compared with
     * no_track by the receivers.
     */
    final void setTrackTitle(String title)
    {
    	// statusText is updated even when no title view is found, so the saved state and the
    	// no_track comparisons stay correct.
    	statusText = title;
    	if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
    }

    final RepeatMode getRepeatMode()
    {
        // Check shared preferences, then check playlist, then check the service
        RepeatMode retVal = null;
        // valueOf never returns null, so the playlist and service fallback below runs only when no
        // preferences object comes back. A stored string that is not a RepeatMode name makes
        // valueOf throw. A missing key yields OFF.
        SharedPreferences sharedPref = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPref != null)
            retVal = RepeatMode.valueOf(sharedPref.getString(SHAREDPREF_REPEAT_MODE_KEY, RepeatMode.OFF.name()));
        
        // This fallback order runs only when getSharedPreferences returns null.
        if (retVal == null)
        {
            if (playlist != null)
                retVal = playlist.getRepeatMode();
            else if (audioService != null)
                retVal = audioService.getRepeatMode();
            else
                retVal = RepeatMode.OFF;
        }
        
        return retVal;
    }

    final PlaylistMode getPlaylistMode()
    {
        // Check shared preferences, then check playlist, then check the service
        PlaylistMode retVal = null;
        // Same rule as getRepeatMode: valueOf never returns null, so the fallback runs only
        // without a preferences object. A missing key yields SEQUENTIAL, and a stored name that is
        // not a PlaylistMode constant throws.
        SharedPreferences sharedPref = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPref != null)
            retVal = PlaylistMode.valueOf(sharedPref.getString(SHAREDPREF_PLAYLIST_MODE_KEY, PlaylistMode.SEQUENTIAL.name()));
        
        if (retVal == null)
        {
            if (playlist != null)
                retVal = playlist.getPlaylistMode();
            else if (audioService != null)
                retVal = audioService.getPlaylistMode();
            else
                retVal = PlaylistMode.SEQUENTIAL;
        }
        
        return retVal;
    }

    /**
     * Stores the first visible row and its pixel top so updateListAdapter can return to the same
     * scroll spot. An empty list has no child, so top 0 is stored. The current index and player
     * state are added when a playlist exists. commit writes synchronously.
     */
    private void saveListPosition()
    {

        // The first visible row and the top of the first child fix the scroll spot in pixels. For
        // example, row 7 scrolled 20 px above the top stores 7 and -20.
        int oldListIndex = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int oldListTop = view == null ? 0 : view.getTop();
        SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
        if (sharedPref != null)
        {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null)
            {
                editor.putInt(SHAREDPREF_LISTINDEX_KEY, oldListIndex);
                editor.putInt(SHAREDPREF_LISTTOP_KEY, oldListTop);
                if (playlist != null)
                {
                    // The player state is saved as its constant name, next to the current index.
                    editor.putString(SHAREDPREF_PLAYERSTATE_KEY, playlist.getPlayerState().name());
                    editor.putInt(SHAREDPREF_TRACKNUM_KEY, playlist.getCurrentIndex());
                }
                // commit writes synchronously. onPause calls this method, so the position is on
                // disk before the activity can be stopped.
                editor.commit();
            }
        }
    }

    final boolean isPlayingPlaylist()
    {
        // This returns false while either field is null, which keeps the seek bar disabled, the
        // pause button hidden and the broadcasts ignored until both exist.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Returns false only when the device reports PHONE_TYPE_NONE; a missing TelephonyManager
     * counts as able.
     */
    private boolean canSetRingtone()
    {
        boolean retVal = true;
        // A device without a telephony service returns null here, and is then treated as able to
        // set a ringtone.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            retVal = false;

        return retVal;
    }
    
    /**
     * Prefers the service's now-playing text whenever it has a track, skipping the no_track
     * placeholder and adding the URI for link items. That branch is taken even when the service
     * plays another playlist. Otherwise the activity playlist's current item is used. If neither
     * yields text, the app title goes into listening_to.
     */
    private Intent createShareIntent()
    {
        StringBuilder text = new StringBuilder();
        // hasTrack decides the branch, so a service with a track always wins over this screen's
        // current item.
        if (audioService != null && audioService.hasTrack())
        {
        	String title = audioService.getNowPlayingText();
        	if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                text.append(getString(R.string.listening_to, title));
        	
        	AudioItem audioItem = audioService.getCurrentItem();
        	if (audioItem != null && audioItem.shouldShareUri())
        	{
        	    if (text.length() > 0)
        	        text.append(" ");
        	    text.append(audioItem.getUri());
        	}
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
            // This branch needs a current index other than -1. It goes through buildTrackTitle, so
            // the format matches the context-menu share.
            text.append(buildTrackTitle(playlist.getCurrentItem()));
        }

        // Both branches can leave the text empty, for example when the service text is the
        // no_track placeholder. The app title then fills listening_to.
        if (text.length() == 0)
            text.append(getString(R.string.listening_to, MenuHelper.getAppTitle(this, themeMode)));

        // ACTION_SEND with text/plain and EXTRA_TEXT is the standard form of a plain-text share
        // intent.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        return intent;
    }

    /**
     * The refresh action item exists only after onCreateOptionsMenu. Until then, the request is
     * kept in progressPending, which onCreateOptionsMenu replays and onSaveInstanceState keeps
     * across recreation.
     */
    private void showRefreshProgress()
    {
        if (refreshItem != null)
        {
            // setActionView swaps the item's icon for the indeterminate progress layout.
            // hideRefreshProgress passes null to restore the icon.
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else
            progressPending = true;
    }

    final void hideRefreshProgress()
    {
        // progressPending is cleared even without a menu item, so a stale request is not replayed
        // by a later onCreateOptionsMenu.
        if (refreshItem != null)
            refreshItem.setActionView(null);
        progressPending = false;
    }

    /**
     * The seek bar is looked up on every call because onStop drops the cached reference. It is
     * disabled unless the service is playing this playlist. A position or duration of -1 shows as
     * 0:00.
     */
    final void updateSeekBar()
    {
    	// The lookup is repeated on every call, so a bar dropped by onStop or replaced after
    	// recreation is found again.
    	progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null)
        {
            // Another playlist, or no service, leaves the bar disabled and skips the button
            // update.
            if (audioService != null && isPlayingPlaylist())
            {
                progressBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // The maximum is the track duration, so positions from the service and from
                    // POSITION_CHANGED map straight onto the bar.
                    progressBar.setMax(audioService.getDuration());
                    // The title is set only when no title view is cached yet. playTrack and onStop
                    // clear that cache to force this step.
                    if (trackTitleView == null)
                    	setTrackTitle(audioService.getNowPlayingText());

                    // -1 means the service has no position, and it is shown as 0 and 0:00.
                    int trackPos = audioService.getPosition();
                    if (trackPos != -1)
                    {
                        progressBar.setProgress(trackPos);
                        setPositionText(TimeFormatter.format(trackPos));
                    }
                    else
                    {
                        progressBar.setProgress(0);
                        setPositionText("0:00");
                    }
                    
                    // getDuration is read again for the total time text. -1 shows 0:00.
                    int trackDuration = audioService.getDuration();
                    if (trackDuration != -1)
                        setTotalTime(TimeFormatter.format(trackDuration));
                    else
                        setTotalTime("0:00");

                    // While playing, the next refresh is scheduled through progressUpdater after
                    // 1000 ms.
                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressUpdater, 1000);
                }
                else
                    progressBar.setProgress(0);

                // The buttons follow the service's isPlaying flag, and updatePlayPauseButtons
                // filters it again through isPlayingPlaylist.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
            	// With the bar disabled, the user cannot seek in a list the service is not
            	// playing.
            	progressBar.setEnabled(false);
            }
        }
    }
    
    /**
     * Builds a playlist without tracks, using the current modes and this activity's name, and
     * makes it the manager's current playlist. The intent carries the four track resource IDs and
     * the file name. The spinner stays up until PlaylistManagerReceiver hides it.
     */
    final void expandPlaylist()
    {
        // The intent is built before the playlist, but it is only sent when the builder succeeds.
        Intent intent = new Intent("com.teldelor.rapmoslim.Audio72908.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio72908_PlaylistManager.class);

        // This local variable shadows the playlist field. The field keeps the old list until the
        // EXPANDED broadcast swaps it.
        Playlist playlist = new PlaylistBuilder(this).setName(CURRENT_PLAYLIST_ID)
        						.setExpandMode(ExpandMode.AUTOMATIC)
        						.setPlaylistMode(getPlaylistMode())
        						.setRepeatMode(getRepeatMode())
        						.setOwner(getClass().getName())
        						.build();
        // The new playlist has a name, modes and an owner but no tracks. The manager expands it
        // from the resource IDs sent below.
        if (playlist != null)
        {
        	// The manager receives the shell through this static setter. The intent carries only
        	// resource IDs, the file name and the save flag.
        	Audio72908_PlaylistManager.setCurrentPlaylist(playlist);
        	intent.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.FILES_RES_ID", TRACK_FILES_RESID);
            intent.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.TITLES_RES_ID", TRACK_TITLES_RESID);
            intent.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.DESCRIPTIONS_RES_ID", TRACK_DESCRIPTIONS_RESID);
            intent.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.TRACK_TYPES_RES_ID", TRACK_TYPES_RESID);
            intent.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.FILENAME", FILENAME);
            // With SAVE_AFTER_EXPANDING set to true, the manager stores the expanded list under
            // FILENAME, so PlaylistManagerReceiver does not save it again.
            intent.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            // The request is started before the spinner, and the spinner is shown even when the
            // menu item does not exist yet.
            startService(intent);

            showRefreshProgress();
        }
        else
        {
            // When the builder returns null, the existing playlist stays and the list is refreshed
            // from it.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

            // Use old playlist
            updateListAdapter(this.getListView());
        }
    }

    final void savePlaylist()
    {
        // Save requests use the same file name as load and expand, so a later load reads back
        // exactly what is saved here.
        Intent intent = new Intent("com.teldelor.rapmoslim.Audio72908.PlaylistManager.action.SAVE", null, this, Audio72908_PlaylistManager.class);
        intent.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.FILENAME", FILENAME);
        // The manager saves whatever this activity currently holds, so this must run before the
        // playlist field changes.
        Audio72908_PlaylistManager.setCurrentPlaylist(playlist);
        // The playlist is handed over just before the intent is sent, so the manager saves the
        // list this activity holds at this moment.
        startService(intent);
    }

    /**
     * Checks run in this order: external storage is mounted, a playlist exists, the index is
     * valid, the item is not a live stream, and, for the ringtone type only, the device can take a
     * ringtone. Each failed check shows a long toast instead of starting SetRingtoneService.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        // Storage is checked first, so without mounted storage even an invalid position reports
        // the storage message.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                // An out-of-range position gives a null item instead of reaching getItem.
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null)
                {
                	// Live streams are turned down before the device check, with a message that
                	// names the requested sound type.
                	if (!audioItem.getTrackType().isLiveStream())
                	{
                    	// For example, on a device without a phone radio, TYPE_NOTIFICATION and
                    	// TYPE_ALARM still pass, because only TYPE_RINGTONE needs canSetRingtone.
                    	if (canSetRingtone() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                    	{
                            // SetRingtoneService receives the parcelled item, the playlist's
                            // folder and the RingtoneManager type as extras.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.teldelor.rapmoslim.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.teldelor.rapmoslim.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.teldelor.rapmoslim.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                    	}
                    	else
                    		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                	}
                	else
                	{
                		Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                	}
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void loadPlaylist(long maxAgeMs)
    {
        // PlaylistManagerReceiver handles the replies to this request: LOADED swaps the list in,
        // and NOT_LOADED falls back to expandPlaylist.
        Intent intent = new Intent("com.teldelor.rapmoslim.Audio72908.PlaylistManager.action.LOAD", null, this, Audio72908_PlaylistManager.class);
        intent.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.FILENAME", FILENAME);
        // The age limit is passed as a long in milliseconds. onCreate sends 0 or one day, and
        // onRestart sends one day.
        intent.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }
    
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
    	// ActivityHelper gets the event before the superclass handles the back press.
    	ActivityHelper.onBackPressed(this);
        super.onBackPressed();
    }
    
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            // The click is dispatched on the view ID, so every control wired in onCreate to this
            // listener must have one of these IDs.
            int id = view.getId();
            if (id == R.id.play)
            {
                // Play always hands this list to the service first, so pressing play takes the
                // service over from any other playlist.
                if (audioService != null && playlist != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();

                    // The intent carries this list's current index. For example, index -1 becomes
                    // 0 and index 4 stays 4.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The index is the playlist's current index, or 0 when it has no current track.
                    intent.putExtra("com.teldelor.rapmoslim.extra.TRACK_INDEX", Math.max(playlist.getCurrentIndex(), 0));
                    intent.putExtra("com.teldelor.rapmoslim.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
  	              // Pause and stop go to whichever list the service is playing, even one that is
  	              // not this screen's.
  	              if (audioService != null)
  	            	  startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.prev)
            {
                // When the service plays another playlist, prev and next only move this list's
                // cursor and redraw the rows; nothing starts playing.
                if (isPlayingPlaylist())
                   startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else
                {
                    // Moving the cursor only changes which row is current, and the adapter redraw
                    // shows it.
                    if (playlist != null)
                    {
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(AdvanceReason.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box)
            {
                // Indicator box was clicked, so toggle shuffle mode
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
                    setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat_box)
            {
                // Each click advances the repeat mode in the cycle OFF, ONE_TRACK, ALL_TRACKS,
                // then back to OFF.
                RepeatMode repeatMode = getRepeatMode();
                // The switch reads the stored mode through getRepeatMode, so each click moves on
                // from what was last saved.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        // retVal stays true for every item whose ID is not -1 and that a known group handles.
        boolean retVal = false;
        // The item ID is the list row position set in onCreateContextMenu, and -1 is passed on to
        // the superclass. Adding positionOffset turns the row into a playlist index before the
        // group number picks the action.
        int index = item.getItemId();
        if (index != -1)
        {
            retVal = true;
            // For example, with offset 0, row 5 becomes index 5. The same sum is done in
            // onCreateContextMenu, so both methods agree on the item.
            index += positionOffset;
            int groupId = item.getGroupId();
            switch (groupId)
            {
                case 1:
                    // The enabled flags are checked again here, so a disabled action does nothing
                    // even if its menu item is present.
                    if (ringtoneEnabled)
                        setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    if (notificationEnabled)
                        setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    if (alarmEnabled)
                        setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                case 4:
                    if (shareEnabled)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            // The index comes from a row that onCreateContextMenu checked with
                            // isValidIndex before it added this item.
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                // The share text is built the same way as the share menu's
                                // fallback, so both share formats match.
                                String text = buildTrackTitle(audioItem);

                                // An item with neither title nor URI gives an empty text, which
                                // falls back to the app title.
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, MenuHelper.getAppTitle(this, themeMode));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        // startActivity runs only when an intent was built. Every failure path has
                        // already shown a toast.
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioItem.getTrackType().isLiveStream();

                            // trackInfoItem hands the item to onPrepareDialog, which starts the
                            // lookup when the progress dialog is prepared.
                            trackInfoItem = audioItem;
                            // Showing the managed dialog triggers onCreateDialog the first time
                            // and onPrepareDialog every time.
                            showDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                    break;

                case 11:
                    // Only cacheable items that are not live streams reach either download path.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only cacheable, non-live items are downloaded. With the cache service
                        // bound the request goes to it directly; otherwise the service is started
                        // with the URI and the autoplay flag. Case 12 differs from case 11 only in
                        // passing autoplay false.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream())
                        {
                            if (cacheService != null)
                                cacheService.enqueueDownload(audioItem.getUri(), false, true);
                            else
                            {
                                // Service not bound, so start it to download the track and autoplay it.
                                Intent intent = new Intent("com.teldelor.rapmoslim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.teldelor.rapmoslim.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.teldelor.rapmoslim.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream())
                        {
                            if (cacheService != null)
                                cacheService.enqueueDownload(audioItem.getUri(), false, false);
                            else
                            {
                                // Service not bound, so start it to download the track without autoplay.
                                Intent intent = new Intent("com.teldelor.rapmoslim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.teldelor.rapmoslim.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.teldelor.rapmoslim.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs a bound cache service, and without one nothing happens.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.getUri());
                    }
                    break;

                case 14:
                    // Groups 14 and 15 both start the row through playTrack, which also binds the
                    // service if needed.
                    playTrack(index);
                    break;

                case 15:
                    playTrack(index);
                    break;

                // Pause, stop and rewind reach the service only when the row is the current item
                // of the playlist the service is playing. For other rows, 16 and 17 do nothing,
                // and 18 only resets the cached playback position when the cache service is bound.
                case 16:
                {
                    if (audioService != null && playlist != null)
                    {
                        // matches checks that the service plays this list, and isCurrent checks
                        // that this row is that list's current item. Both must hold.
                        boolean isSelected = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index);
                        if (isSelected)
                        {
                            audioService.refresh();
                            // Auto-resume is switched off before the request is sent, in the same
                            // order playTrack uses.
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case 17:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean isSelected = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index);
                        if (isSelected)
                        {
                            audioService.refresh();
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean changed = false;
                        boolean isSelected = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index);
                        if (isSelected)
                        {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            // seekTo(0) rewinds the track directly through the binding, without an
                            // intent.
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setItemSize(playlist.getItemUri(index), 0);
                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            // For a row that is not playing, only the cache entry is reset, and
                            // only while the cache service is bound.
                            cacheService.setItemSize(playlist.getItemUri(index), 0);
                            changed = true;
                        }
                        // Rows are redrawn only when one of the branches above changed something.
                        if (changed)
                        {
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                case 19:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // With the cache service bound the file is deleted directly; otherwise
                            // a DELETE intent with the URI starts the service.
                            if (cacheService != null)
                                cacheService.deleteCachedFile(audioItem.getUri());
                            else
                            {
                                Intent intent = new Intent("com.teldelor.rapmoslim.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.teldelor.rapmoslim.extra.FROM_URI", audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the superclass, which then decides the return value.
                    retVal = super.onContextItemSelected(item);
            }
        }
        else
            retVal = super.onContextItemSelected(item);
        
        return retVal;
    }

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The superclass must run first, so the Sherlock action bar and the list are ready before
        // the layout is set.
        super.onCreate(savedInstanceState);

		// Load the layout
        setContentView(R.layout.audio_list);

        // Add and set up music controls panel
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The stub is inflated before the buttons are looked up below, because views of a
            // ViewStub's layout cannot be found until it is inflated.
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated layout keep the ID of its own root view.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // A failed inflation hides the stub, and the control lookups below then return null
            // and are skipped.
            if (inflated == null)
                stub.setVisibility(View.GONE);
            else
            {
                TextView textView = (TextView)inflated.findViewById(R.id.track_title);
                if (textView != null)
                {
                    try
                    {
                    	// A color string that fails to parse leaves the title in its layout color.
                    	textView.setTextColor(Color.parseColor("#bebebe"));
                    }
                    catch (IllegalArgumentException e)
                    {
                    }
                }
            }
        }
        
        // Each control reports to onClick, which dispatches on the view ID.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        	playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        	pauseButton.setOnClickListener(this);
        // prev and next are not cached, since only the listener is needed.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
           button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
           button.setOnClickListener(this);

        // Shuffle mode indicator box
        View boxView = findViewById(R.id.indicator_shuffle_box);
        if (boxView != null)
            boxView.setOnClickListener(this);

        // Repeat mode indicator box
        boxView = findViewById(R.id.indicator_repeat_box);
        if (boxView != null)
            boxView.setOnClickListener(this);

        // Set action bar
        if (themeMode == -1)
        	themeMode = MenuHelper.getThemeId(this);
        
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null)
        {
    		// The action bar is set up with the resolved classic theme first, and the theme ID
    		// chosen by MenuHelper is then applied.
    		MenuHelper.setupActionBar(supportActionBar, false, themeHelper.resolveTheme(this, "classic"));
            MenuHelper.applyTheme(this, supportActionBar, themeMode);
        }

        ListView listView = getListView();
        // registerForContextMenu sends long presses on rows to onCreateContextMenu.
        registerForContextMenu(listView);

        // The background image view is kept so onDestroy can clear its drawables.
        backgroundImage = (ImageView) findViewById(R.id.background_image);

        if (backgroundImage != null)
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio72908_background_image);

        View view = findViewById(R.id.background_frosting);
        // ARGB 0x7F333333 is dark grey with alpha 0x7F, which is 127 of 255, so it is about half
        // transparent over the background image.
        if (view != null)
            view.setBackgroundColor(0x7F333333);

        boolean foundTrackInfo = false;
        if (savedInstanceState != null)
        {
            // Everything restored below was written by onSaveInstanceState under the same keys.
            infoDialogShown = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);

            // A parcelled item here means a track-info lookup was still running when the state was
            // saved.
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            foundTrackInfo = trackInfoItem != null || infoDialogShown;

            infoTitle = savedInstanceState.getString(INFO_TITLE_KEY);
            infoAlbum = savedInstanceState.getString(INFO_ALBUM_KEY);
            infoArtist = savedInstanceState.getString(INFO_ARTIST_KEY);
            infoGenre = savedInstanceState.getString(INFO_YEAR_KEY);
            infoStreamStats = savedInstanceState.getString(INFO_SHOUTCAST_KEY);
            infoDescription = savedInstanceState.getString(INFO_DESCRIPTION_KEY);

            // statusText is restored and shown at once, so the title survives a rotation before
            // any broadcast arrives.
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null)
            	setTrackTitle(statusText);

            // The refresh flags are restored here. The manager branch further down recomputes them
            // only on a fresh start.
            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        // autoPlay is true only on a fresh start, not on a recreation with saved state. This
        // keeps the autoplay in updateListAdapter from firing again after a configuration change.
        autoPlay = savedInstanceState == null;

        // While the manager is already loading or expanding, no second request is sent. Its result
        // arrives through PlaylistManagerReceiver once that receiver is registered in onStart.
        if (!Audio72908_PlaylistManager.isLoadingOrExpanding(this))
        {
            // isExpandable inspects the types and files arrays, and its result picks between the
            // manager path and building the list directly.
            playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RESID, TRACK_FILES_RESID);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The age limit is one day, 24 * 60 * 60 * 1000 = 86,400,000 ms. When a track-info
                // dialog or a pending info lookup was restored, 0 is passed instead.
                loadPlaylist(infoDialogShown || foundTrackInfo ? 0 : (24 * 60 * 60 * 1000)); // daily
            }
            else
            {
            	// A non-expandable list is built synchronously from the four resource arrays, with
            	// the stored modes, so the adapter can be set right away.
            	playlist = new PlaylistBuilder(this).setName(CURRENT_PLAYLIST_ID)
            						.setResources(this, TRACK_FILES_RESID, TRACK_TITLES_RESID, TRACK_DESCRIPTIONS_RESID, TRACK_TYPES_RESID)
            						.setExpandMode(ExpandMode.AUTOMATIC)
            						.setPlaylistMode(getPlaylistMode())
            						.setRepeatMode(getRepeatMode())
            						.setOwner(getClass().getName())
            						.build();
            	
            	// The adapter is set here before the service is bound. The autoplay check then
            	// waits for the binding to call updateListAdapter again.
            	updateListAdapter(listView);
            }
        }
        else
        {
            // With saved state, the expandable and refresh flags were already restored above, so
            // only a fresh start recomputes them here.
            if (savedInstanceState == null)
            {
                // needRefreshAction follows playlistExpandable, so only expandable lists keep the
                // refresh item.
                playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RESID, TRACK_FILES_RESID);
                needRefreshAction = playlistExpandable;
            }

            // Show progress while the playlist manager is still expanding.
            if (Audio72908_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        
        // The volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ActivityHelper and UiHelper run after the playlist request has been sent.
        ActivityHelper.onCreate(this);
        UiHelper.init(this);
        // getRotation returns one of the Surface rotation constants, and it is kept for the life
        // of this instance.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
    		rotation = display.getRotation();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);

        // menuInfo is an AdapterContextMenuInfo because the menu was registered on the ListView.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Row positions map to playlist indexes through positionOffset; for example, offset 1 and
        // row 2 give playlist index 3. Each menu item carries the raw row position as its ID, and
        // onContextItemSelected adds the offset again.
        int index = info.position + positionOffset;
        // A row that is not a valid playlist index gets no header and no items, so no menu content
        // is built for it.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
                // The header is the item's title. An item that comes back null gets the generic
                // title and no track info entry.
                menu.setHeaderTitle(audioItem.getTitle());
                // Group numbers select the action in onContextItemSelected: 6 track info, 1
                // ringtone, 2 notification, 3 alarm, 4 share. Both methods must use the same
                // numbers.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry is hidden on devices that cannot take one; the notification and
            // alarm entries are not.
            if (ringtoneEnabled && canSetRingtone())
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);

            // The notification and alarm entries depend only on their flags.
            if (notificationEnabled)
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
        }
    }
    
    @Override protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case ABOUT_DIALOG_ID:
                // The about dialog comes from AboutDialogFactory and needs no preparing.
                dialog = AboutDialogFactory.createDialog(this);
                break;

            case INFO_DIALOG_ID:
            {
                LayoutInflater inflater = LayoutInflater.from(Audio72908.this);
                // trackInfoView is kept so onPrepareDialog can fill it each time. For managed
                // dialogs, onCreateDialog runs once per ID while the activity keeps the dialog.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(Audio72908.this)
                               .setTitle(R.string.track_info_dialog_title)
                               .setView(trackInfoView)
                               .setPositiveButton(android.R.string.ok, null)
                               .create();
                break;
            }

            case PROGRESS_DIALOG_ID:
            {
                // The progress dialog only shows a message. The lookup it stands for is started in
                // onPrepareDialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                break;
            }

            default:
                // Unknown IDs go to the superclass.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getSupportMenuInflater();
        // The list menu is inflated before the default menu, so its items come first.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share intent is built when the menu is created, so it reflects the track playing at
        // that moment.
        if (shareMenuEnabled)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                ShareActionProvider shareActionProvider = (ShareActionProvider)menuItem.getActionProvider();
                if (shareActionProvider != null)
                {
                    // share_history.xml names the file in which ShareActionProvider keeps its
                    // ranking of the share targets chosen.
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    Intent intent = createShareIntent();
                    shareActionProvider.setShareIntent(intent);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The default menu is added after the share handling, and it holds the refresh item looked
        // up below.
        menuInflater.inflate(R.menu.default_options_menu, menu);

        // The refresh item is kept only when the playlist can be expanded. A spinner request made
        // before the menu existed is replayed here.
        if (needRefreshAction)
        {
            // Looking up refreshItem only when needed leaves it null otherwise, which makes later
            // spinner requests wait in progressPending.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshProgress();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass result decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    protected void onDestroy()
    {
        // ActivityHelper runs before the superclass destroy, and the local cleanup runs after it.
        ActivityHelper.onDestroy(this);

        super.onDestroy();

		// The running info lookup is cancelled and the references to the item, the service and the
		// background drawables are released.
		if (infoTask != null)
		{
			// cancel(true) asks the running lookup task to stop, and the reference is dropped.
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;

        // Only the reference is dropped here. Unbinding already happened in onStop.
        audioService = null;

        if (backgroundImage != null)
        {
            // Both the image and the background drawable are cleared, and then the view reference
            // is dropped.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id)
    {
        // Row position plus positionOffset gives the playlist index, and negative results are not
        // played.
        int index = position + positionOffset;
        // For example, with offset 0, tapping row 2 plays index 2.
        if (index >= 0)
            playTrack(index);
        
        // The superclass runs after playTrack has been started.
        super.onListItemClick(listView, view, position, id);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.stop:
                // Stop counts as handled even when no service is bound.
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
                
            case R.id.refresh:
                // The list position is saved before expanding so updateListAdapter can restore it
                // when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;

            case R.id.share:
                // The share intent is built at the moment of the click, so it names the current
                // track.
                Intent intent = createShareIntent();
                startActivity(intent);
                handled = true;
                break;

            // The shuffle items leave handled false, so MenuHelper.handleOptionsItem and the
            // superclass also see them. The repeat items count as handled only when a playlist
            // exists.
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
            {
                // goto_current_track always shows no_current_track and never scrolls the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            default:
                break;
        }

        // Items not handled above, including the shuffle items, are offered to MenuHelper first
        // and only then to the superclass.
        if (!handled && MenuHelper.handleOptionsItem(this, item)) 
        	handled = true;

        return handled || super.onOptionsItemSelected(item);
    }

    @Override protected void onPause()
    {
        // ActivityHelper runs before the superclass pause. The list position is saved after it.
        ActivityHelper.onPause(this);

        super.onPause();
        // The scroll position is saved on every pause, so updateListAdapter can restore it after a
        // stop or a playlist swap.
        saveListPosition();
        // This flag is reset on every pause and set again only by
        // onRetainNonConfigurationInstance.
        configurationRetained = false;
    }

    @Override protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == INFO_DIALOG_ID)
        {
            // The views are filled only while infoDialogShown is true and the dialog view has been
            // created.
            if (infoDialogShown && trackInfoView != null)
            {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // A missing title shows track_has_no_title instead of hiding the row, unlike
                    // the optional fields below.
                    if (infoTitle != null && infoTitle.length() > 0)
                        textView.setText(infoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                // Each optional field shows or hides its heading, line and text together, and an
                // empty value counts as missing.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // The album row follows the same show-or-hide rule as the artist row.
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // The year row shows infoGenre, the field restored under INFO_YEAR_KEY.
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (infoGenre != null && infoGenre.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(infoGenre);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // The shoutcast row shows infoStreamStats.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoStreamStats != null && infoStreamStats.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(infoStreamStats);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // The description row is the last optional row, under the same rule.
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(infoDescription);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == PROGRESS_DIALOG_ID)
        {
            // The lookup starts every time the progress dialog is prepared, including a re-show
            // after recreation, where trackInfoItem came from saved state. The task is chosen by
            // source: live stream, asset, or any other URI.
            AudioItem audioItem = trackInfoItem;
            // Without a pending item nothing is started, and the progress dialog stays as it is.
            if (audioItem != null)
            {
                if (audioItem.getTrackType().isLiveStream())
                {
                    trackInfoItem = audioItem;
                    // Live streams are read with LiveStreamInfoTask on the stream URI, and results
                    // go to StreamMetadataCallback.
                    StreamMetadataCallback listener = new StreamMetadataCallback(this, audioItem);
                    LiveStreamInfoTask streamTask = new LiveStreamInfoTask(listener);
                    infoTask = streamTask;
                    streamTask.execute(new String[] { audioItem.getUri() });
                }
                else
                {
                    trackInfoItem = audioItem;
                    // Assets and other URIs share one StreamTrackInfoCallback, and only the loader
                    // task differs.
                    StreamTrackInfoCallback listener = new StreamTrackInfoCallback(this, audioItem);
                    if (audioItem.isAsset())
                    {
                        MetadataLoader assetTask = new MetadataLoader(listener);
                        infoTask = assetTask;
                        try
                        {
                            String fileName = audioItem.getUri();
                            // The folder comes from the current playlist.
                            String folder = playlist != null ? playlist.getFolder() : null;
                            // An asset path is the folder, a slash and the file name; for example,
                            // folder "audio" and file "a.mp3" give "audio/a.mp3". An empty or null
                            // folder, or no playlist yet (a dialog restored while it loads), uses
                            // the file name alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            // openFd throws IOException, caught below, when the path is not an
                            // uncompressed asset.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        }
                        catch (IOException e)
                        {
                            // On failure the task and item are cleared. The error runnable is
                            // posted, so it runs after onPrepareDialog has returned.
                            e.printStackTrace();
                            // Both fields are cleared before the runnable is posted, so a save
                            // during the failure records no pending lookup.
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                                handler.post(new StreamManualTrackInfoRunnable(this, audioItem));
                        }
                    }
                    else
                    {
                        // Any other URI goes to RemoteInfoTask with the item's URI.
                        RemoteInfoTask uriTask = new RemoteInfoTask(listener);
                        infoTask = uriTask;
                        uriTask.execute(new String[] { audioItem.getUri() });
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The checked states are recomputed from the stored modes each time the menu is prepared,
        // so they follow changes made through the indicator boxes.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                // SEQUENTIAL checks shuffle_mode_off. Every other mode checks shuffle_mode_on.
                menuItem = subMenu.findItem(getPlaylistMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                // The default is the off item, so an unexpected mode still checks one item.
                int menuItemId = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }

                // Checking one item of the submenu marks the current repeat mode.
                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override protected void onRestart()
    {
    	// A non-expandable list comes straight from resources and needs nothing here.
    	super.onRestart();

        if (playlistExpandable)
        {
            // ActivityHelper.onRestart is called only for expandable lists.
            ActivityHelper.onRestart();
            
            // Runs only for expandable playlists. An EXPANDED status expands again, and SAVED
            // loads with the one-day limit (86,400,000 ms). Any other status does nothing.
            PlaylistStatus playlistStatus = Audio72908_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(24 * 60 * 60 * 1000); // daily
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // Only the list state is read here, and onResume applies it. Everything else was restored
        // in onCreate.
        listState = savedInstanceState.getParcelable(LISTSTATE_KEY);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The saved list state is applied once and then cleared, so later resumes keep the user's
        // own scroll.
        if (listState != null)
        {
            // The parcelled state restores the exact scroll position of the list view.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityHelper.onResume(this);
    }

    @Override public Object onRetainNonConfigurationInstance()
    {
        // The flag is set here and cleared by the next onPause.
        configurationRetained = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The list state is also kept in the field, and it is replaced on the next restore.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable(LISTSTATE_KEY, listState);
        
        // The item being looked up is saved so onCreate can detect the pending lookup and load
        // with a zero age limit.
        if (trackInfoItem != null)
            outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);

        // The dialog flag is saved even when false, so a restored false clears it.
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, infoDialogShown);

        // The info fields are saved whatever their value. Null strings restore as null and hide
        // their rows.
        outState.putString(INFO_TITLE_KEY, this.infoTitle);
        outState.putString(INFO_ALBUM_KEY, this.infoAlbum);
        outState.putString(INFO_ARTIST_KEY, this.infoArtist);
        outState.putString(INFO_YEAR_KEY, this.infoGenre);
        outState.putString(INFO_SHOUTCAST_KEY, this.infoStreamStats);
        outState.putString(INFO_DESCRIPTION_KEY, this.infoDescription);

        // The spinner request and both playlist flags are saved so onCreate can skip recomputing
        // them while the manager is busy.
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // ActivityHelper and the action bar update run before the service binds.
        ActivityHelper.onStart(this);
        MenuHelper.updateActionBar(getSupportActionBar(), themeMode);
        // Read the player type from the preferences
        playerType = PodcastPreferences.getPlayerType(this);
        
        // bindPending keeps a second bind from starting while the first is in flight. onStop
        // resets it.
        if (!audioServiceBound && !bindPending)
        {
            // The flag is set before bindService, so a second onStart during a pending bind does
            // not bind again.
            bindPending = true;
            // The START intent with BIND_AUTO_CREATE creates the service if needed, and the
            // binding result arrives through serviceConnection.
            Intent intent = new Intent("com.teldelor.rapmoslim.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.teldelor.rapmoslim.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache connection points the cache service at this screen's cache file.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered once per start and unregistered in onStop, and
        // the null checks prevent double registration.
        if (audioReceiver == null)
        {
            // The audio filter lists all five player actions that AudioServiceReceiver handles.
            IntentFilter filter = new IntentFilter("com.teldelor.rapmoslim.broadcast.STATE_CHANGED");
            filter.addAction("com.teldelor.rapmoslim.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.teldelor.rapmoslim.broadcast.POSITION_CHANGED");
            filter.addAction("com.teldelor.rapmoslim.broadcast.TRACK_CHANGED");
            filter.addAction("com.teldelor.rapmoslim.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver(this);
            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }
            
        if (ringtoneReceiver == null)
        {
            // The ringtone filter takes both SetRingtoneService results.
            IntentFilter filter = new IntentFilter(RINGTONE_RECEIVER_INFO_RINGTONE_SET);
            filter.addAction(RINGTONE_RECEIVER_INFO_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver(this);
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            // The playlist filter takes all five manager results. A result that arrives while the
            // activity is stopped is not received.
            IntentFilter filter = new IntentFilter(PLAYLIST_MANAGER_RECEIVER_INFO_PLAYLIST_LOADED);
            filter.addAction(PLAYLIST_MANAGER_RECEIVER_INFO_PLAYLIST_NOT_LOADED);
            filter.addAction(PLAYLIST_MANAGER_RECEIVER_INFO_PLAYLIST_SAVED);
            filter.addAction(PLAYLIST_MANAGER_RECEIVER_INFO_PLAYLIST_EXPANDED);
            filter.addAction(PLAYLIST_MANAGER_RECEIVER_INFO_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver(this);
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }
        
        // The seek bar is refreshed at once. It stays disabled until the service is bound and
        // playing this list.
        updateSeekBar();
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        
        // The playlist is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable)
        {
            // The save is skipped while the manager is saving or expanding.
            if (!Audio72908_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        // Unbinding happens after a completed bind, as recorded by audioServiceBound, and also
        // while a bind is still pending.
        if (audioServiceBound || bindPending)
        {
            // The same connection object is unbound, and both flags are reset so the next onStart
            // binds again.
            unbindService(serviceConnection);
            audioServiceBound = false;
            bindPending = false;
        }

        // The cache binding is undone on every stop, matching the bind made on every start.
        unbindService(cacheConnection);
        cacheServiceBound = false;

        // Each receiver is unregistered and nulled, so the next onStart creates and registers a
        // fresh one.
        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // The cached views are dropped so they are looked up again after a restart.
        this.trackTitleView = null;
        // The cached views are dropped and looked up again after the restart.
        this.progressBar = null;

        // hideRefreshProgress also clears progressPending. A spinner returns only if a new request
        // is made, for example by onRestart expanding again.
        hideRefreshProgress();
        // ActivityHelper runs last, after the receivers and bindings are released.
        ActivityHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

}
