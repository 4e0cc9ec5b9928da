/*
 * Shows one fixed set of tracks, built from resource arrays, as a list with play, pause, stop,
 * skip, shuffle and repeat controls, and drives AudioService through start intents and a binding.
 * onCreate either builds the playlist directly or, when the tracks need expanding, asks the
 * playlist manager to load or expand it; the playlist receiver later swaps the result in and syncs
 * it to the service. onStart binds the audio and cache services and registers three receivers, and
 * onStop saves the playlist, unbinds and unregisters, so live updates exist only between those two
 * calls. Context-menu entries set a track as a ringtone, notification or alarm sound, share it,
 * show track info in a dialog or manage cached downloads.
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
import android.widget.ListAdapter;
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
 * Audio list screen. It shows the playlist and drives AudioService through intents and a binding.
 * Shuffle and repeat choices are kept in shared preferences under
 * "com.teldelor.rapmoslim.AudioActivity". Loading, saving and expanding the playlist run in
 * Audio72905_PlaylistManager, whose results come back as broadcasts.
 */
public class Audio72905 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Private and read only through isAutoResume, so it holds the same value for every instance.
	 */
	private static boolean autoResume = true;
	/**
	 * The activity's own copy of the tracks. It is compared with the service's playlist through
	 * matches() to decide whether broadcasts and controls apply to this screen, and it stays null
	 * until built in onCreate or delivered by the playlist receiver.
	 */
	Playlist playlist;
	CacheSyncTask cacheSyncTask;
	/**
	 * -1 means not resolved yet; onCreate fills it from MenuHelper once.
	 */
	int actionBarTheme = -1;
	private View trackInfoView;
	private static ThemeHelper themeHelper = new ThemeHelper();
	private PlayerType playerType = PlayerType.STREAM;
	private Audio72905$PlaylistManagerReceiver playlistManagerReceiver;
	private Audio72905$AudioServiceReceiver audioServiceReceiver;
	private Audio72905$SetRingtoneReceiver ringtoneReceiver;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	TextView timeCurrent;
	private TextView timeTotal;

	/**
	 * List scroll state saved in onSaveInstanceState, read back in onRestoreInstanceState and
	 * applied once in onResume, which then clears it.
	 */
	private Parcelable listState;

	/**
	 * Last text passed to setTrackTitle. The service receiver compares it with the no-track
	 * string, and it is saved across recreation.
	 */
	String statusText;
	private MenuItem refreshMenuItem;
	/**
	 * Set when progress is requested before the refresh menu item exists; onCreateOptionsMenu
	 * shows the progress once the item is created.
	 */
	private boolean progressPending;
	/**
	 * Decides whether the options menu keeps the refresh item; set only for playlists that need
	 * expanding.
	 */
	private boolean needRefreshAction;
	private Toast toast = null;
	AudioService audioService;

	SeekBar seekBar;
	/**
	 * Started by the receivers while the service is paused on this playlist and stopped on the
	 * other states.
	 */
	PlaybackTicker playbackTicker = new PlaybackTicker(new VisibilityToggler(this));

	private boolean playlistIsExpandable;
	/**
	 * Checked by playTrackAt and onStart before binding; onStop clears it together with
	 * bindRequested after unbinding.
	 */
	boolean serviceBound = false;
	/**
	 * Marks a bind call that has not been undone yet, so onStart does not bind a second time and
	 * onStop still unbinds even before the connection reports in.
	 */
	private boolean bindRequested = false;
	
	/**
	 * Each flag gates one context-menu entry and its handler in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareProviderEnabled = true;
	
	/**
	 * True only on a fresh create (no saved state); refreshList uses it to start playback once and
	 * then clears it.
	 */
	boolean needsPlaylistSync;
	private boolean retainingConfig;
	/**
	 * Added to a list row position to get the playlist index, in onListItemClick and in both
	 * context-menu methods.
	 */
	private int playlistOffset;
	
	/**
	 * Item whose info dialog 3 is fetching. It is saved in instance state, so a recreated activity
	 * starts the fetch again.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running track-info fetch; cancelled in onDestroy and cleared when opening an asset fails.
	 */
	LoadTask loadTask;
	
	/**
	 * Content of the track-info dialog 2; these fields are saved and restored across recreation so
	 * the dialog can be refilled.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	boolean timeVisible = false;
	AudioCacheService cacheService;
	boolean cacheServiceBound;
	
	/**
	 * Posts dialog follow-ups so they run after onPrepareDialog has returned, instead of inside
	 * it.
	 */
	private final Handler uiHandler = new Handler();
	private int displayRotation = -1;

	/**
	 * Builds share text as "title (artist, album, year)", dropping missing parts and their commas,
	 * then appends the URI if the item allows sharing it. For example, title "Song" with no
	 * artist, album "A" and year "1999" gives "Song (A, 1999)". With no title the URI alone is
	 * used. A null item, or one with neither title nor URI, yields "", which is returned without
	 * the listening_to wrapper so callers can substitute the app title.
	 */
	private String describeTrack(AudioItem item) {
		String trackDescription = "";
		if (item != null) {
			trackDescription = item.getTitle();
			if (trackDescription != null && trackDescription.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					trackDescription += " (";
					if (hasArtist) {
						trackDescription += artist;
						if (hasAlbum)
							trackDescription += ", " + album;
						if (hasYear)
							trackDescription += ", " + year;
					} else if (hasAlbum) {
						trackDescription += album;
						if (hasYear)
							trackDescription += ", " + year;
					} else if (hasYear)
						trackDescription += year;
					trackDescription += ")";
				}
				if (item.shouldShareUri())
					trackDescription += " " + item.getUri();
			} else {
				trackDescription = item.getUri();
				if (trackDescription == null || trackDescription.length() <= 0)
					trackDescription = "";
				else
					trackDescription = item.getUri();
			}
		}
		return trackDescription.length() > 0
				? getString(R.string.listening_to, trackDescription) : trackDescription;
	}

	/**
	 * Refuses live streams, and refuses ringtones on devices without phone service; otherwise
	 * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type, and
	 * reports back through SetRingtoneReceiver.
	 */
	private void setTrackAsType(int position, int type) {
		// Checked first: without mounted external storage nothing else is attempted.
		String sdCardStatus = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(sdCardStatus)) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							typeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			// An index outside the playlist is treated like a missing item and produces the
			// could-not-get-item toast.
			AudioItem selectedItem = (playlist
					.isValidIndex(position) ? playlist.getItem(position)
					: null);
			if (selectedItem != null) {
				if (selectedItem.getTrackType().isLiveStream())
					Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream,
									typeLabel(type)), Toast.LENGTH_LONG).show();
				else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				else {
					Intent svcIntent = new Intent(this,
							SetRingtoneService.class);
					svcIntent.putExtra(
							"com.teldelor.rapmoslim.SetRingtoneService.AUDIO_ITEM",
							selectedItem);
					svcIntent.putExtra(
							"com.teldelor.rapmoslim.SetRingtoneService.AUDIO_FOLDER",
							playlist.getFolder());
					svcIntent
							.putExtra(
									"com.teldelor.rapmoslim.SetRingtoneService.RINGTONE_TYPE",
									type);
					startService(svcIntent);
				}
			} else
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist. maxAge is in milliseconds;
	 * callers pass either 0 or one day (24*60*60*1000 = 86,400,000). The answer arrives as
	 * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
	 */
	private void requestPlaylistLoad(long maxAge) {
		Intent svcIntent = new Intent("com.teldelor.rapmoslim.Audio72905.PlaylistManager.action.LOAD",
				null, this, Audio72905_PlaylistManager.class);
		svcIntent
				.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.FILENAME",
						"Audio72905_playlist.json");
		svcIntent
				.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAge);
		startService(svcIntent);
	}

	/**
	 * Creates the adapter on the first call and afterwards only points the existing adapter at the
	 * current playlist, so the list view keeps its adapter instance.
	 */
	void refreshList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				ListAdapter adapter = new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_audio72905);
				setListAdapter(adapter);
			} else {
				// Safe to cast because the only adapter this class installs is a PlaylistAdapter.
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Restores the position written by saveListPosition to this activity's own
			// preferences; with nothing saved, index 0 and offset 0 put the list at the top.
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int index = settings.getInt("listIndex", 0);
				int top = settings.getInt("listTop", 0);
				ListView lv = getListView();
				lv.setSelectionFromTop(index, top);
			}
			// Plays track 0 when the service is stopped, or when it is paused on a different set of
			// tracks. Clearing the flag limits this to one run per fresh start.
			if (needsPlaylistSync && playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean playlistsMatch = playlist.matches(servicePlaylist);
				// Starts track 0 when the service is stopped, or when it is paused on a different
				// set of tracks; a service that is playing, or paused on these tracks, is left
				// alone.
				if ((audioService.isStopped())
						|| (audioService.isPaused() && !playlistsMatch))
					playTrackAt(0);
				needsPlaylistSync = false;
			}
		}
	}

	/**
	 * Maps the mode to the shuffle icon; any mode other than SHUFFLE shows the off icon.
	 */
	void updateShuffleIndicator(PlaylistMode playlistMode) {
		ImageView shuffleModeView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleModeView != null) {
			switch (playlistMode) {
			case SEQUENTIAL:
				shuffleModeView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				shuffleModeView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffleModeView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Applies the mode to both the local and the service playlists, updates the icon, stores the
	 * choice for currentPlaylistMode to read back, and optionally shows a toast.
	 */
	private void setPlaylistMode(PlaylistMode playlistMode, String toastMsg) {
		Playlist servicePlaylist = null;

		if (playlist != null) {
			playlist.setPlaylistMode(playlistMode);
			if (playlistMode == PlaylistMode.SHUFFLE)
				playlist.shuffle();
		}
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(playlistMode);
			if (playlistMode == PlaylistMode.SHUFFLE) {
				// The service's playlist is shuffled only when its order differs from the local
				// one, so when both already hold the order produced just above it is not shuffled
				// a second time; with no local playlist it is always shuffled.
				boolean needToShuffle = (playlist != null ? !servicePlaylist
						.hasSameOrder(playlist) : true);
				if (needToShuffle)
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(playlistMode);
		SharedPreferences settings = getSharedPreferences(
				"com.teldelor.rapmoslim.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString("PLAYLIST_MODE", playlistMode.name());
				settingsEditor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}

	void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatModeView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatModeView != null) {
			switch (repeatMode) {
			case OFF:
				repeatModeView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			case ALL_TRACKS:
				repeatModeView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;
			case ONE_TRACK:
				repeatModeView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;
			default:
				repeatModeView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Applies the repeat mode to the service and the local playlist, updates the icon and stores
	 * the mode name under REPEAT_MODE for currentRepeatMode.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
			playlist.setRepeatMode(repeatMode);
		updateRepeatIndicator(repeatMode);
		SharedPreferences settings = getSharedPreferences(
				"com.teldelor.rapmoslim.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString("REPEAT_MODE", repeatMode.name());
				settingsEditor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}

	/**
	 * Reuses a single Toast and changes its text, so repeated taps update one message instead of
	 * queueing a toast per tap.
	 */
	private void showToast(String message) {
		if (message == null || message.length() <= 0)
			return;
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button appears only when the caller reports playing and the service holds this
		// playlist; exactly one of the two buttons is visible afterwards.
		boolean showPauseButton = isPlaying && isServicePlayingPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPauseButton)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPauseButton)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The auto-resume flag the service connection hands to AudioService.
	 */
	static boolean isAutoResume() {
		return autoResume;
	}

	// Whether the given track has already been downloaded into the cache
	boolean isTrackCached(String source) {
		// Also false when no cache service is bound or the source is null or empty.
		return cacheService != null && source != null && source.length() > 0
				&& new File(cacheService.getPath(source)).exists();
	}

	/**
	 * Selects the track locally, hands this playlist to the service, turns off auto-resume and
	 * sends a play intent with the index. It then binds if not yet bound, otherwise refreshes the
	 * controls at once.
	 */
	private void playTrackAt(int position) {
		AudioItem item = null;
		if (playlist != null)
			playlist.setCurrentIndex(position);
		// Relies on refreshList having installed an adapter; getListAdapter() returning null here
		// would throw.
		item = (AudioItem) getListAdapter().getItem(position);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoResume(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			playIntent
					.putExtra("com.teldelor.rapmoslim.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Clearing the cached title view makes updatePlaybackControls set the title from the
			// service's now-playing text.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, audioConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackControls();
			}
		}
	}

	// Hands the given playlist to the service, keeping the service's current track
	// selected when both playlists hold the same tracks
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				// When the service already holds this exact playlist, only the player state is
				// copied across; otherwise the current track is carried over.
				if (!servicePlaylist.isIdentical(playlist)) {
					// Different tracks: returns before setPlaylist, so the service keeps its own
					// playlist untouched.
					if (!servicePlaylist.matches(newPlaylist))
						return;
					int position = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if it still points at the item being
					// played. Otherwise the item is looked up in the new playlist, first as an
					// item and then by URI; for example an index of -1 with the playing item at
					// position 3 of the new playlist gives 3.
					if (position == -1
							|| !AudioItem.isSame(servicePlaylist.getItem(position),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							position = newPlaylist.indexOf(currentItem);
							if (position == -1)
								position = newPlaylist.indexOfUri(currentItem.getUri());
						} else
							position = -1;
					}
					// A position still -1 or out of range leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(position))
						newPlaylist.setCurrentIndex(position);
				}
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	private void setTotalTime(String text) {
		if (timeTotal == null)
			timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setText(text);
	}

	/**
	 * Maps a RingtoneManager type to its display label; the callers here pass only the three
	 * constants handled, and any other value throws.
	 */
	private String typeLabel(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Looks the label up lazily because the service receiver may call this before any other code
	 * has found the view.
	 */
	void setCurrentTime(String text) {
		if (timeCurrent == null)
			timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setText(text);
	}

	final void setTrackTitle(String text) {
		// Stored even when the view is missing, so the text still reaches instance state and the
		// receivers' comparisons.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	final void savePlaylistState() {
		Intent svcIntent = new Intent("com.teldelor.rapmoslim.Audio72905.PlaylistManager.action.SAVE",
				null, this, Audio72905_PlaylistManager.class);
		svcIntent
				.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.FILENAME",
						"Audio72905_playlist.json");
		// The save intent carries only a file name; the manager takes the playlist from this
		// static slot, so it must be set before the service starts.
		Audio72905_PlaylistManager.setCurrentPlaylist(playlist);
		startService(svcIntent);
	}

	/**
	 * audioConnection is bound in onStart and playTrackAt and unbound in onStop; cacheConnection
	 * is bound and unbound once per start and stop.
	 */
	private ServiceConnection audioConnection = new AudioServiceConnection(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection3(this);

	/**
	 * Builds an empty playlist carrying the current modes, puts it in the manager's slot and sends
	 * the resource array ids so the manager fills in the tracks. It asks for a save afterwards,
	 * shows progress, and gets its answer as PLAYLIST_EXPANDED or ERROR.
	 */
	final void expandPlaylist() {
		Intent svcIntent = new Intent(
				"com.teldelor.rapmoslim.Audio72905.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio72905_PlaylistManager.class);
		Playlist tempPlaylist = new PlaylistBuilder(this)
				.setName("Audio72905/playlist_499152_503402_72905")
				.setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(currentPlaylistMode())
				.setRepeatMode(currentRepeatMode()).setOwner(getClass().getName()).build();
		if (tempPlaylist != null) {
			Audio72905_PlaylistManager.setCurrentPlaylist(tempPlaylist);
			svcIntent
					.putExtra(
							"com.teldelor.rapmoslim.PlaylistManager.extra.FILES_RES_ID",
							R.array.Audio72905_track_files);
			svcIntent
					.putExtra(
							"com.teldelor.rapmoslim.PlaylistManager.extra.TITLES_RES_ID",
							R.array.Audio72905_track_titles);
			svcIntent
					.putExtra(
							"com.teldelor.rapmoslim.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							R.array.Audio72905_track_descriptions);
			svcIntent
					.putExtra(
							"com.teldelor.rapmoslim.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							R.array.Audio72905_track_types);
			svcIntent
					.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.FILENAME",
							"Audio72905_playlist.json");
			svcIntent
					.putExtra(
							"com.teldelor.rapmoslim.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							true);
			startService(svcIntent);
			showProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels any track-info fetch and drops the references to the service and the background
		// drawable, so they are not held after the activity ends.
		ActivityHelper.onDestroy(this);
		super.onDestroy();
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Reads the stored mode name, defaulting to SEQUENTIAL; valueOf throws for a stored name that
	 * is not a constant. Because valueOf does not return null, the playlist and service fallbacks
	 * are used only if getSharedPreferences returns null.
	 */
	final PlaylistMode currentPlaylistMode() {

		PlaylistMode playlistMode = null;
		SharedPreferences settings = getSharedPreferences(
				"com.teldelor.rapmoslim.AudioActivity", MODE_PRIVATE);
		if (settings != null)
			playlistMode = PlaylistMode.valueOf(settings.getString(
					"PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		if (playlistMode == null) {
			if (playlist != null)
				playlistMode = playlist.getPlaylistMode();
			else if (audioService != null)
				playlistMode = audioService.getPlaylistMode();
			else
				playlistMode = PlaylistMode.SEQUENTIAL;
		}
		return playlistMode;
	}

	/**
	 * Same lookup as currentPlaylistMode, with OFF as the default under REPEAT_MODE.
	 */
	final RepeatMode currentRepeatMode() {

		RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences(
				"com.teldelor.rapmoslim.AudioActivity", MODE_PRIVATE);
		if (settings != null)
			repeatMode = RepeatMode.valueOf(settings.getString(
					"REPEAT_MODE", RepeatMode.OFF.name()));
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.getRepeatMode();
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = RepeatMode.OFF;
		}
		return repeatMode;
	}

	private void saveListPosition() {
		// Save list position
		int firstItem = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// top is the pixel offset of the first visible row, so restoring it reproduces a partly
		// scrolled row; an empty list stores 0.
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putInt("listIndex", firstItem);
				settingsEditor.putInt("listTop", top);
				if (playlist != null) {
					settingsEditor.putString("playerState", playlist
							.getPlayerState().name());
					settingsEditor.putInt("currentTrack",
							playlist.getCurrentIndex());
				}
				settingsEditor.commit();
			}
		}
	}

	final boolean isServicePlayingPlaylist() {
		// The check that gates the receivers, the seek bar and the prev/next routing: true only
		// while the service holds the same tracks as this playlist.
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	private boolean hasPhoneService() {
		TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Also true when no TelephonyManager is available; only a reported PHONE_TYPE_NONE counts
		// as no phone.
		return (phone == null
				|| phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Prefers the service's now-playing text, skipping the no-track string, and appends the
	 * current URI when it may be shared. For example, text "X" and URI "u" give listening_to("X")
	 * followed by " u". Without a service track it describes the local current item, and an empty
	 * result falls back to the app title.
	 */
	private Intent buildShareIntent() {
		String shareText = "";
		boolean serviceHasTrack = (audioService != null && audioService.hasTrack());
		if (serviceHasTrack) {
			String currentTrack = audioService.getNowPlayingText();
			if (currentTrack != null && currentTrack.length() > 0
					&& !currentTrack.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to, currentTrack);
			}
			AudioItem currentTrackInfo = audioService.getCurrentItem();
			if (currentTrackInfo != null && currentTrackInfo.shouldShareUri()) {
				if (shareText.length() > 0)
					shareText += " ";
				shareText += currentTrackInfo.getUri();
			}
		} else {
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				shareText = describeTrack(currentItem);
			}
		}
		if (shareText.length() == 0) {
			shareText = getString(
					R.string.listening_to,
					MenuHelper.getAppTitle(this,
							actionBarTheme));
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		return shareIntent;
	}

	/**
	 * Progress shows as the refresh item's action view; if the menu has not been created yet, the
	 * request waits in progressPending.
	 */
	private void showProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else
			progressPending = true;
	}

	final void hideProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	final void updatePlaybackControls() {
		// Looked up on every call because onStop sets seekBar to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The seek bar's maximum is the duration, so the progress values from the
					// service and the receivers map onto it directly.
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int currentPos = audioService.getPosition();
					// A position of -1 means the service has none yet, and it is shown as 0 at
					// "0:00".
					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						setCurrentTime(TimeFormatter.format(currentPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormatter.format(totalTime));
					} else {
						setTotalTime("0:00");
					}
					boolean isPlaying = audioService.isPlaying();
					// Schedules the progress updater one second later only while playing.
					if (isPlaying)
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					seekBar.setProgress(0);
				}
				SeekBar.OnSeekBarChangeListener seekBarChangeHandler = new SeekBarChangeHandler(
						this);
				seekBar.setOnSeekBarChangeListener(seekBarChangeHandler);
				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			} else
				seekBar.setEnabled(false);
		}
	}

	Runnable progressUpdater = new ProgressUpdater2(this);

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		ActivityHelper.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null && playlist != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent playIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					// Plays the local current index, or 0 without a current track. Player type 0
					// matches the start intent in onStart.
					int selectedTrack = Math.max(playlist.getCurrentIndex(), 0);
					playIntent.putExtra(
							"com.teldelor.rapmoslim.extra.TRACK_INDEX",
							selectedTrack);
					playIntent.putExtra(
							"com.teldelor.rapmoslim.extra.PLAYER_TYPE",
							0);
					startService(playIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist the skip goes to the service; otherwise
				// only the local current index moves and the list is redrawn.
				if (isServicePlayingPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isServicePlayingPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				PlaylistMode playlistMode = currentPlaylistMode();
				if (playlistMode == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode repeatMode = currentRepeatMode();
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * The item id holds the list row, not the playlist index; playlistOffset converts it, as in
	 * onCreateContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		int position = item.getItemId();
		if (position != -1) {
			handled = true;
			position += playlistOffset;
			// Groups 1 to 3 set sounds, 4 shares, 6 opens track info, 11 and 12 download with and
			// without autoplay, 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18
			// rewinds and resets the cached size, and 19 deletes the cached file.
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneAllowed)
					setTrackAsType(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (notificationAllowed)
					setTrackAsType(position,
							RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (alarmAllowed)
					setTrackAsType(position, RingtoneManager.TYPE_ALARM);
				break;
			case 4:
				// Shares the chosen row's track, not the playing one, using the same text as
				// describeTrack and falling back to the app title.
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(position);
						if (currentItem != null) {
							String shareText = describeTrack(currentItem);
							if (shareText.length() == 0) {
								shareText = getString(
										R.string.listening_to,
										MenuHelper.getAppTitle(this,
												actionBarTheme));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(position);
					if (currentItem != null) {
						currentItem.getTrackType().isLiveStream();
						// Set before showDialog because onPrepareDialog case 3 starts the fetch
						// from this field.
						pendingTrackInfoItem = currentItem;
						showDialog(3);
					}
				}
				break;
			
			case 11:
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(position);
					// Items that are not cacheable and live streams are skipped. A bound cache
					// service takes the request directly; otherwise the cache service is started
					// with a DOWNLOAD intent.
					if (currentItem == null || !currentItem.isCacheable() || currentItem.getTrackType().isLiveStream())
						break;
					if (cacheService != null)
						cacheService.enqueueDownload(
								currentItem.getUri(), false, true);
					else {
						Intent svcIntent = new Intent(
								"com.teldelor.rapmoslim.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						svcIntent
								.putExtra(
										"com.teldelor.rapmoslim.extra.FROM_URI",
										currentItem.getUri());
						svcIntent
								.putExtra(
										"com.teldelor.rapmoslim.extra.AUTOPLAY",
										true);
						startService(svcIntent);
					}
				}
				break;
			
			case 12:
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(position);
					if (currentItem == null || !currentItem.isCacheable() || currentItem.getTrackType().isLiveStream())
						break;
					if (cacheService != null)
						cacheService.enqueueDownload(
								currentItem.getUri(), false, false);
					else {
						Intent svcIntent = new Intent(
								"com.teldelor.rapmoslim.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						svcIntent
								.putExtra(
										"com.teldelor.rapmoslim.extra.FROM_URI",
										currentItem.getUri());
						svcIntent
								.putExtra(
										"com.teldelor.rapmoslim.extra.AUTOPLAY",
										false);
						startService(svcIntent);
					}
				}
				break;
			
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem currentItem = playlist.getItem(position);
					if (currentItem == null)
						break;
					cacheService.cancelDownload(currentItem
							.getUri());
				}
				break;
			
			case 14:
				// Play the track
				playTrackAt(position);
				break;

			case 15:
				// Same as above 
				playTrackAt(position);
				break;
			
			case 16:
				if (audioService == null || playlist == null)
					break;
				// Pause, stop and rewind act only when the row is the service's current track on
				// this playlist.
				boolean sameTrack = playlist
						.matches(audioService.getPlaylist())
						&& playlist.isCurrent(position);
				if (sameTrack) {
					audioService.refresh();
					audioService.setAutoResume(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			
			case 17:
				if (audioService == null || playlist == null)
					break;
				sameTrack = playlist
						.matches(audioService.getPlaylist())
						&& playlist.isCurrent(position);
				if (sameTrack) {
					audioService.refresh();
					audioService.setAutoResume(false);
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			
			case 18:
				if (audioService == null || playlist == null)
					break;
				boolean playlistChanged = false;
				sameTrack = playlist
						.matches(audioService.getPlaylist())
						&& playlist.isCurrent(position);
				// On the current track the service seeks to 0 and the cached size is reset; on
				// another row only the cached size is reset, and only if the cache service is
				// bound. The list is redrawn whenever something changed.
				if (sameTrack) {
					audioService.refresh();
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					playlistChanged = true;
					if (cacheService != null)
						cacheService.setItemSize(playlist.getItemUri(position), 0);
				} else {
					if (cacheService != null) {
						cacheService.setItemSize(playlist.getItemUri(position), 0);
						playlistChanged = true;
					}
				}
				if (playlistChanged) {
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			
			case 19:
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(position);
					if (currentItem == null)
						break;
					if (cacheService != null)
						cacheService.deleteCachedFile(currentItem
								.getUri());
					else {
						Intent svcIntent = new Intent(
								"com.teldelor.rapmoslim.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						svcIntent
								.putExtra(
										"com.teldelor.rapmoslim.extra.FROM_URI",
										currentItem.getUri());
						startService(svcIntent);
					}
				}
				break;
			
			default:
				handled = false;
			}
		}
		// Unknown groups fall through to the superclass.
		if (!handled)
			handled = super.onContextItemSelected(item);
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		// The stub inflates the playback controls into the list layout; when inflation gives no
		// view, the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
			else {
				TextView titleView = (TextView) inflated
						.findViewById(R.id.track_title);
				if (titleView != null) {
					try {
						titleView.setTextColor(android.graphics.Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
						// Ignore exception
					}
				}
			}
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		View shuffleButton = findViewById(R.id.indicator_shuffle_box);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		View repeatButton = findViewById(R.id.indicator_repeat_box);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		if (actionBarTheme == -1)
			actionBarTheme = MenuHelper
					.getThemeId(this);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			MenuHelper.setupActionBar(actionBar,
					false, themeHelper.resolveTheme(this, "classic"));
			MenuHelper.applyTheme(this, actionBar,
					actionBarTheme);
		}
		ListView list = getListView();
		registerForContextMenu(list);
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null)
			ImageLoader.loadImage(backgroundImage, getResources(),
					R.drawable.audio72905_background_image);
		View frosted = findViewById(R.id.background_frosting);
		if (frosted != null)
			frosted.setBackgroundColor(0x7F333333);

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			// gettingTrackInfo is true when the info dialog was showing or a fetch was pending at
			// save time.
			gettingTrackInfo = showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo |= (pendingTrackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		// Set only for a fresh create, so a recreated activity does not restart playback in
		// refreshList.
		needsPlaylistSync = (savedInstanceState == null);
		// When the manager is idle, expandable tracks are loaded through it and other tracks are
		// built directly from the resource arrays. When it is busy, its pending broadcast delivers
		// the playlist, and only the progress indicator is restored.
		if (!Audio72905_PlaylistManager
				.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this,
					R.array.Audio72905_track_types,
					R.array.Audio72905_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// Passes a maximum age of 0 instead of one day when track info was showing or
				// being fetched.
				requestPlaylistLoad((showingTrackInfo || gettingTrackInfo) ? 0
						: 24 * 60 * 60 * 1000);
			} else {
				playlist = new PlaylistBuilder(this)
						.setName("Audio72905/playlist_499152_503402_72905")
						.setResources(
								this,
								R.array.Audio72905_track_files,
								R.array.Audio72905_track_titles,
								R.array.Audio72905_track_descriptions,
								R.array.Audio72905_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC)
						.setPlaylistMode(currentPlaylistMode())
						.setRepeatMode(currentRepeatMode())
						.setOwner(getClass().getName()).build();
				refreshList(list);
			}
		} else {
			if (savedInstanceState == null) {
				// After recreation these flags were already restored from the bundle, so they are
				// recomputed only on a fresh create.
				needRefreshAction = playlistIsExpandable = Playlist
						.isExpandable(this, R.array.Audio72905_track_types,
								R.array.Audio72905_track_files);
			}
			if (Audio72905_PlaylistManager
					.isExpanding(this)) {
				showProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityHelper.onCreate(this);
		UiHelper.init(this);
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
	}

	/**
	 * Menu item ids carry the row position, and onContextItemSelected adds playlistOffset again.
	 * The ringtone entry needs both ringtoneAllowed and hasPhoneService().
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The menu is built only for rows that map to a valid playlist index, and the track-info
		// entry only when the item exists.
		int position = info.position + playlistOffset;
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhoneService())
				menu.add(1, info.position, 0,
						R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, info.position, 0,
						R.string.audio_context_menu_share);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Id 0 is the about box, 2 the track-info dialog whose view is kept for onPrepareDialog to
		// fill, and 3 the spinner shown while a fetch runs.
		switch (id) {
		case 0:
			dialog = AboutDialogFactory.createDialog(this);
			break;
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this).setTitle(
					R.string.track_info_dialog_title).setView(
					trackInfoView).setPositiveButton(android.R.string.ok,
					new ClearFlagOnClick(this)).setOnCancelListener(
					new ClearFlagOnCancel(this)).create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new CancelTaskOnCancel(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater
				.inflate(R.menu.audio_list_options_menu, menu);
		if (shareProviderEnabled) {
			MenuItem shareItem = menu
					.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) shareItem
						.getActionProvider();
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					// The share intent is built when the menu is created, from the track state at
					// that moment.
					shareProvider.setShareIntent(buildShareIntent());
				}
			}
		} else
			menu.removeItem(R.id.share);
		inflater
				.inflate(R.menu.default_options_menu, menu);
		// The refresh item is kept only for expandable playlists, and any progress requested
		// before the menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
				showProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onListItemClick(ListView listView, View itemView,
			int position, long id) {
		int trackIndex = position + playlistOffset;
		if (trackIndex >= 0) {
			// Play the selected track
			playTrackAt(trackIndex);
		}
		super.onListItemClick(listView, itemView, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// The shuffle cases leave handled false, so MenuHelper and the superclass also receive the
		// item after the mode is set.
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		case R.id.refresh:
			// Saves the scroll position first so refreshList can restore it when PLAYLIST_EXPANDED
			// arrives.
			saveListPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			startActivity(buildShareIntent());
			handled = true;
			break;
		}
		if (!handled)
			handled = MenuHelper.handleOptionsItem(this, item);
		if (!handled)
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

	@Override
	protected void onPause() {
		ActivityHelper.onPause(this);
		super.onPause();
		// Saved on every pause so refreshList can restore the scroll position after any recreation
		// or reload.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// Each section (artist, album, year, Shoutcast, description) is shown with its heading
			// and divider when its text is non-empty, and hidden as a group otherwise.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (titleView != null) {
						if (trackInfoTitle != null
								&& trackInfoTitle.length() > 0)
							titleView.setText(trackInfoTitle);
						else {
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}
					// Populate artist/album/year/shoutcast/description
					View heading = trackInfoView
							.findViewById(R.id.artist_heading);
					View line = trackInfoView
							.findViewById(R.id.artist_line);
					TextView textView = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView
							.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView
							.findViewById(R.id.description_heading);
					line = trackInfoView
							.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the dialog's views have been
								// laid out.
								ScrollToPositionRunnable runner = new ScrollToPositionRunnable(
										this, scrollView);
								scrollView.post(runner);
							}
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		case 3:
			if (pendingTrackInfoItem != null) {
				AudioItem trackInfoItem = pendingTrackInfoItem;
				// Live streams use LiveStreamInfoTask, bundled assets are read from a file
				// descriptor by MetadataLoader, and other URIs use RemoteInfoTask; each reports to
				// a listener holding the item.
				if (trackInfoItem.getTrackType().isLiveStream()) {
					// Create our metadata listener
					pendingTrackInfoItem = trackInfoItem;
					MetadataFetchListener metadataListener = new MetadataFetchListener(
							this, trackInfoItem);
					LiveStreamInfoTask loadTask = new LiveStreamInfoTask(
							metadataListener);
					this.loadTask = loadTask;
					loadTask.execute(trackInfoItem.getUri());
				} else {
					pendingTrackInfoItem = trackInfoItem;
					TrackInfoListener infoListener = new TrackInfoListener(
							this, trackInfoItem);
					if (trackInfoItem.isAsset()) {
						MetadataLoader loader = new MetadataLoader(
								infoListener);
						loadTask = loader;
						AssetFileDescriptor assetFd = null;
						try {
							String localFile = trackInfoItem.getUri();
							// The asset path gets the playlist folder as a prefix when one is set:
							// folder "audio" with source "a.mp3" opens "audio/a.mp3". A dialog
							// restored while the playlist loads has no playlist and no folder yet.
							String folder = playlist != null ? playlist
									.getFolder() : null;
							if (folder != null && !"".equals(folder)) {
								localFile = folder + "/" + localFile;
							}
							assetFd = getAssets().openFd(localFile);
							loader.execute(assetFd);
						} catch (IOException e) {
							e.printStackTrace();
							loadTask = null;
							pendingTrackInfoItem = null;
							if (uiHandler != null) {
								ShowDialogRunnable runner = new ShowDialogRunnable(
										this, trackInfoItem);
								uiHandler.post(runner);
							}
						}
					} else {
						// Launch remote metadata lookup
						RemoteInfoTask loadTask = new RemoteInfoTask(
								infoListener);
						this.loadTask = loadTask;
						loadTask.execute(trackInfoItem.getUri());
					}
				}
			} else {
				// No pending item, for example after recreation without one, so the error
				// follow-up is posted instead.
				if (uiHandler != null) {
					TrackInfoErrorRunnable runner = new TrackInfoErrorRunnable(
							this);
					uiHandler.post(runner);
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null) {
				// Checks the submenu entry that matches the stored mode, so the menu reflects
				// preferences rather than the playlist.
				PlaylistMode playlistMode = currentPlaylistMode();
				MenuItem modeItem = shuffleModeMenu
						.findItem(playlistMode == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				int resourceId = R.id.repeat_mode_off;
				RepeatMode repeatMode = currentRepeatMode();
				switch (repeatMode) {
				case OFF:
					resourceId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					resourceId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					resourceId = R.id.repeat_mode_all;
					break;
				}
				MenuItem modeItem = repeatModeMenu
						.findItem(resourceId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists re-sync: an EXPANDED status triggers another expansion, and a
		// SAVED status triggers a load that accepts a copy up to one day old.
		if (playlistIsExpandable) {
			ActivityHelper.onRestart();
			PlaylistStatus status = Audio72905_PlaylistManager
					.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		this.listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (this.listState != null) {
			getListView().onRestoreInstanceState(this.listState);
			this.listState = null;
		}
		ActivityHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Kept in the field as well as in the bundle; onResume applies whichever copy
		// onRestoreInstanceState left there.
		this.listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", this.listState);
		if (pendingTrackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo",
					pendingTrackInfoItem);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is saved only while it is showing; the info strings are saved
		// in every case.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView
						.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY",
							trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState
				.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistIsExpandable);
		savedInstanceState.putString("StatusText", statusText);

	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityHelper.onStart(this);
		MenuHelper.updateActionBar(getSupportActionBar(),
				actionBarTheme);
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds the audio service once per start, with player type 0, the same value the play
		// button sends.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent(
					"com.teldelor.rapmoslim.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra("com.teldelor.rapmoslim.extra.PLAYER_TYPE",
					0);
			bindService(startIntent, audioConnection,
					Context.BIND_AUTO_CREATE);
		}
		// The cache connection runs the cache sync task once the cache service is connected.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection,
				Context.BIND_AUTO_CREATE);
		// onStop unregisters the receivers and sets them to null, so each start registers fresh
		// ones.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter(
					"com.teldelor.rapmoslim.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.teldelor.rapmoslim.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.teldelor.rapmoslim.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.teldelor.rapmoslim.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.teldelor.rapmoslim.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio72905$AudioServiceReceiver(
					this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.teldelor.rapmoslim.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter
					.addAction("com.teldelor.rapmoslim.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio72905$SetRingtoneReceiver(
					this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter(
					"com.teldelor.rapmoslim.Audio72905.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter
					.addAction("com.teldelor.rapmoslim.Audio72905.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter
					.addAction("com.teldelor.rapmoslim.Audio72905.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter
					.addAction("com.teldelor.rapmoslim.Audio72905.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter
					.addAction("com.teldelor.rapmoslim.Audio72905.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio72905$PlaylistManagerReceiver(
					this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver,
						playlistManagerFilter);
			}
		}
		// Refreshes the seek bar and buttons from whatever the service reports right now.
		updatePlaybackControls();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistIsExpandable) {
			boolean expandingOrSaving = Audio72905_PlaylistManager
					.isSavingOrExpanding(this);
			// Skipped while the manager is saving or expanding, since that job will save the
			// playlist itself.
			if (!expandingOrSaving)
				savePlaylistState();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		unbindService(cacheConnection);
		// Unbinds when a bind was requested even if the connection never reported in, then clears
		// both flags for the next onStart.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The cached views are cleared so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		hideProgress();
		ActivityHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

}
