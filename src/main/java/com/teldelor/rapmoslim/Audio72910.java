/*
 * Shows one playlist of tracks and lets the user play, pause, skip, shuffle and repeat it through
 * the player service, with per-track actions for sound settings, sharing, metadata and cached
 * downloads. An expandable playlist is loaded or expanded by the playlist manager service and
 * arrives through its broadcasts, while a plain one is built from resource arrays in onCreate.
 * Shuffle and repeat modes persist in the PREFERENCES_NAME preferences and are applied to both the
 * local and the service playlist. Scroll position, track info dialog contents and refresh spinner
 * state survive recreation through the instance state bundle and the activity preferences.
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
 * List activity for one playlist. It binds to AudioService and AudioCacheService, drives the
 * first with startService intents, and listens to three broadcast receivers that are registered in
 * onStart and dropped in onStop.
 */
public class Audio72910 extends SherlockListActivity implements View.OnClickListener {
	private static boolean showIndicators = true;
	
	/**
	 * Track info loader for the progress dialog; onDestroy cancels it, and an asset open failure
	 * clears it.
	 */
	LoadTask loadTask;
	
	/**
	 * Looked up again in each updateSeekBar and cleared in onStop; the receivers check it for null
	 * before use.
	 */
	SeekBar seekBar;
	
	/**
	 * Cached by setCurrentTimeText; showPlaybackTime only makes it visible once it has been looked
	 * up.
	 */
	TextView timeCurrentView;
	
	private TextView timeTotalView;
	
	private TextView trackTitleView;
	
	/**
	 * True only when created without saved state; refreshList clears it after the first pass that
	 * has both a playlist and a bound service.
	 */
	boolean needsInitialSelection;
	
	/**
	 * Whether the options menu keeps its refresh item; true for an expandable playlist and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	
	/**
	 * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
	 * can start it once the item is found.
	 */
	private boolean startProgressWhenReady;
	
	/**
	 * Set while the track info dialog shows; together with the trackInfo fields it is saved in
	 * onSaveInstanceState and restored in onCreate so the dialog can be refilled.
	 */
	boolean showingTrackInfo;
	
	String trackInfoTitle;
	
	String trackInfoAlbum;
	
	String trackInfoArtist;
	
	String trackInfoYear;
	
	String trackInfoShoutcast;
	
	String trackInfoDescription;
	
	/**
	 * Vertical scroll of the dialog's scroll view, captured in onSaveInstanceState only while the
	 * dialog shows.
	 */
	int trackInfoScrollY;
	
	/**
	 * Whether the track list comes from the playlist manager; decides whether onRestart reloads
	 * and onStop saves.
	 */
	private boolean playlistIsExpandable;
	
	/**
	 * Cancelled and cleared in onStop.
	 */
	LoadPlaylistTask cacheSyncTask;
	
	android.os.AsyncTask backgroundTask;
	
	private static ThemeHelper themeHelper = new ThemeHelper();
	
	/**
	 * -1 until onCreate reads the theme from MenuHelper.
	 */
	int themeId = -1;
	
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Found in onCreateOptionsMenu only when needRefreshAction is set, null otherwise; while null
	 * the spinner methods only record or drop the request.
	 */
	private MenuItem refreshMenuItem;
	
	private Audio72910$PlaylistManagerReceiver playlistManagerReceiver;
	
	private Audio72910$SetRingtoneReceiver setRingtoneReceiver;
	
	private View trackInfoView;
	
	private ImageView backgroundImage;
	
	private boolean retainingInstance;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * One toast reused by showToast, so repeated mode changes replace its text instead of queueing
	 * new toasts.
	 */
	private Toast statusToast = null;
	
	boolean serviceConnected = false;
	
	/**
	 * Set when bindService is called and cleared in onStop, so onStart does not bind again while a
	 * connection is pending.
	 */
	private boolean bindRequested = false;
	
	/**
	 * Cleared in onStop after unbinding the cache connection.
	 */
	boolean cacheServiceBound;
	
	boolean timeVisible = false;
	
	/**
	 * List scroll state from the saved bundle, applied and dropped in onResume.
	 */
	private Parcelable listState;
	
	/**
	 * The activity's playlist; null until built in onCreate or delivered by the playlist manager,
	 * so most handlers check it.
	 */
	Playlist playlist = null;
	
	/**
	 * These switches are checked both when the context menu is built and when an entry is chosen.
	 */
	private boolean ringtoneEnabled = true;
	
	private boolean notificationEnabled = true;
	
	private boolean alarmEnabled = true;
	
	private boolean shareEnabled = true;
	
	private boolean shareActionEnabled = true;
	
	/**
	 * Track whose info the progress dialog fetches; parcelled into the saved state so a restored
	 * activity can fetch it again.
	 */
	AudioItem pendingTrackInfoItem;
	
	/**
	 * Bound player service; null until connected and again after onDestroy, so every use is
	 * guarded.
	 */
	AudioService audioService;
	
	AudioCacheService audioCacheService;
	
	/**
	 * Added to list positions to get playlist indices in the click and context menu handlers.
	 */
	private int listOffset;
	
	/**
	 * Posts error runnables from onPrepareDialog so they run after the dialog callback returns.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Display rotation captured at the end of onCreate; stays -1 when no display is found.
	 */
	private int lastRotation = -1;
	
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
	public void onClick(View target) {
		if (target != null) {
			int id = target.getId();
			if (id == R.id.play) {
				if (audioService != null && playlist != null) {
					// The service takes this activity's playlist into use before the play intent.
					// The index falls back to 0 when the playlist has no current track.
					audioService.setPlaylist(playlist);
					audioService.refresh();
					// PLAYER_TYPE 0 is the same value sent with the bind intent in onStart.
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
						.putExtra("com.teldelor.rapmoslim.extra.TRACK_INDEX", Math.max(playlist.getCurrentIndex(), 0))
						.putExtra("com.teldelor.rapmoslim.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// While the service plays this playlist it moves to the previous track itself;
				// otherwise only the local current index changes and the list redraws to show it,
				// without starting playback.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				// Same split as prev: the service advances, or the local playlist moves on with a
				// manual advance reason.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle_box) {
				// Any mode other than SEQUENTIAL counts as shuffle on, so the toggle switches it
				// to sequential.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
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
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		// The item id carries the raw list position set in onCreateContextMenu and the group id
		// selects the action; an id of -1 goes straight to the superclass.
		int position = item.getItemId();
		if (position != -1) {
			handled = true;
			// Converts the list position into a playlist index, as onListItemClick does.
			position += listOffset;
			int type = item.getGroupId();
			switch (type) {
				case MENU_RINGTONE_ID:
					// Each switch is checked again here, so a disabled action does nothing even if
					// chosen.
					if (ringtoneEnabled) {
						setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case MENU_NOTIFICATION_ID:
					if (notificationEnabled) {
						setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case MENU_ALARM_ID:
					if (alarmEnabled) {
						setRingtone(position, RingtoneManager.TYPE_ALARM);
					}
					break;
				case MENU_SHARE_ID:
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String text = buildListeningText(audioItem);
								// An empty text from buildListeningText, such as for an item with
								// neither title nor URI, falls back to the app title.
								if (text.length() == 0) {
									text = getString(R.string.listening_to, MenuHelper.getAppTitle(this, themeId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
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
				case MENU_TRACK_INFO_ID:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// Live streams and other tracks both open the progress dialog;
							// onPrepareDialog picks the loader from the track type.
							if (audioItem.getTrackType().isLiveStream()) {
								pendingTrackInfoItem = audioItem;
								showDialog(DIALOG_GET_TRACK_INFO_ID);
							}
							else {
								pendingTrackInfoItem = audioItem;
								showDialog(DIALOG_GET_TRACK_INFO_ID);
							}
						}
					}
					break;
				case MENU_PLAY_ID:
					playTrack(position);
					break;
				case MENU_CHOOSE_PLAYER_ID:
					playTrack(position);
					break;
				case MENU_PAUSE_ID:
					if (audioService != null) {
						// Pause acts only when the service holds this very playlist and the chosen
						// row is its current track; any other row is ignored without a message.
						boolean isCurrent = false;
						if (playlist != null) {
							if (playlist.matches(audioService.getPlaylist())) {
								if (playlist.isCurrent(position)) {
									isCurrent = true;
								}
							}
						}
						if (isCurrent) {
							// The service is refreshed and auto-resume turned off before the pause
							// intent, so it stays paused.
							audioService.refresh();
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case MENU_STOP_ID:
					if (audioService != null) {
						// Same current-track check as pause, then a stop intent.
						boolean isCurrent = false;
						if (playlist != null) {
							if (playlist.matches(audioService.getPlaylist())) {
								if (playlist.isCurrent(position)) {
									isCurrent = true;
								}
							}
						}
						if (isCurrent) {
							audioService.refresh();
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case MENU_RESUME_FROM_START_ID:
					if (audioService != null) {
						if (playlist != null) {
							boolean reset = false;
							// For the playing track the service seeks to 0 and the cached size is
							// cleared; for any other track only the cached size is cleared, and
							// only with the cache service bound.
							if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
								audioService.refresh();
								audioService.setAutoResume(false);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setItemSize(playlist.getItemUri(position), 0);
								}
								reset = true;
							}
							else {
								if (audioCacheService != null) {
									audioCacheService.setItemSize(playlist.getItemUri(position), 0);
									reset = true;
								}
							}
							// The list redraws only when something was reset.
							if (reset) {
								BaseAdapter adapter = (BaseAdapter)getListAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				case MENU_DELETE_ID:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// A bound cache service is called directly; otherwise a DELETE intent
							// with the item URI starts the service.
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.getUri());
							}
							else {
								Intent intent = new Intent("com.teldelor.rapmoslim.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class)
									.putExtra("com.teldelor.rapmoslim.extra.FROM_URI", audioItem.getUri());
								startService(intent);
							}
						}
					}
					break;
				case MENU_DOWNLOAD_ID:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						// Only cacheable, non-live tracks can be downloaded; the last
						// enqueueDownload argument matches the AUTOPLAY extra of the intent path,
						// true here and false for download-only.
						if (audioItem != null && audioItem.isCacheable()) {
							if (!audioItem.getTrackType().isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.enqueueDownload(audioItem.getUri(), false, true);
								}
								else {
									Intent intent = new Intent("com.teldelor.rapmoslim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class)
										.putExtra("com.teldelor.rapmoslim.extra.FROM_URI", audioItem.getUri())
										.putExtra("com.teldelor.rapmoslim.extra.AUTOPLAY", true);
									startService(intent);
								}
							}
						}
					}
					break;
				case MENU_DOWNLOAD_ONLY_ID:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable()) {
							if (!audioItem.getTrackType().isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.enqueueDownload(audioItem.getUri(), false, false);
								}
								else {
									Intent intent = new Intent("com.teldelor.rapmoslim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class)
										.putExtra("com.teldelor.rapmoslim.extra.FROM_URI", audioItem.getUri())
										.putExtra("com.teldelor.rapmoslim.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				case MENU_CANCEL_DOWNLOAD_ID:
					if (playlist != null) {
						// Cancelling needs a bound cache service; without one the choice does
						// nothing.
						if (audioCacheService != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.getUri());
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		// The controls come from a stub; a null inflate result hides the stub.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			// An inflated id of View.NO_ID leaves the id from the music_controls layout in place.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View music_controls = stub.inflate();
			if (music_controls == null) {
				stub.setVisibility(View.GONE);
			}
			else {
				TextView titleView = (TextView)music_controls.findViewById(R.id.track_title);
				if (titleView != null) {
					try {
						// A parse failure is caught and the layout's own text color is kept.
						int color = android.graphics.Color.parseColor("#bebebe");
						titleView.setTextColor(color);
					}
					catch (IllegalArgumentException e) {
					}
				}
			}
		}
		// The buttons are cached in fields because updatePlayPauseButtons toggles their visibility
		// later.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		// Both the shuffle and repeat boxes route to onClick, which toggles or cycles the mode.
		View shuffleButton = findViewById(R.id.indicator_shuffle_box);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		View repeatButton = findViewById(R.id.indicator_repeat_box);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		if (themeId == -1) {
			themeId = MenuHelper.getThemeId(this);
		}
		ActionBar actionbar = getSupportActionBar();
		if (actionbar != null) {
			MenuHelper.setupActionBar(actionbar, false, themeHelper.resolveTheme(this, "classic"));
			MenuHelper.applyTheme(this, actionbar, themeId);
		}
		ListView listView = getListView();
		registerForContextMenu(listView);
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio72910_background_image);
		}
		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			// Alpha byte 0x7f makes the frosting about half transparent over the background image.
			backgroundFrosting.setBackgroundColor(0x7f333333);
		}
		// Marks a track info fetch that was in progress when state was saved.
		boolean showTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				showTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The saved title text is shown again before the service reports anything.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		needsInitialSelection = (savedInstanceState == null);
		// When the playlist manager is idle the playlist is loaded or built here; when it is busy,
		// its broadcast later delivers the result to PlaylistManagerReceiver.
		if (!Audio72910_PlaylistManager.isBusyLoading(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio72910_track_types, R.array.Audio72910_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours; a track info dialog being restored passes 0 instead.
				long maxAgeMillis = (showingTrackInfo || showTrackInfo) ? 0L : 86400000L;
				loadPlaylist(maxAgeMillis);
			}
			else {
				// A non-expandable playlist is built straight from the resource arrays and shown
				// at once.
				playlist = new PlaylistBuilder(this)
					.setName("Audio72910/playlist_499152_503402_72910")
					.setResources(this, R.array.Audio72910_track_files, R.array.Audio72910_track_titles, R.array.Audio72910_track_descriptions, R.array.Audio72910_track_types)
					.setExpandMode(ExpandMode.AUTOMATIC)
					.setPlaylistMode(getPlaylistMode())
					.setRepeatMode(getRepeatMode())
					.setOwner(getClass().getName())
					.build();
				refreshList(listView);
			}
		}
		else {
			// Expandability is worked out again only on a fresh start, since restored state
			// already carries it.
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio72910_track_types, R.array.Audio72910_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			// Shows the spinner for an expansion already running, or records the request until the
			// menu exists.
			if (Audio72910_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Hardware volume keys adjust music volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityHelper.onCreate(this);
		UiHelper.init(this);
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// The entries below hold the raw position as item id; onContextItemSelected adds
		// listOffset back.
		int index = adapterMenuInfo.position + listOffset;
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.getTitle());
					// Track info is offered only when the item exists; the sound and share entries
					// follow their switches, and the ringtone entry also needs a phone.
					menu.add(MENU_TRACK_INFO_ID, adapterMenuInfo.position, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled) {
					if (hasPhoneService()) {
						menu.add(MENU_RINGTONE_ID, adapterMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationEnabled) {
					menu.add(MENU_NOTIFICATION_ID, adapterMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(MENU_ALARM_ID, adapterMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(MENU_SHARE_ID, adapterMenuInfo.position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case Audio72910.DIALOG_ABOUT_ID:
				dialog = AboutDialogFactory.createDialog(this);
				break;
			case Audio72910.DIALOG_TRACK_INFO_ID:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new TrackInfoOkListener3(this))
					.setOnCancelListener(new TrackInfoCancelListener3(this))
					.create();
				break;
			case Audio72910.DIALOG_GET_TRACK_INFO_ID:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// The fetch itself starts in onPrepareDialog, which runs each time the dialog
				// shows.
				progressDialog.setOnCancelListener(new ProgressCancelListener2(this));
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share intent is built when the menu is created, so it holds that moment's text; the
		// share menu item path builds a fresh one.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item stays only for expandable playlists, and a spinner requested earlier
		// starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityHelper.onDestroy(this);
		super.onDestroy();
		// A running track info loader is cancelled and dropped with the activity.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		// Drawables are detached from the background image view before the reference is dropped.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int adjustedPosition = position + listOffset;
		// Negative indices are skipped.
		if (adjustedPosition >= 0) {
			playTrack(adjustedPosition);
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		if (id == R.id.refresh) {
			// Scroll position is saved first so refreshList can restore it after the expansion.
			savePosition();
			expandPlaylist();
			handled = true;
		}
		else if (id == R.id.stop) {
			handled = true;
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.share) {
			handled = true;
			Intent intent = createShareIntent();
			startActivity(intent);
		}
		else if (id == R.id.shuffle_mode_on) {
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
		}
		else if (id == R.id.shuffle_mode_off) {
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
		}
		else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				handled = true;
				setRepeatMode(RepeatMode.OFF, null);
			}
		}
		else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				handled = true;
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			}
		}
		else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				handled = true;
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			}
		}
		else if (id == R.id.goto_current_track) {
			handled = true;
			// This screen keeps no current-track jump; the toast only reports that.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}
		// Unhandled items go to MenuHelper, then to the superclass.
		boolean result = handled;
		if (!result) {
			result = MenuHelper.handleOptionsItem(this, item);
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onPause() {
		ActivityHelper.onPause(this);
		super.onPause();
		// Writes scroll position, player state and current track to the activity preferences.
		savePosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == Audio72910.DIALOG_TRACK_INFO_ID) {
			// Runs each time the dialog shows, refilling the reused view; each optional field
			// hides its heading, separator line and text when empty and shows them otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				// Title
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					// A missing or empty title shows a placeholder string.
					if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
					else {
						titleTextView.setText(trackInfoTitle);
					}
				}
				// Artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				// Album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				// Year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() == 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				// Shoutcast metadata
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastTrackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastTrackInfoLine != null) {
						shoutcastTrackInfoLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastTrackInfoLine != null) {
						shoutcastTrackInfoLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				// Description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new description text is applied.
							scrollView.post(new ScrollToTopRunnable(this, scrollView));
						}
					}
				}
			}
		}
		else if (id == DIALOG_GET_TRACK_INFO_ID) {
			// Picks a loader by track type: live streams query the stream URI, assets are read
			// from a file descriptor, and others fetch remote info; each is stored in loadTask.
			AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null) {
				if (audioItem.getTrackType().isLiveStream()) {
					pendingTrackInfoItem = audioItem;
					LiveStreamCallback callback = new LiveStreamCallback(this, audioItem);
					LiveStreamInfoTask liveStreamInfoTask = new LiveStreamInfoTask(callback);
					loadTask = liveStreamInfoTask;
					liveStreamInfoTask.execute(new String[] { audioItem.getUri() });
				}
				else {
					pendingTrackInfoItem = audioItem;
					TrackInfoCallback3 callback = new TrackInfoCallback3(this, audioItem);
					if (audioItem.isAsset()) {
						MetadataLoader metadataLoader = new MetadataLoader(callback);
						loadTask = metadataLoader;
						try {
							String fileName = audioItem.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							// The asset path gets the playlist folder prefix when there is one,
							// e.g. folder "audio" and uri "a.mp3" give "audio/a.mp3". A dialog
							// restored while the playlist loads has no playlist and no folder yet.
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							AssetFileDescriptor afd = getAssets().openFd(fileName);
							metadataLoader.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException e) {
							// On failure nothing is loading, so loadTask and the pending item are
							// cleared and the error runnable is posted to run later.
							e.printStackTrace();
							loadTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new FileErrorRunnable(this, audioItem));
							}
						}
					}
					else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
						loadTask = remoteInfoTask;
						remoteInfoTask.execute(new String[] { audioItem.getUri() });
					}
				}
			}
			else {
				// With no pending item a no-item runnable is posted instead of starting a loader.
				if (handler != null) {
					handler.post(new NoItemRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the shuffle and repeat submenu entries that match the modes stored in
		// preferences, read again each time the menu opens.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				menuItem = subMenu.findItem(getPlaylistMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				menuItem = subMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists react: an EXPANDED status runs the expansion again and a SAVED
		// status reloads the saved file with a 24-hour max age; any other status changes nothing.
		if (playlistIsExpandable) {
			ActivityHelper.onRestart();
			PlaylistStatus status = Audio72910_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Applied here rather than in onRestoreInstanceState, and cleared so it applies once.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// This flag is reset in onPause.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Also kept in the field, so a later onResume of this same instance restores it.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the dialog shows; otherwise no offset is written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityHelper.onStart(this);
		MenuHelper.updateActionBar(getSupportActionBar(), themeId);
		// The player type is read from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		// bindRequested prevents a second bind while an earlier one is still pending.
		if (!serviceConnected && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.teldelor.rapmoslim.audio.action.START", null, this, AudioService.class)
				.putExtra("com.teldelor.rapmoslim.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache connection runs the cache sync task once the cache service is connected.
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only while its field is null; onStop unregisters
		// and nulls all three, so registrations pair one to one with start and stop.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.teldelor.rapmoslim.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.teldelor.rapmoslim.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.teldelor.rapmoslim.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.teldelor.rapmoslim.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.teldelor.rapmoslim.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio72910$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.teldelor.rapmoslim.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.teldelor.rapmoslim.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio72910$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.teldelor.rapmoslim.Audio72910.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.teldelor.rapmoslim.Audio72910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.teldelor.rapmoslim.Audio72910.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.teldelor.rapmoslim.Audio72910.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.teldelor.rapmoslim.Audio72910.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio72910$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// Brings the seek bar up to date; it stays disabled until the service is bound and plays
		// this playlist.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved on every stop unless a save is already running.
		if (playlistIsExpandable) {
			if (!Audio72910_PlaylistManager.isBusySaving(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// bindRequested covers a bind whose connection has not reported yet, so each bindService
		// is matched by an unbind.
		if (serviceConnected || bindRequested) {
			unbindService(audioServiceConnection);
			serviceConnected = false;
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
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
		// Cached views are dropped so later calls look them up again; a null trackTitleView also
		// makes updateSeekBar set the title anew.
		trackTitleView = null;
		seekBar = null;
		// Leaves the spinner off; onRestart decides whether to expand again.
		hideRefreshProgress();
		ActivityHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Builds the share text. For example, title "Song", artist "A" and year "2001" give "Song (A,
	 * 2001)". A missing title falls back to the URI with no metadata. The URI is appended after a
	 * space when showsUri is set. A null item, or one with neither title nor URI, gives "".
	 */
	private String buildListeningText(AudioItem audioItem) {
		String title = "";
		if (audioItem != null) {
			title = audioItem.getTitle();
			// Without a title the URI alone is used, with no metadata and no URI suffix.
			if (title == null || title.length() == 0) {
				title = audioItem.getUri();
				if (title == null || title.length() == 0) {
					title = "";
				}
				else {
					title = audioItem.getUri();
				}
			}
			else {
				String artist = audioItem.getArtist();
				String album = audioItem.getAlbum();
				String year = audioItem.getYear();
				boolean hasArtist = (artist != null && artist.length() != 0);
				boolean hasAlbum = (album != null && album.length() != 0);
				boolean hasYear = (year != null && year.length() != 0);
				// Metadata parts are joined with ", " in artist, album, year order, skipping empty
				// ones; e.g. album "B" and year "1999" with no artist give "Song (B, 1999)".
				if (hasArtist || hasAlbum || hasYear) {
					String metadata = title + " (";
					if (hasArtist) {
						metadata += artist;
						if (hasAlbum) {
							metadata += ", " + album;
						}
						if (hasYear) {
							metadata += ", " + year;
						}
					}
					else if (hasAlbum) {
						metadata += album;
						if (hasYear) {
							metadata += ", " + year;
						}
					}
					else if (hasYear) {
						metadata += year;
					}
					title = metadata + ")";
				}
				if (audioItem.shouldShareUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.getUri();
				}
			}
		}
		// Only a non-empty result is wrapped in the listening_to string, so callers can test for
		// length 0.
		return title.length() > 0 ? getString(R.string.listening_to, title) : title;
	}

	/**
	 * Group ids for context menu entries; onContextItemSelected switches on them.
	 */
	private static final int MENU_RINGTONE_ID = 1;
	
	private static final int MENU_NOTIFICATION_ID = 2;
	
	private static final int MENU_ALARM_ID = 3;
	
	private static final int MENU_SHARE_ID = 4;
	
	private static final int MENU_TRACK_INFO_ID = 6;
	
	private static final int MENU_DOWNLOAD_ID = 11;
	
	private static final int MENU_DOWNLOAD_ONLY_ID = 12;
	
	private static final int MENU_CANCEL_DOWNLOAD_ID = 13;
	
	private static final int MENU_PLAY_ID = 14;
	
	private static final int MENU_CHOOSE_PLAYER_ID = 15;
	
	private static final int MENU_PAUSE_ID = 16;
	
	private static final int MENU_STOP_ID = 17;
	
	private static final int MENU_RESUME_FROM_START_ID = 18;
	
	private static final int MENU_DELETE_ID = 19;
	
	/**
	 * Dialog ids for showDialog; onCreateDialog builds each dialog and onPrepareDialog fills it.
	 */
	private static final int DIALOG_ABOUT_ID = 0;
	
	static final int DIALOG_TRACK_INFO_ID = 2;
	
	static final int DIALOG_GET_TRACK_INFO_ID = 3;
	
	private void setRingtone(int position, int type) {
		String state = Environment.getExternalStorageState();
		// Setting any sound needs mounted external storage; otherwise a toast names the sound
		// type.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					// Live streams cannot be used as a sound; the toast names the sound type.
					if (audioItem.getTrackType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else {
						// Without a phone only the ringtone type is refused; notification and
						// alarm sounds still go to SetRingtoneService with the item, the playlist
						// folder and the type.
						if (!hasPhoneService()) {
							if (type == RingtoneManager.TYPE_RINGTONE) {
								Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							}
							else {
								Intent intent = new Intent(this, SetRingtoneService.class)
									.putExtra("com.teldelor.rapmoslim.SetRingtoneService.AUDIO_ITEM", audioItem)
									.putExtra("com.teldelor.rapmoslim.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder())
									.putExtra("com.teldelor.rapmoslim.SetRingtoneService.RINGTONE_TYPE", type);
								startService(intent);
							}
						}
						else {
							Intent intent = new Intent(this, SetRingtoneService.class)
								.putExtra("com.teldelor.rapmoslim.SetRingtoneService.AUDIO_ITEM", audioItem)
								.putExtra("com.teldelor.rapmoslim.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder())
								.putExtra("com.teldelor.rapmoslim.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Sends LOAD for the saved JSON file with maxAge as the MAX_AGE_MILLISECS extra; results reach
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.teldelor.rapmoslim.Audio72910.PlaylistManager.action.LOAD", null, this, Audio72910_PlaylistManager.class)
			.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.FILENAME", "Audio72910_playlist.json")
			.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * Shows the playlist in the list: the adapter is created once and later only given the new
	 * playlist, then the scroll position written by savePosition is restored.
	 */
	void refreshList(ListView view) {
		if (view != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio72910));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				int index = settings.getInt("listIndex", 0);
				int top = settings.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			// On a fresh start with a bound service, track 0 starts playing if the service is
			// stopped, or is paused on another playlist; the flag then clears, so this happens at
			// most once.
			if (needsInitialSelection && playlist != null && audioService != null) {
				boolean matchesCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				boolean stopped = audioService.isStopped();
				boolean paused = audioService.isPaused();
				if (stopped || (paused && !matchesCurrentPlaylist)) {
					playTrack(0);
				}
				needsInitialSelection = false;
			}
		}
	}
	
	/**
	 * Applies the mode to the local playlist and to the service's playlist, updates the indicator,
	 * stores it under PLAYLIST_MODE and toasts message when given; menu callers pass null for no
	 * toast.
	 */
	private void setPlaylistMode(PlaylistMode playlistMode, String message) {
		if (playlist != null) {
			playlist.setPlaylistMode(playlistMode);
			if (playlistMode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.setPlaylistMode(playlistMode);
			if (playlistMode == PlaylistMode.SHUFFLE) {
				// The service playlist is reshuffled only when its order differs from the freshly
				// shuffled local one.
				if (playlist == null || !audioPlaylist.hasSameOrder(playlist)) {
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(playlistMode);
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Repeat mode goes to the service and the local playlist, then the indicator, then REPEAT_MODE
	 * in preferences, which getRepeatMode reads back.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Unknown modes fall back to the repeat-off icon.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView indicatorView = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorView != null) {
			switch (repeatMode) {
				case OFF:
					indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
					indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}
	
	/**
	 * Unknown modes fall back to the shuffle-off icon.
	 */
	private void updateShuffleIndicator(PlaylistMode playlistMode) {
		ImageView indicatorView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicatorView != null) {
			switch (playlistMode) {
				case SEQUENTIAL:
					indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}
	
	/**
	 * A null or empty message shows nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}
	
	/**
	 * Exactly one of play and pause is visible: pause only when ready is true and the service
	 * plays this playlist, so ready false always shows play.
	 */
	void updatePlayPauseButtons(boolean ready) {
		boolean play = false;
		if (ready) {
			play = isPlayingCurrentPlaylist();
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (play) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (play) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * True only with the cache service bound, a non-empty uri, and a file present at the service's
	 * path for it.
	 */
	boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
	}
	
	/**
	 * Makes index current, hands the playlist to the service and sends a play intent for it; index
	 * serves both as adapter position and as playlist index.
	 */
	void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// Needs the list adapter to be set; the item is read only to check that the index exists.
		AudioItem audioItem = (AudioItem)getListAdapter().getItem(index);
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
				.putExtra("com.teldelor.rapmoslim.extra.TRACK_INDEX", index);
			startService(intent);
			// Cleared so the next updateSeekBar sets the title from the service.
			trackTitleView = null;
			// If not yet bound, the same play intent is used to bind, and the seek bar waits for
			// the connection.
			if (!serviceConnected) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}
	
	/**
	 * Gives the service newPlaylist while keeping its playing track and state. If the service's
	 * playlist is not this activity's very playlist and its items differ from newPlaylist, the
	 * service is left untouched.
	 */
	void mergePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.reset();
				// If the service already holds this activity's playlist, item matching is skipped
				// and only the player state is copied.
				if (!currentPlaylist.isIdentical(playlist)) {
					// Only replace the service's playlist by one with the same items:
					if (currentPlaylist.matches(newPlaylist)) {
						int index = -1;
						AudioItem currentAudioItem = null;
						// Restore the playing track, whose index may have changed:
						index = currentPlaylist.getCurrentIndex();
						if (index == -1 || !AudioItem.isSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
							currentAudioItem = audioService.getCurrentItem();
							if (currentAudioItem != null) {
								// Get its index in the new playlist:
								index = newPlaylist.indexOf(currentAudioItem);
								if (index == -1) {
									index = newPlaylist.indexOfUri(currentAudioItem.getUri());
								}
							}
							else {
								index = -1;
							}
						}
						// An index that was not found stays -1 and leaves the new playlist's
						// current index as it was.
						if (newPlaylist.isValidIndex(index)) {
							newPlaylist.setCurrentIndex(index);
						}
					}
					else {
						return;
					}
				}
				// Copies the service's state so the new playlist shows playing or paused as the
				// service is.
				newPlaylist.setPlayerState(audioService.getState());
			}
			// Also reached when the service has no playlist yet, so the new playlist is installed
			// directly.
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}
	
	/**
	 * Saves the first visible row and its pixel offset, e.g. row 12 scrolled 30 px up gives
	 * listIndex 12 and listTop -30; refreshList restores them with setSelectionFromTop.
	 */
	private void savePosition() {
		int index = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int top = (view == null ? 0 : view.getTop());
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * The seek bar is enabled only while the service plays this playlist; max, progress and both
	 * time labels come from the service's position and duration, with -1 shown as 0:00.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}
					// While playing, positionUpdater is posted after 1000 ms to move the position
					// on.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(positionUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// A new listener is installed on each call.
				seekBar.setOnSeekBarChangeListener(new SeekBarListener3(this));
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Returns progress and the current time label to zero, looking up the seek bar if onStop
	 * cleared it.
	 */
	void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Stops the ticker and shows the current time; does nothing until timeCurrentView has been
	 * looked up.
	 */
	void showPlaybackTime() {
		if (playbackTicker != null && timeCurrentView != null) {
			playbackTicker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Starts playbackTicker for the Paused state; showPlaybackTime stops it again.
	 */
	void pauseTicker() {
		if (playbackTicker != null) {
			playbackTicker.start();
		}
	}
	
	/**
	 * The playlist is handed to the manager through its static current playlist before the SAVE
	 * intent is sent.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.teldelor.rapmoslim.Audio72910.PlaylistManager.action.SAVE", null, this, Audio72910_PlaylistManager.class)
			.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.FILENAME", "Audio72910_playlist.json");
		Audio72910_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	void refreshPlaylistModes() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	/**
	 * True unless the telephony service reports PHONE_TYPE_NONE; a missing manager counts as
	 * having a phone.
	 */
	private boolean hasPhoneService() {
		boolean phoneService = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				phoneService = false;
			}
		}
		return phoneService;
	}
	
	/**
	 * Prefers the service's now playing text, skipping the no-track placeholder, plus the URI when
	 * the item allows it; with no service track it describes the playlist's current item;
	 * otherwise it uses the app title.
	 */
	private Intent createShareIntent() {
		String text = "";
		if (audioService != null && audioService.hasTrack()) {
			String nowPlayingText = audioService.getNowPlayingText();
			if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, nowPlayingText);
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null && audioItem.shouldShareUri()) {
				if (text.length() > 0) {
					text += " ";
				}
				text += audioItem.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem audioItem = playlist.getCurrentItem();
			text = buildListeningText(audioItem);
		}
		if (text.length() == 0) {
			text = getString(R.string.listening_to, MenuHelper.getAppTitle(this, themeId));
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return intent;
	}
	
	/**
	 * Looks the label up once and caches it.
	 */
	private void setTotalTimeText(String timeText) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(timeText);
		}
	}
	
	/**
	 * Maps a RingtoneManager type to its display name and throws for any other type.
	 */
	private String getRingtoneTypeName(int type) {
		String name = null;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}
	
	void setCurrentTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}
	
	/**
	 * Reads REPEAT_MODE from preferences with OFF as default; valueOf returns a constant or throws
	 * for an unknown stored name, so the playlist and service fallbacks run only when
	 * getSharedPreferences returns null.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	/**
	 * Same scheme as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as default.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode playlistMode = null;
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			playlistMode = PlaylistMode.valueOf(settings.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.getPlaylistMode();
			}
			else if (audioService != null) {
				playlistMode = audioService.getPlaylistMode();
			}
			else {
				playlistMode = PlaylistMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}
	
	/**
	 * statusText is kept even when the view is missing, so it is saved in the bundle and compared
	 * with the no-track text by the receiver.
	 */
	final void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * True when the service is bound and its playlist matches this one by Playlist.matches; most
	 * control updates depend on it.
	 */
	final boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
	
	/**
	 * Posted by updateSeekBar one second ahead while the service is playing.
	 */
	Runnable positionUpdater = new PositionUpdateRunnable(this);
	
	/**
	 * Shows the spinner in the refresh item if it exists, else records the request for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Also clears a pending request, so no spinner starts later.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Builds an empty named playlist with the stored modes, hands it to the manager, then sends
	 * EXPAND with the resource array ids and asks for a save afterward; PlaylistManagerReceiver
	 * hides the spinner on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	final void expandPlaylist() {
		Intent expandIntent = new Intent("com.teldelor.rapmoslim.Audio72910.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio72910_PlaylistManager.class);
		Playlist playlist = new PlaylistBuilder(this)
			.setName("Audio72910/playlist_499152_503402_72910")
			.setExpandMode(ExpandMode.AUTOMATIC)
			.setPlaylistMode(getPlaylistMode())
			.setRepeatMode(getRepeatMode())
			.setOwner(getClass().getName())
			.build();
		if (playlist != null) {
			Audio72910_PlaylistManager.setCurrentPlaylist(playlist);
			expandIntent
				.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.FILES_RES_ID", R.array.Audio72910_track_files)
				.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio72910_track_titles)
				.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio72910_track_descriptions)
				.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio72910_track_types)
				.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.FILENAME", "Audio72910_playlist.json")
				.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(expandIntent);
			showRefreshProgress();
		}
		else {
			// Without a built playlist a toast shows and the list is redrawn with the current one.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}
	
	/**
	 * The same object goes to bindService and unbindService, so it is created once per activity.
	 */
	private ServiceConnection cacheConnection = new PlaybackServiceConnection2(this);
	
	/**
	 * Started for the paused state and stopped by showPlaybackTime.
	 */
	PlaybackTicker playbackTicker = new PlaybackTicker(new PlaybackTickListener(this));
	
	private Audio72910$AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * Last text given to setTrackTitle; saved in the instance state.
	 */
	String statusText;
	
	/**
	 * The same object goes to bindService in onStart and playTrack and to unbindService in onStop.
	 */
	private ServiceConnection audioServiceConnection = new AudioServiceConnection4(this);
	
	/**
	 * Preferences file for shuffle and repeat modes; list position uses the activity's own
	 * preferences instead.
	 */
	public static final String PREFERENCES_NAME = "com.teldelor.rapmoslim.AudioActivity";
}
