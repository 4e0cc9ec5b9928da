/*
 * Shows one playlist as a list with transport controls, a seek bar and shuffle and repeat
 * indicators. It drives AudioService with start intents and reads its state through the bound
 * reference. On a fresh create the playlist is either built from four string-array resources or,
 * when those tracks are expandable, requested from the playlist manager. The manager's broadcasts
 * reach PlaylistManagerReceiver and may lead to an expand. onStart binds the audio and cache
 * services and registers the receivers; onStop saves an expandable playlist, unbinds and
 * unregisters. Shuffle and repeat modes live in shared preferences and are reapplied to each new
 * playlist.
 */
package com.teldelor.rapmoslim;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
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
import android.widget.ScrollView;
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

import java.io.File;
import java.io.IOException;

/**
 * List screen for the playlist with transport controls. It binds AudioService for playback and
 * talks to Audio72904_PlaylistManager through start intents and broadcasts. The activity's own
 * playlist can differ from the one the service is playing, so most controls check
 * isPlayingCurrentPlaylist before driving the service.
 */
public class Audio72904 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Preferences file that keeps the shuffle and repeat modes across launches. The list scroll
	 * position is kept separately, in the activity's own getPreferences file.
	 */
	private static final String PREFS_LAST_STATE = "com.teldelor.rapmoslim.AudioActivity";
	/**
	 * Preference keys whose values are enum names. getPlaylistMode and getRepeatMode parse them
	 * with valueOf.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	/**
	 * File name used by loadPlaylist, savePlaylist and expandPlaylist alike, so a save is always
	 * read back by the next load.
	 */
	private static final String PLAYLIST_FILENAME = "Audio72904_playlist.json";
	/**
	 * Name given to PlaylistBuilder both in onCreate and in expandPlaylist, so the built and the
	 * expanded playlists carry the same name.
	 */
	private static final String PLAYLIST_PATH = "Audio72904/playlist_499152_503402_72904";
	/**
	 * History file name handed to the action bar ShareActionProvider in onCreateOptionsMenu.
	 */
	private static final String SHARE_HISTORY_FILE_NAME = "share_history.xml";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day. It is passed as the maximum age on
	 * playlist load requests.
	 */
	private static final long MILLISECS_IN_DAY = 86400000L;

	/**
	 * Ids passed to showDialog. onCreateDialog and onPrepareDialog switch on them, and
	 * DIALOG_PROGRESS is the one that starts a track-info loader.
	 */
	private static final int DIALOG_ABOUT = 0;
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_PROGRESS = 3;

	/**
	 * Context menu group ids. onContextItemSelected dispatches on the group, and the item id
	 * carries the adapter position, so every group id here must stay distinct.
	 */
	private static final int RINGTONE_MENU_GROUP = 1;
	private static final int NOTIFICATION_MENU_GROUP = 2;
	private static final int ALARM_MENU_GROUP = 3;
	private static final int SHARE_MENU_GROUP = 4;
	private static final int TRACK_INFO_MENU_GROUP = 6;
	private static final int DOWNLOAD_AND_PLAY_MENU_GROUP = 11;
	private static final int DOWNLOAD_MENU_GROUP = 12;
	private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
	private static final int PLAYNEXT_MENU_GROUP = 14;
	private static final int PLAYLAST_MENU_GROUP = 15;
	private static final int PAUSE_MENU_GROUP = 16;
	private static final int STOP_MENU_GROUP = 17;
	private static final int RESET_POSITION_MENU_GROUP = 18;
	private static final int DELETE_CACHE_MENU_GROUP = 19;

	/**
	 * Content view of the track info dialog. It is inflated once in onCreateDialog, filled in
	 * onPrepareDialog, and read in onSaveInstanceState for the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Non-null only while the cache service is bound. isCached then answers false, and the delete
	 * and download actions fall back to start intents.
	 */
	AudioCacheService cacheService;
	boolean cacheServiceConnected;
	boolean needsPlaylistSync;
	/**
	 * Null before the audio connection reports and again after onDestroy. Callers check it
	 * directly or through isPlayingCurrentPlaylist.
	 */
	AudioService audioService;
	private boolean retainingConfiguration;
	/**
	 * Added to adapter positions to turn them into playlist indexes, both for context menu items
	 * and for list clicks.
	 */
	private int listOffset;

	private Audio72904$AudioServiceReceiver audioServiceReceiver;
	private Audio72904$SetRingtoneReceiver setRingtoneReceiver;
	private Audio72904$PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Cancelled and cleared in onStop, so a sync never outlives the cache binding it works with.
	 */
	PlaylistCacheSyncTask cacheSyncTask;
	
	/**
	 * Main-thread handler that onPrepareDialog uses to post the track-info error toast and the
	 * unavailable message, outside the dialog callback.
	 */
	private final Handler handler = new Handler();
	/**
	 * Ticker started while the service is paused and stopped in the other states.
	 * ToggleVisibilityTask receives this activity.
	 */
	PlaybackTicker progressUpdater = new PlaybackTicker(new ToggleVisibilityTask(this));
	
    /**
     * Static, so it is shared by every instance of this screen; it starts true.
     */
    private static boolean autoResume = true;

	/**
	 * The auto-resume setting the service connection hands to the service with this playlist.
	 */
	static boolean isAutoResume() {
		return autoResume;
	}

	// The helpers reach these members in the form below: as statics that take the activity.

	static void showPausedState(Audio72904 audio) {
		audio.updatePlayPauseButtons(false);
		audio.startTicker();
	}

	static void syncPlaylist(Audio72904 audio) {
		audio.syncServicePlaylist(audio.playlist);
	}

	static void restorePlaylistPosition(Audio72904 audio) {
		audio.refreshListAdapter(audio.getListView());
	}

	static void onServiceReady(Audio72904 audio) {
		audio.updateIndicators();
	}

	// Drops the finished or cancelled track-info loader.
	static void clearTrackInfoLoader(Audio72904 audio) {
		audio.trackInfoLoader = null;
	}

	// Drops the item whose track info was being fetched.
	static void clearTrackInfo(Audio72904 audio) {
		audio.pendingTrackItem = null;
	}

	static void setCurrentTimeText(Audio72904 audio, String timeString) {
		audio.setCurrentTimeText(timeString);
	}

	/**
	 * Hook for the service connection: it reloads duration, position and buttons from the newly
	 * bound service.
	 */
	void onAudioServiceBound() {
		updateSeekBar();
	}

	/**
	 * True from the bindService call until onStop. It lets onStop unbind a bind that has not
	 * connected yet, and keeps onStart from binding twice.
	 */
	private boolean bindRequested = false;
	private ImageButton pauseButton;
	private ImageButton playButton;
	/**
	 * Scroll offset of the track-info text. It is saved while the dialog shows and reapplied after
	 * layout by ScrollToLastPositionTask.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDetail;
	/**
	 * Item whose track info is loading. It is saved in the instance state, so a recreated activity
	 * starts a new loader when the progress dialog is prepared again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Decides whether onPrepareDialog fills the track info views and whether onSaveInstanceState
	 * stores the scroll offset. It is saved across recreation.
	 */
	boolean showingTrackInfo;
	
	/**
	 * -1 means not looked up. Every new instance starts at -1, so onCreate asks MenuHelper on each
	 * creation.
	 */
	int themeIndex = -1;
	/**
	 * The running track-info loader, cancelled and dropped in onDestroy and cleared by
	 * clearTrackInfoLoader.
	 */
	LoadTask trackInfoLoader;
	private static ThemeHelper themeHelper = new ThemeHelper();
	
	AsyncTask queuedTask;
	boolean refreshRequested = false;
	/**
	 * Cached seek bar, dropped in onStop. updateSeekBar always looks it up again, and resetSeekBar
	 * only when it is null.
	 */
	SeekBar seekBar;
	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private boolean notificationMenuEnabled = true;
	private boolean ringtoneMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * The action bar refresh item. It is null until onCreateOptionsMenu runs, and stays null when
	 * the refresh action is not wanted.
	 */
	private MenuItem refreshItem;
	/**
	 * List view state restored in onRestoreInstanceState, applied once in onResume, then cleared
	 * so a later resume does not jump back.
	 */
	private Parcelable listState;
	private ImageView backgroundImage;
	boolean timeVisible = false;
	private boolean alarmMenuEnabled = true;
	   /**
	    * Posted one second ahead by updateSeekBar while the service is playing.
	    */
	   Runnable seekUpdater = new ProgressUpdateTask(this);
	
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;
	private boolean shareActionEnabled = true;
	/**
	 * Unbinding needs the same connection object that was bound, so this one instance is used for
	 * every bind and unbind of the audio service.
	 */
	private ServiceConnection audioConnection = 
	     new PlayerServiceConnection2(this);
	
	private ServiceConnection cacheConnection = 
		     new CacheServiceConnection2(this);

	/**
	 * Builds the "listening to" text for a track. Title "Song", artist "A", no album and year
	 * "2001" gives "Song (A, 2001)". A track without a title falls back to its URI, or to an empty
	 * label. Only a non-empty label goes through the listening_to format, so that callers can fall
	 * back to the app title.
	 */
	private String buildTrackLabel(AudioItem track) {
		String label;
		if (track != null) {
			label = track.getTitle();
			if (label != null && label.length() > 0) {
				String artist = track.getArtist();
				String album = track.getAlbum();
				String year = track.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					// Example with no artist: title Song, album B and year 2001 gives Song (B,
					// 2001).
					String details = label + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) details = details + ", " + album;
						if (hasYear) details = details + ", " + year;
					}
					else if (hasAlbum) {
						details = details + album;
						if (hasYear) details = details + ", " + year;
					}
					else if (hasYear) {
						details = details + year;
					}
					label = details + ")";
				}
				// The URI is appended after a space only for titled tracks that allow sharing it.
				// Untitled tracks already use the URI as their label.
				if (track.shouldShareUri()) {
					if (label.length() > 0) {
						label = label + " ";
					}
					label = label + track.getUri();
				}
			}
			else {
				String uri = track.getUri();
				if (uri != null && uri.length() > 0) label = track.getUri();
				else label = "";
			}
		}
		else {
			label = "";
		}
		return label.length() > 0 ? getString(R.string.listening_to, label) : label;
	}

	/**
	 * False whenever the cache service is unbound, even if the cached file exists on disk.
	 * Otherwise true only for a non-empty URI whose cache file exists.
	 */
	boolean isCached(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getPath(uri)).exists();
	}
	
	/**
	 * Hands the track to SetRingtoneService once these checks pass: external storage is mounted, a
	 * playlist exists, the index is valid, the track is not a live stream, and a ringtone request
	 * comes from a device with a phone radio. Each failed check shows a toast instead.
	 */
	private void setRingtoneOrSound(int position, int soundType) {
		// The storage check comes first, so with no mounted storage the playlist is never
		// consulted.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem audioItem = null;
			if (playlist != null) {
				// An invalid index leaves audioItem null and gives the could-not-get-item toast.
				if (playlist.isValidIndex(position)) audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (audioItem.getTrackType().isLiveStream()) {
						Toast.makeText(this, 
								getString(R.string.unable_to_set_live_stream, 
										getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && RingtoneManager.TYPE_RINGTONE == soundType) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						// The outcome comes back as a broadcast, which SetRingtoneReceiver
						// receives.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.teldelor.rapmoslim.SetRingtoneService.AUDIO_ITEM", audioItem);
						// The playlist folder travels with the item, the same folder that
						// onPrepareDialog puts in front of asset URIs.
						intent.putExtra("com.teldelor.rapmoslim.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.teldelor.rapmoslim.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, 
							getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file. The result arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {

		// The intent names Audio72904_PlaylistManager explicitly; the action string only picks the
		// job inside it.
		Intent intent = new Intent("com.teldelor.rapmoslim.Audio72904.PlaylistManager.action.LOAD", null,
				this, Audio72904_PlaylistManager.class);
		intent.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Sent as a long. onCreate passes one day or 0, and onRestart always one day.
		intent.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	
	}

	/**
	 * Whether the track resources are expandable. It decides between loading and building in
	 * onCreate, gates the save in onStop and the reload in onRestart, and is kept in the instance
	 * state.
	 */
	private boolean playlistExpandable;
	
	/**
	 * On the first call this creates the adapter. Later calls swap the current playlist into the
	 * existing adapter. It then restores the scroll position written by savePlaylistPosition. A
	 * null list view does nothing.
	 */
	void refreshListAdapter(ListView listView) {
		if (listView != null) {
			// The adapter is created once per activity. Later playlists are swapped into it, so
			// its row layout stays the same.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, 
						R.layout.audio_list_row_audio72904));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) adapter.setPlaylist(playlist);
			}
			SharedPreferences prefs = 
		  			getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Both values come from savePlaylistPosition, which runs in onPause and before a
				// refresh. Missing keys give row 0 at offset 0.
				int position = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				ListView lv = getListView();
				lv.setSelectionFromTop(position, top);
			}
			// Runs once per fresh creation, because needsPlaylistSync is set only when there is no
			// saved state.
			if (needsPlaylistSync && playlist != null && audioService != null) {
				boolean playlistMatches = playlist.matches(audioService
						.getPlaylist());
				// Precedence: the condition reads isStopped() || (isPaused() && !playlistMatches).
				// Track 0 therefore starts when the service is stopped, or when it is paused on a
				// different playlist.
				if (audioService.isStopped() || audioService.isPaused() && !playlistMatches) {
					// playTrack reads the item through getListAdapter, which works here because
					// the adapter was set just above.
					playTrack(0);
				}
				needsPlaylistSync = false;
			}
		}
	}
 
	private void updateShuffleIndicator(PlaylistMode playlistMode) {
		// The indicator is looked up on every call; a layout without it skips the update.
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (playlistMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					shuffleIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's playlist, updates the
	 * indicator and persists the mode.
	 */
	private void setShuffleMode(PlaylistMode playlistMode, String toastMessage) {
		
		if (playlist != null) {
			playlist.setPlaylistMode(playlistMode);
			// Only SHUFFLE reorders. SEQUENTIAL only records the mode on the playlist.
			if (playlistMode == PlaylistMode.SHUFFLE) playlist.shuffle();
		}
		// The service may hold a different playlist object, so its mode is set separately.
		Playlist currentPlaylist = 
				audioService != null
				? audioService.getPlaylist()
						: null;
		
		if (currentPlaylist != null) {
			currentPlaylist.setPlaylistMode(playlistMode);
			if (playlistMode == PlaylistMode.SHUFFLE) {
				if (playlist != null) {
					// The service copy is reshuffled only when its order differs from the local
					// playlist, which was shuffled just above.
					if (!currentPlaylist.hasSameOrder(playlist)) currentPlaylist.shuffle();
				} 
				else currentPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(playlistMode);
		SharedPreferences prefs = 
	  			getSharedPreferences(PREFS_LAST_STATE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored as the enum name. getPlaylistMode parses it with valueOf, so renaming a
				// constant makes previously saved values throw IllegalArgumentException.
				editor.putString(PLAYLIST_MODE, playlistMode.name());
				// commit writes synchronously, so an immediate getPlaylistMode, such as the next
				// toggle, reads the new name.
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
	}

	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}


	/**
	 * Same pattern as setShuffleMode: apply to the service and the playlist, update the indicator,
	 * persist the name for getRepeatMode.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		// The service takes the repeat mode directly, not through its playlist as setShuffleMode
		// does.
		if (audioService != null) 
			audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.setRepeatMode(repeatMode);
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = 
		  			getSharedPreferences(PREFS_LAST_STATE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Parsed back with RepeatMode.valueOf, so constant names must stay stable.
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
	}
	
	/**
	 * Reuses one Toast, so rapid toggles replace its text instead of queueing a new toast each
	 * time.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				// Created once with empty text. Each message reuses it with LENGTH_SHORT.
				toast = Toast.makeText(Audio72904.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
    			toast.show();
			}
		}
	}
	
	/**
	 * Pause is shown only while playing and the service holds this playlist. In every other case
	 * play is shown. Both buttons are looked up lazily.
	 */
	void updatePlayPauseButtons(boolean playing) {
		// Example: playing is true but the service is on another playlist, so the play button
		// still shows.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets the current index, pushes this playlist to the service with autoplay cleared, and sends
	 * a play intent carrying the index. If the service is not yet connected, it also binds with
	 * the same intent. The list adapter must already be set.
	 */
	private void playTrack(int position) {
		
		// The index moves on the local playlist even when no service is bound and nothing plays.
		if (playlist != null) playlist.setCurrentIndex(position);
		// Reads the item from the adapter by position. The cast requires the adapter to return
		// AudioItem objects, and the adapter must already be set.
		AudioItem audioItem = (AudioItem) getListAdapter().getItem(position);
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoResume(false);
			// Action and class both come from the bound service, so the intent reaches whatever
			// service class is connected.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.teldelor.rapmoslim.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes updateSeekBar fetch the now-playing text from
			// the service again.
			trackTitleView = null;
			if (!serviceConnected) {
				bindRequested = true;
				// The play intent is reused as the bind intent, so the bind goes to the service
				// just started. bindRequested lets onStop unbind it before it connects.
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else updateSeekBar();
		}
	}

	// Hands the given playlist to the service, keeping the service's current track selected in it.
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				// When the service's playlist is not identical to the activity's own and does not
				// match the new one, nothing is handed over. The service keeps its playlist.
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's index is trusted only while it still points at the service's
					// current item. Otherwise that item is looked up in the new playlist, first by
					// item and then by URI. An index of -1 or any other invalid index leaves the
					// new playlist's selection unchanged.
					int index = servicePlaylist.getCurrentIndex();
					// Example: service index 3, but its current item now sits at 5 in the new
					// playlist. indexOf returns 5, which becomes the new current index; if both
					// lookups miss, -1 keeps the old selection.
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.getUri());
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's player state is copied whenever the service has a playlist,
				// whether or not the playlists are identical.
				newPlaylist.setPlayerState(audioService.getState());
			}
			// A service with no playlist simply receives the new one without any index matching.
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	private void setTotalTimeText(String timeString) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(timeString);
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to display names. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String typeName = null;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		default:
			// Only setRingtoneOrSound calls this, and only with the three constants above, so this
			// branch is never reached from this class.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	void setCurrentTimeText(String timeString) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeString);
		}
	}
	TextView timeCurrentView;
	private TextView timeTotalView;
	String statusText;
	
	private TextView trackTitleView;
	/**
	 * Also stores the text in statusText. The receivers compare statusText with the no-track
	 * string, and onSaveInstanceState saves it.
	 */
	final void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}
	
	/**
	 * The activity's playlist. It is replaced by the build in onCreate and by the manager's loaded
	 * and expanded broadcasts, and may be null while a load runs.
	 */
	Playlist playlist;
	
    /**
     * Builds an unexpanded playlist from PLAYLIST_PATH and the stored modes, then asks the manager
     * to expand it from the resource arrays and save it to PLAYLIST_FILENAME. If no playlist can
     * be built, it shows a toast and redraws the list with the current playlist, which may be
     * null.
     */
    final void expandPlaylist() {
    	Context context = getApplicationContext();
    	Intent intent = new Intent("com.teldelor.rapmoslim.Audio72904.PlaylistManager.action.EXPAND", null, 
    			context, Audio72904_PlaylistManager.class);
    	ExpandMode expandMode = ExpandMode.AUTOMATIC;
    	String playlistPath = PLAYLIST_PATH;
    	// This builder gets no resource arrays; the arrays reach the manager as ids in the intent.
    	PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
    	Playlist unexpandedPlaylist = 
    			playlistBuilder.setName(playlistPath).setExpandMode(expandMode)
    				.setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode())
    				.setOwner(getClass().getName()).build(); 
    	if (unexpandedPlaylist != null) {
    		// The playlist travels through this static setter and the intent only carries resource
    		// ids, so the setter must run before startService.
    		Audio72904_PlaylistManager.setCurrentPlaylist(unexpandedPlaylist);
    		intent.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.FILES_RES_ID", R.array.
    				Audio72904_track_files);
    		intent.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.TITLES_RES_ID", R.array.
    				Audio72904_track_titles);    		
    		intent.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.
    				Audio72904_track_descriptions);
    		intent.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.
    				Audio72904_track_types);
    		intent.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    		intent.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    		startService(intent);
    		// The progress view stays until an expanded or expand-error broadcast, or onStop,
    		// hides it.
    		showPlaylistProgress(); 
    	}
    	else {
    		Toast.makeText(this, 
    				R.string.unable_to_expand_playlist, 
    				Toast.LENGTH_LONG).show();
    		refreshListAdapter(getListView());
    	}
    	
	}
	
	/**
	 * Stored preference first, with OFF as the default. The playlist and service fallbacks apply
	 * only when no preferences object is returned.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = 
  				getSharedPreferences(PREFS_LAST_STATE, MODE_PRIVATE);
		if (prefs != null) {
			// valueOf throws IllegalArgumentException for an unknown stored name. An absent key
			// gives the OFF default.
			repeatMode = RepeatMode.valueOf(prefs.getString(REPEAT_MODE, 
					RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) repeatMode = playlist.getRepeatMode();
			else if (audioService != null) repeatMode = audioService.getRepeatMode();
			else repeatMode = RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode playlistMode = null;
		SharedPreferences prefs = 
  				getSharedPreferences(PREFS_LAST_STATE, MODE_PRIVATE);
		if (prefs != null) playlistMode = 
				PlaylistMode.valueOf(prefs.getString(PLAYLIST_MODE, 
						PlaylistMode.SEQUENTIAL.name()));
		if (playlistMode == null) {
			if (playlist != null) playlistMode = playlist.getPlaylistMode();
			else if (audioService != null) playlistMode = audioService.getPlaylistMode();
			else playlistMode = PlaylistMode.SEQUENTIAL;
		}
		return playlistMode;
	}
	
	/**
	 * Saves the first visible row and the pixel offset of its top, for setSelectionFromTop in
	 * refreshListAdapter. Row 12 scrolled 30px up is stored as listIndex 12, listTop -30. An empty
	 * list stores a top of 0.
	 */
	private void savePlaylistPosition() {
			int listIndex = getListView().getFirstVisiblePosition();
			View firstRow = getListView().getChildAt(0);
			int listTop = firstRow == null ? 0 : firstRow.getTop();
			SharedPreferences prefs = getPreferences(
					MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					editor.putInt("listTop", listTop);
					if (playlist != null) {
						// The player state is stored as its enum name and the current index as an
						// int, -1 when nothing is current.
						editor.putString("playerState", playlist.getPlayerState().name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		
	}
	
    /**
     * True only when the service and the playlist both exist and the service's playlist matches
     * this one. Controls and broadcast handling are gated on this.
     */
    final boolean isPlayingCurrentPlaylist() {
    	return audioService != null && playlist != null
    			&& playlist.matches(audioService.getPlaylist());
    }

	/**
	 * Acts only once the current-time view has been looked up, and leaves that view visible.
	 */
	void stopTicker() {
		if (progressUpdater != null && timeCurrentView != null) {
			progressUpdater.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private boolean refreshPending;

	/**
	 * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE counts as no
	 * phone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) 
				getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Before the action bar item exists, the request is only recorded. onCreateOptionsMenu replays
	 * it, and the flag also survives through the instance state.
	 */
	private void showPlaylistProgress() {
    	if (refreshItem != null) {
    		// The indeterminate progress layout replaces the refresh icon until
    		// hidePlaylistProgress sets the action view back to null.
    		refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
    		refreshPending = false;
    	}
    	else refreshPending = true;
	}

	/**
	 * Unlike updateSeekBar, this leaves the enabled state as it is and needs no service.
	 */
	void resetSeekBar() {
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}
    
    /**
     * The pending flag is always cleared, whether or not the item exists.
     */
    final void hidePlaylistProgress() {
    	if (refreshItem != null) {
    		refreshItem.setActionView(null);
    	}
    	refreshPending = false;
	}
    boolean serviceConnected = false;
    
	/**
	 * Looks up the seek bar again on every call. It is enabled only when the service plays this
	 * playlist. A position or duration of -1 is unknown and shows 0:00. While playing, a refresh
	 * is scheduled one second later.
	 */
	final void updateSeekBar() {
		
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) 
						setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					}
					else {
						setTotalTimeText("0:00");
					}
					// The one-second post happens only while playing. Paused or stopped leaves the
					// bar where it is until the next state broadcast.
					if (audioService.isPlaying())
						seekBar.postDelayed(seekUpdater, 1000);
				}
				else {
					seekBar.setProgress(0);
				}
				// A new listener is attached on each update, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(
						new SeekProgressListener(this));
				// The buttons follow isPlaying even when the service has no track.
				updatePlayPauseButtons(audioService.isPlaying());
			}

			else {
				seekBar.setEnabled(false);
			}
		}

	}

	/**
	 * Like expandPlaylist, the playlist is passed through the static setter. It is saved under the
	 * same file name that loadPlaylist reads.
	 */
	final void savePlaylist() {

		Intent intent = new Intent("com.teldelor.rapmoslim.Audio72904.PlaylistManager.action.SAVE", null, this,
				Audio72904_PlaylistManager.class);
		intent.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio72904_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	
	}

	void startTicker() {
		if (progressUpdater != null) progressUpdater.start();
	}

	/**
	 * Both indicators read the stored preferences, not the playlist, so they show what
	 * getPlaylistMode and getRepeatMode return.
	 */
	void updateIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		ActivityHelper.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Play sends the playlist's current index, or 0 without a playlist. Prev and next drive the
	 * service only when it plays this playlist. Otherwise they just move the local selection and
	 * redraw the list, without starting playback.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			
			if (id == R.id.play) {
				// The service gets this playlist before the play intent, so pressing play switches
				// the service to this screen's playlist.
				if (audioService != null && playlist != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a current track, the first one plays.
					intent.putExtra("com.teldelor.rapmoslim.extra.TRACK_INDEX", Math.max(playlist.getCurrentIndex(), 0));
					// Player type 0 is also what onStart puts in its bind intent.
					intent.putExtra("com.teldelor.rapmoslim.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (id == R.id.pause) {

				if (audioService != null) {
					// Pause and stop go to the service whichever playlist it is playing.
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					 startService(intent);
				}
			}
 			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);

				}
			}
 			else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						// Only the local selection moves, and the list redraws it; playback starts
						// only when play is pressed.
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}	
			}
 			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
 			else if (id == R.id.indicator_shuffle_box) {
 				// Any mode other than SEQUENTIAL switches shuffle off.
 				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
 					setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
 				}
 				else {
 					setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
 				}
 			}
 			else if (id == R.id.indicator_repeat_box) {
 				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
 				RepeatMode repeatMode = getRepeatMode();
 				switch (repeatMode) {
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

	/**
	 * The item id is the adapter position set in onCreateContextMenu, and listOffset turns it into
	 * a playlist index. An id of -1 and unknown groups go to super. Every known group reports
	 * handled, even when disabled or when nothing happened.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {

		boolean handled = false;
		
		int index = item.getItemId();
		
		if (index != -1) {
			index += listOffset;
			switch (item.getGroupId()) {
			case RINGTONE_MENU_GROUP:
				if (ringtoneMenuEnabled) setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_MENU_GROUP:
				if (notificationMenuEnabled)
					setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_MENU_GROUP:
				if (alarmMenuEnabled) 
					setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
				break;
			case SHARE_MENU_GROUP:
			{
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String shareMessage = buildTrackLabel(audioItem);
							// An empty label falls back to the app title.
							if (shareMessage.length() == 0) {
								shareMessage = getString(
									R.string.listening_to,
									MenuHelper.getAppTitle(this, themeIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			case TRACK_INFO_MENU_GROUP:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.getTrackType().isLiveStream();
						// The progress dialog does the loading. onPrepareDialog starts a loader
						// for pendingTrackItem.
						pendingTrackItem = audioItem;
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;
			case CANCEL_DOWNLOAD_MENU_GROUP :
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			// Play next and play last both start the chosen track at once through playTrack.
			case PLAYNEXT_MENU_GROUP :
				playTrack(index);
				break;
			case PLAYLAST_MENU_GROUP :
				playTrack(index);
				break;
			case PAUSE_MENU_GROUP :
				// Pause and stop act only on the current track of the playlist the service is
				// playing.
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrent(index)) {
						audioService.refresh();
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case STOP_MENU_GROUP :
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrent(index)) {
						audioService.refresh();
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// For the playing track this also seeks the player to 0. For any other track only the
			// stored resume position is cleared, which needs the cache service. The list is
			// redrawn only when something changed.
			case RESET_POSITION_MENU_GROUP : 
				if (audioService != null && playlist != null) {
					boolean refresh = false;
						if (playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrent(index)) {
							audioService.refresh();
							audioService.setAutoResume(false);
							// Rewinds the player to 0 and, when the cache service is bound, also
							// sets the item's stored size to 0.
							audioService.seekTo(0);
							if (cacheService != null) cacheService.
								setItemSize(playlist.getItemUri(index), 0);
							refresh = true;
						}
						else if (cacheService != null) {
							cacheService.setItemSize(playlist.getItemUri(index), 0);
							refresh = true;
						}
					if (refresh) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			case DELETE_CACHE_MENU_GROUP :
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// When the cache service is not bound, the request goes out as a start
						// intent instead. The download groups below do the same.
						if (cacheService != null) 
							cacheService.deleteCachedFile(audioItem.getUri());
						else {
							Intent intent = new Intent("com.teldelor.rapmoslim.AudioCache.action.DELETE", null, 
									 getApplicationContext(), AudioCacheService.class);
							 intent.putExtra("com.teldelor.rapmoslim.extra.FROM_URI", 
									 audioItem.getUri());
							 startService(intent);
						}
					}
				}
				break;
			case DOWNLOAD_AND_PLAY_MENU_GROUP:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					// Live streams and items that are not cacheable are ignored without a message.
					// The last download argument matches the AUTOPLAY extra used when the service
					// is unbound.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream()) {
						if (cacheService != null)
							cacheService.enqueueDownload(audioItem.getUri(),
									false, true);
						else {
							Intent intent = new Intent("com.teldelor.rapmoslim.AudioCache.action.DOWNLOAD", null, 
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.teldelor.rapmoslim.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.teldelor.rapmoslim.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			case DOWNLOAD_MENU_GROUP:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream()) {
						if (cacheService != null)
							cacheService.enqueueDownload(audioItem.getUri(),
									false, false);
						else {
							Intent intent = new Intent("com.teldelor.rapmoslim.AudioCache.action.DOWNLOAD", null, 
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.teldelor.rapmoslim.extra.FROM_URI", audioItem.getUri());
							 intent.putExtra("com.teldelor.rapmoslim.extra.AUTOPLAY", false);
							 startService(intent);
						}
					}
				}
				break;
			default:
				// Unknown groups return super's result directly and skip the handled flag below.
				return super.onContextItemSelected(item);
			}
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Inflates the controls, wires the buttons and restores the track-info state. It then either
	 * starts a playlist load for expandable playlists or builds the playlist straight from
	 * resources. If the manager is already active, it waits for the manager's broadcast instead.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The audio_list layout must contain the music_controls stub, since every control wired
		// below comes from the inflated stub.
		setContentView(R.layout.audio_list);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID lets the inflated view keep the id from the music_controls layout.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
			else {
				TextView textView = (TextView) view.findViewById(R.id.track_title);
				if (textView != null) {
					// If the color fails to parse, the layout's own text color stays.
					try {
						textView.setTextColor(Color.parseColor("#bebebe"));
					}
					catch (IllegalArgumentException e) {
					}
				}
			}
		}
		// The buttons may already be cached from updatePlayPauseButtons. A listener is attached
		// only to a view that exists.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		View box = findViewById(R.id.indicator_shuffle_box);
		if (box != null) box.setOnClickListener(this);
		box = findViewById(R.id.indicator_repeat_box);
		if (box != null) box.setOnClickListener(this);
		if (themeIndex == -1) themeIndex = MenuHelper.getThemeId(this);
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			MenuHelper.setupActionBar(bar, false, themeHelper.resolveTheme(this, "classic"));
			MenuHelper.applyTheme(this, bar, themeIndex);
		}
		ListView queueListView = getListView();
		// Long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu(queueListView);
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
    		
    		ImageLoader.loadImage(backgroundImage, 
    				getResources(),
   					R.drawable.audio72904_background_image);
    	}
		View frostView = findViewById(R.id.background_frosting);
    	// 0x7F333333 is gray 0x333333 at alpha 0x7F, which is 127 of 255, about half opacity.
    	if (frostView != null) frostView.setBackgroundColor(0x7F333333);
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending loader or an open track info dialog both count as restoring track info.
			restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDetail = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved title shows at once, before the service reconnects and sends fresh text.
			if (statusText != null) setTrackTitle(statusText);
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction"); 
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}
		// Only a fresh launch allows the auto-play check in refreshListAdapter. After a recreation
		// the service's playback is left alone.
		needsPlaylistSync = (savedInstanceState == null);
		if (!Audio72904_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio72904_track_types,
					R.array.Audio72904_track_files);
			if (playlistExpandable) {
				// The refresh action is offered only for expandable playlists.
				needRefreshAction = true;
				// Passes 0 instead of one day while track info is being shown or restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? MILLISECS_IN_DAY : 0L);
			}
			else {
				// A non-expandable playlist is built straight from the four arrays with the stored
				// modes, and onStop never saves it.
				playlist = new PlaylistBuilder(this).setName(PLAYLIST_PATH)
						.setResources(this, R.array.Audio72904_track_files,
								R.array.Audio72904_track_titles,
								R.array.Audio72904_track_descriptions,
								R.array.Audio72904_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
						.setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
				refreshListAdapter(queueListView);
			}
		}
		else {
			// With the manager already busy, expandability is recomputed only on a fresh start.
			// Recreations keep the saved flags.
			if (savedInstanceState == null) 
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio72904_track_types, R.array.Audio72904_track_files);
			// Only a running expand shows progress; a running load does not.
			if (Audio72904_PlaylistManager.isExpanding(this)) showPlaylistProgress();
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityHelper.onCreate(this);
		UiHelper.init(this);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) lastRotation = display.getRotation();
	}

	/**
	 * Item ids are adapter positions, not playlist indexes; onContextItemSelected adds listOffset
	 * back. An invalid index adds no items. The ringtone entry appears only on devices with a
	 * phone radio.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, 
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// The cast requires the menu to come from an AdapterView, such as the list registered in
		// onCreate.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		AudioItem audioItem = null;
		// Example: row 4 with listOffset 0 reads playlist index 4.
		int index = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(index)) {

			audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(TRACK_INFO_MENU_GROUP, info.position, 0, 
						R.string.audio_context_menu_track_info);
			}
			else {
				// Only the track-info entry depends on an item existing; the sound and share
				// entries are added either way.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled 
					&& hasPhoneService()) {
				menu.add(RINGTONE_MENU_GROUP, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(NOTIFICATION_MENU_GROUP, info.position, 0, R.string.audio_context_menu_notification_sound);
			} 

			if (alarmMenuEnabled) {
				menu.add(ALARM_MENU_GROUP, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(SHARE_MENU_GROUP, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dialogs are created once and then reused. Their contents and the loading work are set up in
	 * onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ABOUT :
			dialog = 
				AboutDialogFactory.createDialog(this);
			break;

		case DIALOG_TRACK_INFO :
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			
			.setPositiveButton(android.R.string.ok, new ResetLoadingOnClickListener(this))
			.setOnCancelListener(new ResetLoadingOnCancelListener(this))
			.create();
			break;
		case DIALOG_PROGRESS :
			final ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new CancelTaskOnCancelListener(this));
			break;
		default :
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	private boolean needRefreshAction;
	/**
	 * The refresh item is kept only when needRefreshAction is set, and a pending progress request
	 * is replayed here. Otherwise refreshItem is nulled, so showPlaylistProgress only records the
	 * request.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share intent is built once here, so its text reflects the track at the time the menu
		// was created. The share action in onOptionsItemSelected builds a fresh one.
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider provider = 
						(ShareActionProvider) item.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName(SHARE_HISTORY_FILE_NAME);
					provider.setShareIntent(createShareIntent());
				}

			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The default menu is appended after the share item, and the refresh item is part of it.
		inflater.inflate(R.menu.default_options_menu, menu);
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showPlaylistProgress();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Uses the service's now-playing text when it has a track, ignoring the no-track placeholder,
	 * and appends the URI for items that allow sharing it. Without that text it uses the label of
	 * the playlist's current item. An empty result falls back to the app title.
	 */
	private Intent createShareIntent() {
		String text;
		// Example: now-playing text Song gives the listening_to text for Song, followed by a space
		// and the URI when the item allows sharing it.
		if (audioService != null && audioService.hasTrack()) {
			String trackTitle = audioService.getNowPlayingText();
			text = trackTitle != null && trackTitle.length() > 0 
				&& !trackTitle.equals(getString(R.string.no_track))
				?	
					getString(R.string.listening_to, trackTitle) 
					: "";
			AudioItem trackItem = audioService.getCurrentItem();
			if (trackItem != null && trackItem.shouldShareUri()) {
				
				if (text.length() > 0) {
					text += " ";
				}
				text += trackItem.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			text = buildTrackLabel(playlist.getCurrentItem());
		}
		else {
			text = "";
		}
		if (text.length() == 0) {
			text = getString(
					R.string.listening_to,
					MenuHelper.getAppTitle(this, themeIndex));
		}
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		return shareIntent;
	}
	
	/**
	 * Cancels the track info loader and drops the service reference. Unbinding is done in onStop,
	 * not here. The background drawables are cleared.
	 */
	@Override
	protected void onDestroy() {
	
		ActivityHelper.onDestroy(this);
		super.onDestroy();
		
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackItem = null;

		audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Negative indexes are ignored. With listOffset at 0, the index equals the row position.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		int index = position + listOffset;
		if (index >= 0) {
			playTrack(index);
		}
		
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * The shuffle items return false, so MenuHelper and super still receive them. The repeat items
	 * count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {

		case R.id.stop :
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, 
						this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		case R.id.refresh:
			// The scroll position is saved first, so the rebuilt list reopens at the same row.
			savePlaylistPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			{
				Intent shareIntent = createShareIntent();
				startActivity(shareIntent);
			}
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(PlaylistMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			else handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			else handled = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			else handled = false;
			break;
		// Always answers with the no-current-track toast and reports the item handled.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		// An unhandled item goes on to MenuHelper and then to super, stopping at the first that
		// handles it.
		return handled || MenuHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position on every pause so refreshListAdapter can restore it.
	 */
	@Override
	protected void onPause() {
		ActivityHelper.onPause(this);
		super.onPause();
		savePlaylistPosition();
		retainingConfiguration = false;
	}

	/**
	 * For track info, each optional field hides its heading, divider line and text when it is
	 * empty. For the progress dialog, the loader depends on the item: a live stream loader, an
	 * asset metadata loader, or a remote loader.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// When showingTrackInfo is false, the views are not filled and the dialog keeps its
			// previous contents.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						
						textView.setText(trackInfoTitle);
					}
					else {
						// An empty title shows the no-title string instead of hiding the row, as
						// the other fields do.
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading, line;
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} 
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDetail != null && trackInfoDetail.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDetail);
						textView.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted rather than run directly, so it runs after the dialog's
							// pending layout.
							scrollView.post(new ScrollToLastPositionTask(this, scrollView));
						}
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
			
		}
		else if (id == DIALOG_PROGRESS) {
			// A recreated activity restores pendingTrackItem, so reopening the progress dialog
			// starts a new loader for the same item.
			AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				
				if (audioItem.getTrackType().isLiveStream()) {
					pendingTrackItem = audioItem;
					MetadataLoadedListener listener = new MetadataLoadedListener(this, audioItem);
					LiveStreamInfoTask task = new LiveStreamInfoTask(listener);
					trackInfoLoader = task;
					task.execute(audioItem.getUri());
				}
				else {
					pendingTrackItem = audioItem;
					TrackInfoFetchedListener listener = new TrackInfoFetchedListener(this, audioItem);
					if (audioItem.isAsset()) {
						MetadataLoader task = new MetadataLoader(listener);
						trackInfoLoader = task;
						try {

							String assetUri = audioItem.getUri();
							String basePath = playlist != null ? playlist.getFolder() : null;
							// Folder "music" and URI "a.mp3" open asset "music/a.mp3". A null or
							// empty folder, or no playlist yet (a dialog restored while it loads),
							// uses the URI as it is.
							if (basePath != null && !"".equals(basePath)) {
								assetUri = basePath + "/" + assetUri;
							}
							AssetFileDescriptor assetFd = getAssets().openFd(assetUri);
							task.execute(assetFd);
						}
						catch (IOException ioException) {
							// A failed open clears the loader and the pending item, then posts the
							// unavailable message.
							ioException.printStackTrace();
							trackInfoLoader = null;
							pendingTrackItem = null;
							if (handler != null) handler.post(new TrackInfoUnavailableRunnable(this, audioItem));
						}
					}
					else {
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoLoader = task;
						task.execute(audioItem.getUri());
					}
				}
			}
			else if (handler != null) handler.post(new ShowTrackErrorToastTask(this));
		}
	}

	/**
	 * Checks the submenu entry that matches the stored modes. Any repeat mode other than ONE_TRACK
	 * or ALL_TRACKS checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
		if (submenuItem != null) {
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null) {
				submenuItem = submenu.findItem(getPlaylistMode() == PlaylistMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (submenuItem != null) submenuItem.setChecked(true);
			}
		}
		submenuItem = menu.findItem(R.id.repeat_mode);
		if (submenuItem != null) {
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int itemId;
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
					}
				submenuItem = submenu.findItem(itemId);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable playlists, EXPANDED triggers a fresh expand and SAVED reloads with a
		// one-day maximum age. Other statuses do nothing.
		if (playlistExpandable) {
			// ActivityHelper.onRestart is called only for expandable playlists.
			ActivityHelper.onRestart();
			PlaylistStatus status = Audio72904_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) expandPlaylist();
			else if (status == PlaylistStatus.SAVED) loadPlaylist(
					MILLISECS_IN_DAY);
		}

	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Only stored here. onResume applies it, after onCreate has set the adapter.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityHelper.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfiguration = true;
		return super.onRetainNonConfigurationInstance();
	}
	

	/**
	 * These keys must match the reads in onCreate and onRestoreInstanceState. The scroll offset is
	 * written only while the track info dialog shows, and onCreate falls back to 0 otherwise.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Taken again on every save, so the newest scroll position wins over one restored earlier.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (pendingTrackItem != null) {
			// Written only when non-null; otherwise onCreate reads null for this key.
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);  
		} 
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);  
		outState.putString("TrackInfoAlbum", trackInfoAlbum);  
		outState.putString("TrackInfoArtist", trackInfoArtist);  
		outState.putString("TrackInfoYear", trackInfoYear);  
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);  
		outState.putString("TrackInfoDescription", trackInfoDetail);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);

	}	

	/**
	 * Binds the audio service and the cache service and registers the three receivers, each only
	 * once. onStop unbinds,
	 * unregisters and nulls them, so onStart can register them again.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		ActivityHelper.onStart(this);

		MenuHelper.updateActionBar(getSupportActionBar(), themeIndex);
		playerType = PodcastPreferences.getPlayerType(this);
		
		// bindRequested stops a second bindService call before the connection callback sets
		// serviceConnected.
		if (!serviceConnected && !bindRequested) {
			bindRequested = true;
			// Binds with the START action and player type 0. BIND_AUTO_CREATE creates the service
			// if it is not running.
			Intent intent = new Intent("com.teldelor.rapmoslim.audio.action.START", null, 
					this, AudioService.class);
			intent.putExtra("com.teldelor.rapmoslim.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache connection runs the cache sync task once the cache service is bound.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			if (audioServiceReceiver == null) {
				IntentFilter intentFilter = new IntentFilter("com.teldelor.rapmoslim.broadcast.STATE_CHANGED");
		    	intentFilter.addAction("com.teldelor.rapmoslim.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    	intentFilter.addAction("com.teldelor.rapmoslim.broadcast.POSITION_CHANGED");
		    	intentFilter.addAction("com.teldelor.rapmoslim.broadcast.TRACK_CHANGED");
		    	intentFilter.addAction("com.teldelor.rapmoslim.broadcast.ERROR");
		    	// CATEGORY_DEFAULT matches the category the playlist manager adds to its
		    	// broadcasts. A filter without it would not match those intents.
		    	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    	audioServiceReceiver = new Audio72904$AudioServiceReceiver(this);
		    	if (audioServiceReceiver != null) {
		    		registerReceiver(audioServiceReceiver, 
		    				intentFilter);
		    	}
			}
			if (setRingtoneReceiver == null) {
				IntentFilter intentFilter = new IntentFilter("com.teldelor.rapmoslim.SetRingtoneService.RINGTONE_SET");
				intentFilter.addAction("com.teldelor.rapmoslim.SetRingtoneService.ERROR");
		    	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    	setRingtoneReceiver = new Audio72904$SetRingtoneReceiver(this);
		    	if (setRingtoneReceiver != null) {
		    		registerReceiver(setRingtoneReceiver, 
		    				intentFilter);

		    	}
			}
			
			if (playlistManagerReceiver == null) {
				IntentFilter intentFilter = new IntentFilter("com.teldelor.rapmoslim.Audio72904.PlaylistManager.broadcast.PLAYLIST_LOADED");
				intentFilter.addAction("com.teldelor.rapmoslim.Audio72904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				intentFilter.addAction("com.teldelor.rapmoslim.Audio72904.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intentFilter.addAction("com.teldelor.rapmoslim.Audio72904.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				intentFilter.addAction("com.teldelor.rapmoslim.Audio72904.PlaylistManager.broadcast.ERROR");
		    	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    	playlistManagerReceiver = new Audio72904$PlaylistManagerReceiver(this);
		    	if (playlistManagerReceiver != null) {
		    		registerReceiver(playlistManagerReceiver, 
		    				intentFilter);

		    	}
			}
		// Refreshes from whatever service is already bound. Before the first connection,
		// audioService is null and the bar is disabled.
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless a save is already running. It unbinds when connected or
	 * while a bind is pending. The cached views are dropped because they are looked up again after
	 * restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Skipped while a save or expand is already running, so the manager does not get a second
		// job for the same file.
		if (playlistExpandable && !Audio72904_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceConnected || bindRequested) {
			unbindService(audioConnection);
			serviceConnected = false;
			bindRequested = false;
			
		} 
		// Unbinds the cache service on every stop, matching the bind on every start in onStart.
		unbindService(cacheConnection);
			if (audioServiceReceiver != null) {
				unregisterReceiver(audioServiceReceiver);
				audioServiceReceiver = null;
			}
			if (setRingtoneReceiver != null) {
				unregisterReceiver(setRingtoneReceiver);
				setRingtoneReceiver = null;
			}
			if (playlistManagerReceiver != null) {
				unregisterReceiver(playlistManagerReceiver);
				playlistManagerReceiver = null;
			}
			trackTitleView = null;
			seekBar = null;
			// Progress is hidden here because the receiver that would hide it on the expanded
			// broadcast is no longer registered.
			hidePlaylistProgress();
		ActivityHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
}
