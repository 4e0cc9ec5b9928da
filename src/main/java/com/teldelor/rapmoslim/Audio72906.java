/*
 * Shows one fixed playlist of audio tracks as a list and drives a bound AudioService and
 * AudioCacheService from it. onCreate builds the controls and then either asks
 * Audio72906_PlaylistManager for a saved copy of an expandable playlist, whose answer arrives at
 * the playlist-manager receiver, or builds the playlist directly from resource arrays. onStart
 * binds both services and registers three receivers, and onStop saves, unbinds and unregisters
 * them. Playback commands go to the service as started intents carrying its action strings, and
 * state flows back as broadcasts that call the package-private update methods here. Shuffle and
 * repeat modes are kept in shared preferences and mirrored onto both the activity's playlist and
 * the service's.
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

public class Audio72906 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Metadata for the track-info dialog. It is kept across recreation through the saved state and
     * shown by onPrepareDialog, which hides any field that is null or empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * True only after a fresh create with no saved state. updateListAdapter consumes it once, when
     * the playlist and the service are both present, to decide whether to start track 0.
     */
    boolean pendingSelectionRestore;
    boolean active;
    /**
     * onPrepareDialog fills the track-info view only while this is set; the flag is also saved
     * with the instance state.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * This class only ever clears it, in onDestroy, so callers here check it for null before use.
     */
    AudioService audioService;
    AudioCacheService audioCacheService;
    private Audio72906$AudioServiceReceiver audioServiceReceiver;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. The service
     * receiver compares it with the no-track string, and it is restored after recreation.
     */
    String statusText;
    /**
     * Item whose track info is being fetched; it is parcelled into the saved state so a recreated
     * activity knows a fetch was under way.
     */
    AudioItem itemForTrackInfo;
    /**
     * Added to list positions to get playlist indexes; nothing in this class assigns it, so
     * positions and indexes coincide.
     */
    private int listOffset;
    /**
     * Running metadata task for dialog 3; onDestroy cancels it.
     */
    LoadTask trackInfoLoader;
    Playlist playlist;
    AudioCacheApi pendingPlaylist;
    /**
     * -1 means not resolved yet; onCreate resolves it once through MenuHelper.
     */
    int themeId = -1;
    SeekBar seekBar;
    TextView currentTimeView;
    /**
     * The service receiver starts it on Paused and stops it on Playing, Stopped and Preparing; the
     * playlist-manager receiver also restarts it for a paused player.
     */
    PlaybackTicker progressTicker = new PlaybackTicker(new TickerCallback(this));
    /**
     * Posted on the seek bar one second after updateSeekBar finds the service playing.
     */
    Runnable progressUpdater = new ProgressUpdater4(this);

    private Audio72906$PlaylistManagerReceiver playlistManagerReceiver;
    private Audio72906$SetRingtoneReceiver setRingtoneReceiver;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * bindRequested marks that bindService was called, and this class only ever clears
     * serviceBound. onStop unbinds when either flag is set and then clears both; onStart binds
     * only when both are clear.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Gate the context-menu entries for ringtone, notification, alarm and share, both when the
     * menu is built and when a choice is handled.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true,
                shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action instead of wiring a
     * ShareActionProvider.
     */
    private boolean shareActionEnabled = true;
    boolean timeVisible = false;
    private static ThemeHelper themeHelper;
    private static boolean autoStartEnabled;
    private View trackInfoView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and set back to null when it removes
     * it; while it is null, showRefreshProgress parks its request in progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and carried through
     * the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Decides whether onCreate loads through the playlist manager, whether onStop saves, and
     * whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * List scroll state from the saved bundle, applied once in onResume and then dropped.
     */
    private Parcelable savedListState;
    /**
     * Set when a spinner was requested before the refresh item existed, so onCreateOptionsMenu can
     * show it later; kept across recreation.
     */
    private boolean progressPending;
    private boolean retainingConfig;
    /**
     * Cancelled and dropped in onStop.
     */
    LookupTask cacheSyncTask;
    /**
     * Created with the activity, so it is bound to the looper of the thread that constructs it;
     * onPrepareDialog posts its error notices through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    private ServiceConnection audioConnection = new AudioServiceConnection2(this);
    private ServiceConnection cacheConnection = new AudioCacheServiceConnection(this);

    static {
        themeHelper = new ThemeHelper();
        autoStartEnabled = true;
    }

    /**
     * Builds the share text for one item. Examples: "Song (Artist, Album, 1999)"; with only album
     * and year, "Song (Album, 1999)"; with no title, the URI; with no title and no URI, an empty
     * string. Only a non-empty text passes through R.string.listening_to, so that callers can fall
     * back to the app title.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text;
        if(item != null) {
            text = item.getTitle();
            if(text != null && text.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Brackets are added only when at least one detail is present, so a bare title
                // stays "Song" with no empty brackets.
                if(hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if(hasArtist) {
                        details = details + artist;
                        if(hasAlbum) {
                            details = details + ", " + album;
                        }
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    } else if(hasAlbum) {
                        details = details + album;
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    } else if(hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // A shareable URI follows after one space: title "Song" and URI "u" give "Song u"
                // before the listening_to wrapper is applied.
                if(item.shouldShareUri()) {
                    if(text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.getUri();
                }
            } else {
                String uri = item.getUri();
                if(uri != null && uri.length() > 0) {
                    text = item.getUri();
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Shows a toast and stops at the first failed check, in this order: external storage not
     * mounted, no playlist, index out of range, live stream, or a ringtone asked for on a device
     * without a phone. Otherwise it passes the item, the playlist folder and the type to
     * SetRingtoneService, whose outcome is broadcast to SetRingtoneReceiver. type must be one of
     * the three RingtoneManager types, because getRingtoneTypeName throws for any other while
     * building the error texts.
     */
    private void setRingtone(int index, int type) {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                AudioItem item;
                if(playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if(item != null) {
                    if(item.getTrackType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if(!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.teldelor.rapmoslim.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.teldelor.rapmoslim.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.teldelor.rapmoslim.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager for the saved JSON copy no older than maxAgeMillis. The answer
     * comes back as a loaded or not-loaded broadcast, not as a return value.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.teldelor.rapmoslim.Audio72906.PlaylistManager.action.LOAD", null, this,
                Audio72906_PlaylistManager.class);
        intent.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.FILENAME", "Audio72906_playlist.json");
        intent.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and later only swaps in the current playlist, then scrolls
     * back to the position savePosition stored, or to the top when none was stored. A null list
     * view makes it do nothing.
     */
    void updateListAdapter(ListView view) {
        if(view != null) {
            if(getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio72906));
            } else {
                PlaylistAdapter listAdapter = (PlaylistAdapter)getListAdapter();
                if(listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }
            // getPreferences is this activity's own file, separate from the shared file that holds
            // the shuffle and repeat modes.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if(preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                int listTop = preferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            // On a fresh start, play from the top unless the service is already busy with this playlist.
            if(pendingSelectionRestore && playlist != null && audioService != null) {
                boolean sameQueue = playlist.matches(audioService.getPlaylist());
                // This parses as isStopped() || (isPaused() && !sameQueue). A paused service that
                // still holds this playlist is therefore not restarted.
                if(audioService.isStopped() || audioService.isPaused() && !sameQueue) {
                    playTrack(0);
                }
                // Cleared whether or not playback started, so the auto-start is tried at most
                // once. Until the playlist and the service both exist it stays pending for a later
                // call.
                pendingSelectionRestore = false;
            }
        }
    }

    /**
     * Any mode other than SHUFFLE shows the off icon; a missing indicator view is skipped.
     */
    private void updateShuffleIndicator(PlaylistMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_shuffle);
        if(view != null) {
            switch(mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies the mode in four places: the activity's playlist, the service's playlist, the
     * indicator, and the shared preferences that getPlaylistMode reads back. Choosing SHUFFLE
     * reshuffles the activity's playlist every time, even when it was already shuffled.
     */
    private void setPlaylistMode(PlaylistMode mode, String message) {
        if(playlist != null) {
            playlist.setPlaylistMode(mode);
            if(mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if(servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);
            // The service's playlist gets its own shuffle when there is no activity playlist or
            // when the two orders differ; if they already share an order it is left as is.
            if(mode == PlaylistMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.teldelor.rapmoslim.AudioActivity", Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null) {
                // Stored by enum name and read back with valueOf; commit writes before returning.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if(view != null) {
            switch(mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Mirrors the mode onto the service, the activity's playlist, the indicator and shared
     * preferences; a null or empty message shows no toast.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.setRepeatMode(mode);
        }
        updateRepeatIndicator(mode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.teldelor.rapmoslim.AudioActivity", Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A single Toast instance is reused, so repeated taps replace the shown text instead of
     * queueing toasts.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                // Created once with empty text and reused for every later message.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is on this activity's playlist; play shows in every other case. Views found once are
     * cached in their fields.
     */
    void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if(showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * path the service maps it to; while unbound, every URI counts as uncached.
     */
    boolean isCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Makes index current in the activity's playlist, hands that playlist to the service and
     * starts playback of that index with the service's play action. The list adapter must already
     * be set, because its item at index is checked first. When that item is null or there is no
     * service, only the current index changes.
     */
    void playTrack(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
        if(getListAdapter().getItem(index) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.teldelor.rapmoslim.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next updateSeekBar rewrite the title from
            // the service, since it only does so while the view is uncached.
            trackTitleView = null;
            if(!serviceBound) {
                bindRequested = true;
                // The bind reuses the play intent so the
                // connection is set up once playback starts.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Already bound: duration, position and buttons are refreshed for the new track at
                // once.
                updateSeekBar();
            }
        }
    }

    // Hands the loaded playlist to the service, keeping its current track where the queues match.
    static void syncPlaylist(Audio72906 audio, Playlist playlist) {
        // A missing service or playlist leaves both untouched.
        if(audio.audioService != null && playlist != null) {
            Playlist servicePlaylist = audio.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.reset();
                // An identical service playlist skips index matching and goes straight to copying
                // the player state.
                if(!servicePlaylist.isIdentical(audio.playlist)) {
                    // A service queue that doesn't match returns before setPlaylist, so the
                    // service keeps its own playlist.
                    if(!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when its item is the service's current
                    // item. Otherwise the current item is looked up in the new playlist, first as
                    // an item and then by URI. For example, a service playing URI "b" with a stale
                    // index, where "b" sits at index 1 of the new playlist, makes 1 current; no
                    // match gives -1.
                    if(index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audio.audioService.getCurrentItem())) {
                        AudioItem currentItem = audio.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if(index == -1) {
                                index = playlist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // -1 or any other invalid index keeps the new playlist's own current index.
                    if(playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Runs for identical and matching queues alike, so the new playlist carries the
                // service's player state, which savePosition later stores.
                playlist.setPlayerState(audio.audioService.getState());
            }
            audio.audioService.setPlaylist(playlist);
            audio.audioService.refresh();
        }
    }

    /**
     * Looked up on first use and cached; a missing view is skipped, and setCurrentTime follows the
     * same rule.
     */
    private void setTotalTime(String time) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch(type) {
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

    void setCurrentTime(String time) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Stores the text in statusText before touching the view, so the text survives when the title
     * view isn't found and is restored after recreation.
     */
    final void setTrackTitle(String text) {
        this.statusText = text;
        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Registers a playlist built without resources, carrying the current modes, as the manager's
     * current playlist. It then asks the manager to fill it from the four resource arrays and save
     * it to the JSON file. The refresh spinner stays up until the expanded or error broadcast
     * reaches the playlist-manager receiver.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.teldelor.rapmoslim.Audio72906.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio72906_PlaylistManager.class);
        Playlist newPlaylist = new PlaylistBuilder(this).setName("Audio72906/playlist_499152_503402_72906")
                .setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode())
                .setOwner(getClass().getName()).build();
        if(newPlaylist != null) {
            // Set before the service starts; the receiver later reads the result back through
            // getCurrentPlaylist.
            Audio72906_PlaylistManager.setCurrentPlaylist(newPlaylist);
            intent.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.FILES_RES_ID", R.array.Audio72906_track_files);
            intent.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio72906_track_titles);
            intent.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio72906_track_descriptions);
            intent.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio72906_track_types);
            intent.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.FILENAME", "Audio72906_playlist.json");
            intent.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            // When the build fails, the list still gets an adapter for whatever playlist the
            // activity holds.
            updateListAdapter(getListView());
        }
    }

    /**
     * Preferences come first, with OFF as the default for a missing key. The playlist and service
     * fallbacks run only when no preferences object is returned. A stored name that isn't a
     * RepeatMode constant makes valueOf throw.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.teldelor.rapmoslim.AudioActivity", Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            repeatMode = RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the default.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode playlistMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.teldelor.rapmoslim.AudioActivity", Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            playlistMode = PlaylistMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }
        if(playlistMode == null) {
            if(playlist != null) {
                playlistMode = playlist.getPlaylistMode();
            } else if(audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Saves the first visible row and the pixel offset of its top child (0 for an empty list) for
     * updateListAdapter to restore. When there is a playlist, it also saves the playlist's player
     * state and current index.
     */
    private void savePosition() {
        int firstVisiblePosition = getListView().getFirstVisiblePosition();
        View firstChild = getListView().getChildAt(0);
        int top = firstChild == null ? 0 : firstChild.getTop();
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putInt("listIndex", firstVisiblePosition);
                editor.putInt("listTop", top);
                if(playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True when the service's playlist matches the activity's. The receivers use it to ignore
     * events about other queues, and previous, next and the seek bar use it to choose between
     * commanding the service and acting locally.
     */
    final boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Only a device that reports PHONE_TYPE_NONE counts as having no phone; a missing
     * TelephonyManager counts as available.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Prefers the service's current track: its now-playing text unless that is empty or the
     * no-track string, followed by the item's URI when the item may be shared. Without a service
     * track it uses the activity playlist's current item through buildNowPlayingText. When both
     * give nothing, the text names the app title instead.
     */
    private Intent buildShareIntent() {
        String text = "";
        if(audioService != null && audioService.hasTrack()) {
            String nowPlaying = audioService.getNowPlayingText();
            if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem item = audioService.getCurrentItem();
            if(item != null && item.shouldShareUri()) {
                if(text.length() > 0) {
                    text = text + " ";
                }
                text = text + item.getUri();
            }
        } else if(playlist != null && playlist.getCurrentIndex() != -1) {
            text = buildNowPlayingText(playlist.getCurrentItem());
        }
        String shareText = text.length() == 0 ? getString(R.string.listening_to, MenuHelper.getAppTitle(this, themeId)) : text;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        return intent;
    }

    /**
     * Before the options menu exists there is no item to spin, so the request is parked in
     * progressPending and replayed by onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if(refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Also clears progressPending, so a parked request is dropped instead of shown later.
     */
    final void hideRefreshProgress() {
        if(refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Looks the seek bar up again on every call, because onStop drops the field. The bar is
     * enabled only while the service plays this activity's playlist. Its maximum is the service's
     * duration, and a position or duration of -1 shows as 0:00. A new listener is attached on each
     * call.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if(trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if(duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if(audioService.isPlaying()) {
                        // Progress updates are scheduled only for a playing service, one second
                        // after this call.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
                // The buttons follow the service's own playing flag, whatever led to this call.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the activity's playlist as the manager's current one before starting the save,
     * since the save request itself carries only the file name.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.teldelor.rapmoslim.Audio72906.PlaylistManager.action.SAVE", null, this,
                Audio72906_PlaylistManager.class);
        intent.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.FILENAME", "Audio72906_playlist.json");
        Audio72906_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    void stopTicker() {
        // The ticker is stopped only after the current-time view has been looked up, because that
        // view is made visible together with it.
        if(progressTicker != null && currentTimeView != null) {
            progressTicker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the position to zero without touching the maximum or the total time.
     */
    void resetProgress() {
        if(seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    void startTicker() {
        if(progressTicker != null) {
            progressTicker.start();
        }
    }

    /**
     * Both modes are read from preferences, so the indicators show the stored choice even when the
     * playlist holds another.
     */
    void refreshIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * ActivityHelper sees the back press before the default handling finishes the activity.
     */
    @Override
    public void onBackPressed() {
        ActivityHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Play hands the activity's playlist to the service and starts it at the current index; pause
     * and stop only send the service's actions. Previous and next command the service when it
     * plays this playlist; otherwise they move the local current index without playing and redraw
     * the rows. Shuffle toggles between its two modes, and repeat steps OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF, each with a toast.
     */
    @Override
    public void onClick(final View view) {
        if(view == null) {
            return;
        }

        int viewId = view.getId();
        if(viewId == R.id.play) {
            if(audioService != null && playlist != null) {
                // The service gets this playlist before the play intent, so the index sent refers
                // to it.
                audioService.setPlaylist(playlist);
                audioService.refresh();
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a current track, the first one plays.
                int curPosition = Math.max(playlist.getCurrentIndex(), 0);
                intent.putExtra("com.teldelor.rapmoslim.extra.TRACK_INDEX", curPosition);
                intent.putExtra("com.teldelor.rapmoslim.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if(viewId == R.id.pause) {
            if(audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if(viewId == R.id.stop) {
            if(audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if(viewId == R.id.prev) {
            if(isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if(playlist != null) {
                playlist.previous();
                BaseAdapter adapter = (BaseAdapter)getListAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(viewId == R.id.next) {
            if(isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if(playlist != null) {
                playlist.next(AdvanceReason.MANUAL);
                BaseAdapter adapter = (BaseAdapter)getListAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(viewId == R.id.indicator_shuffle_box) {
            if(getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if(viewId == R.id.indicator_repeat_box) {
            RepeatMode repeatMode = getRepeatMode();
            switch(repeatMode) {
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

    /**
     * Context items carry the list position as their id and the action as their group. Groups 1 to
     * 3 set a ringtone, notification or alarm sound, 4 shares and 6 fetches track info. 11 and 12
     * queue a cache download, 13 cancels one, 14 and 15 play, 16 and 17 pause and stop, 18 rewinds
     * and zeroes the cached size, 19 deletes the cached file. An id of -1 and unknown groups go to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled;
        int listPosition = item.getItemId();
        if(listPosition != -1) {
            int listIndex = listPosition + listOffset;
            switch(item.getGroupId()) {
                case 1:
                    if(ringtoneEnabled) {
                        setRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                case 2:
                    if(notificationEnabled) {
                        setRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case 3:
                    if(alarmEnabled) {
                        setRingtone(listIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                case 4:
                    if(shareEnabled) {
                        Intent intent;
                        if(playlist != null) {
                            AudioItem audioItem = playlist.getItem(listIndex);
                            if(audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                // An item with neither title nor URI shares the app title instead.
                                if(nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, MenuHelper.getAppTitle(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if(intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if(audioItem != null) {
                            audioItem.getTrackType().isLiveStream();
                            itemForTrackInfo = audioItem;
                            // Dialog 3 is the progress dialog; its onPrepareDialog starts the
                            // fetch for itemForTrackInfo.
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if(audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream()) {
                            if(audioCacheService != null) {
                                // With the cache service bound the download is queued directly,
                                // and break leaves the switch. Only an unbound service gets the
                                // download intent, whose AUTOPLAY flag equals the last argument
                                // this case passes to enqueueDownload.
                                audioCacheService.enqueueDownload(audioItem.getUri(), false, true);
                                break;
                            }
                            Intent downloadIntent = new Intent("com.teldelor.rapmoslim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.teldelor.rapmoslim.extra.FROM_URI", audioItem.getUri());
                            downloadIntent.putExtra("com.teldelor.rapmoslim.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                    }
                    break;

                case 12:
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if(audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream()) {
                            if(audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.getUri(), false, false);
                                break;
                            }
                            Intent downloadIntent = new Intent("com.teldelor.rapmoslim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.teldelor.rapmoslim.extra.FROM_URI", audioItem.getUri());
                            downloadIntent.putExtra("com.teldelor.rapmoslim.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if(playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if(audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;

                case 14:
                    playTrack(listIndex);
                    break;

                case 15:
                    playTrack(listIndex);
                    break;

                case 16:
                    // Pause applies only when the row is the current track of the queue the
                    // service is playing; stop below uses the same test.
                    if(audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(listIndex)) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if(audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(listIndex)) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 18:
                    if(audioService != null && playlist != null) {
                        boolean updated;
                        if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(listIndex)) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            // For the service's current track the player also rewinds to the
                            // start; any other row only has its cached size zeroed, which needs
                            // the cache service.
                            audioService.seekTo(0);
                            if(audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getItemUri(listIndex), 0);
                            }
                            updated = true;
                        } else if(audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(listIndex), 0);
                            updated = true;
                        } else {
                            updated = false;
                        }
                        if(updated) {
                            // The rows are redrawn only when something changed.
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if(audioItem != null) {
                            if(audioCacheService != null) {
                                // Deletion goes straight to the bound cache service, or through a
                                // delete intent when it is unbound.
                                audioCacheService.deleteCachedFile(audioItem.getUri());
                                break;
                            }
                            Intent deleteIntent = new Intent("com.teldelor.rapmoslim.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.teldelor.rapmoslim.extra.FROM_URI", audioItem.getUri());
                            startService(deleteIntent);
                        }
                    }
                    break;

                default:
                    // Returning here skips handled = true, so the superclass's answer is returned
                    // as is.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Inflates the layout and the music-control stub, wires the click listeners, theme and context
     * menu, and restores track-info and title state from the bundle. Then it gets the playlist. An
     * expandable one is loaded through the playlist manager unless the manager is already loading
     * or expanding it; a fixed one is built from resources and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if(musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated view keep the id from its own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if(musicControlsView != null) {
                TextView nowPlaying = (TextView) musicControlsView.findViewById(R.id.track_title);
                if(nowPlaying != null) {
                    try {
                        // parseColor throws IllegalArgumentException for a malformed string; the
                        // text then keeps its layout colour.
                        nowPlaying.setTextColor(android.graphics.Color.parseColor("#bebebe"));
                    } catch(IllegalArgumentException ignored) {
                    }
                }
            } else {
                // With no inflated view, the stub is hidden.
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        View shuffleButton = findViewById(R.id.indicator_shuffle_box);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        View repeatButton = findViewById(R.id.indicator_repeat_box);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        if(themeId == -1) {
            themeId = MenuHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            MenuHelper.setupActionBar(actionBar, false, themeHelper.resolveTheme(this, "classic"));
            MenuHelper.applyTheme(this, actionBar, themeId);
        }
        ListView listView = getListView();
        registerForContextMenu(listView);
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if(backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio72906_background_image);
        }
        View background = findViewById(R.id.background_frosting);
        if(background != null) {
            // ARGB with alpha 0x7f, about half opaque, over the dark grey 0x333333.
            background.setBackgroundColor(0x7f333333);
        }
        boolean showedTrackInfo;
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A track-info item saved mid-fetch counts as track info being shown, which sets the
            // maximum age of the playlist load below to 0.
            itemForTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(itemForTrackInfo != null) {
                showedTrackInfo = true;
            } else {
                showedTrackInfo = showingTrackInfo;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showedTrackInfo = false;
        }
        // Only a fresh start may auto-play; see updateListAdapter.
        pendingSelectionRestore = savedInstanceState == null;
        // While the manager is busy no second request is sent; its broadcast will deliver the
        // playlist.
        if(!Audio72906_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio72906_track_types, R.array.Audio72906_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // A cached playlist may be up to a day old unless track info is being restored.
                loadPlaylist(!showingTrackInfo && !showedTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist needs no manager round trip, so it is built and shown
                // right away.
                playlist = new PlaylistBuilder(this).setName("Audio72906/playlist_499152_503402_72906")
                        .setResources(this, R.array.Audio72906_track_files, R.array.Audio72906_track_titles,
                                R.array.Audio72906_track_descriptions, R.array.Audio72906_track_types)
                        .setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode())
                        .setOwner(getClass().getName()).build();
                updateListAdapter(listView);
            }
        } else {
            // After recreation these flags already came from the bundle; only a fresh start
            // computes them.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio72906_track_types, R.array.Audio72906_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion gets its spinner back, parked until the menu exists if needed.
            if(Audio72906_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityHelper.onCreate(this);

        UiHelper.init(this);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            // The rotation is recorded once, at creation.
            lastRotation = display.getRotation();
        }
    }

    /**
     * Adds entries only for a valid playlist index. Each entry carries the list position as its id
     * and the action as its group, which onContextItemSelected reads back. The ringtone entry also
     * needs a phone, the same check setRingtone makes.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int playlistIndex = adapterMenuInfo.position + listOffset;
        if(playlist != null && playlist.isValidIndex(playlistIndex)) {
            AudioItem audioItem = playlist.getItem(playlistIndex);
            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(6, adapterMenuInfo.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, adapterMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
            }

            if(notificationEnabled) {
                menu.add(2, adapterMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(alarmEnabled) {
                menu.add(3, adapterMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(shareEnabled) {
                menu.add(4, adapterMenuInfo.position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * 0 is the about dialog, 2 the track-info dialog and 3 the indeterminate progress shown while
     * track info loads. Dialog 2's inflated view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 0:
                dialog = AboutDialogFactory.createDialog(this);
                break;

            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                TrackInfoOkListener listener = new TrackInfoOkListener(this);
                builder.setPositiveButton(android.R.string.ok, listener);
                TrackInfoCancelListener cancelListener = new TrackInfoCancelListener(this);
                dialog = builder.setOnCancelListener(cancelListener).create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new ProgressCancelListener(this));
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share intent is built when the menu is created, so it reflects the track at that moment.
     * The refresh item survives only when needRefreshAction is set, and a parked spinner request
     * is shown as soon as the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
                if(shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        menuInflater.inflate(R.menu.default_options_menu, menu);
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels any track-info fetch and drops the references to the item, the service and the
     * background drawables.
     */
    @Override
    protected void onDestroy() {
        ActivityHelper.onDestroy(this);
        super.onDestroy();
        if(trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        itemForTrackInfo = null;
        audioService = null;
        if(backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * A negative playlist index is ignored; otherwise the row plays.
     */
    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        int clickPos = position + listOffset;
        if(clickPos >= 0) {
            playTrack(clickPos);
        }
        super.onListItemClick(list, view, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
            case R.id.stop:
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first, so updateListAdapter can restore it once the
                // expanded playlist arrives.
                savePosition();
                expandPlaylist();
                handled = true;
                break;

            case R.id.share:
                startActivity(buildShareIntent());
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                // Shuffle items report unhandled, so MenuHelper and the superclass still receive
                // them after the mode is applied.
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat items change the mode only when a playlist exists; without one they fall
                // through to MenuHelper and the superclass.
                if(playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.goto_current_track:
                // This item always answers that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // Short-circuits: MenuHelper runs only for items not handled above, and the superclass
        // only when MenuHelper declines too.
        return handled || MenuHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on every pause, so the scroll is restored when the list is rebuilt.
     */
    @Override
    protected void onPause() {
        ActivityHelper.onPause(this);
        super.onPause();
        savePosition();
        retainingConfig = false;
    }

    /**
     * Dialog 2 fills title, artist, album, year, Shoutcast and description from the saved fields;
     * an empty field hides its heading, line and text, and an empty title shows the no-title
     * string. Dialog 3 starts the fetch and keeps the task in trackInfoLoader. A live stream reads
     * stream metadata from its URI, an asset reads metadata from the asset file, and anything else
     * is fetched remotely.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            ScrollToBottom scrollToBottom = new ScrollToBottom(this, scrollView);
                            // Posted so it runs after the dialog's views have been laid out.
                            scrollView.post(scrollToBottom);
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            AudioItem audioItem = itemForTrackInfo;
            if(audioItem != null) {
                if(audioItem.getTrackType().isLiveStream()) {
                    itemForTrackInfo = audioItem;
                    ShoutcastMetadataListener shoutcastMetadataListener = new ShoutcastMetadataListener(this, audioItem);
                    LiveStreamInfoTask liveStreamInfoTask = new LiveStreamInfoTask(shoutcastMetadataListener);
                    trackInfoLoader = liveStreamInfoTask;
                    liveStreamInfoTask.execute(new String[] { audioItem.getUri() });
                } else {
                    itemForTrackInfo = audioItem;
                    TrackInfoListener2 trackInfoListener = new TrackInfoListener2(this, audioItem);
                    if(audioItem.isAsset()) {
                        MetadataLoader metadataLoader = new MetadataLoader(trackInfoListener);
                        trackInfoLoader = metadataLoader;
                        try {
                            String basePath = audioItem.getUri();
                            String folderPath = playlist != null ? playlist.getFolder() : null;
                            String assetPath;
                            // With no folder (or no playlist yet, in a dialog restored while it
                            // loads), the URI itself is the asset path. Otherwise folder
                            // "a" and URI "b.mp3" give "a/b.mp3".
                            if(folderPath != null && !"".equals(folderPath)) {
                                assetPath = folderPath + "/" + basePath;
                            } else {
                                assetPath = basePath;
                            }
                            // openFd throws IOException when the asset is missing or can't be
                            // opened as a file descriptor, as with a compressed asset.
                            metadataLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        } catch(IOException e) {
                            e.printStackTrace();
                            // Failure clears the fetch state so it isn't saved with the instance
                            // state, and the error is shown through the handler after
                            // onPrepareDialog returns.
                            trackInfoLoader = null;
                            itemForTrackInfo = null;
                            if(handler != null) {
                                ShowErrorRunnable showErrorRunnable = new ShowErrorRunnable(this, audioItem);
                                handler.post(showErrorRunnable);
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
                        trackInfoLoader = remoteInfoTask;
                        remoteInfoTask.execute(new String[] { audioItem.getUri() });
                    }
                }
            } else if(handler != null) {
                // With no item to fetch, the notice is posted through the handler instead of being
                // shown inline.
                ShowNoItemRunnable showNoItemRunnable = new ShowNoItemRunnable(this);
                handler.post(showNoItemRunnable);
            }
        }
    }

    /**
     * Checks the submenu entry for the mode stored in preferences; any repeat mode other than the
     * three known ones checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu shuffleSubMenu;
        if(shuffleMenuItem != null && (shuffleSubMenu = shuffleMenuItem.getSubMenu()) != null) {
            PlaylistMode playlistMode = getPlaylistMode();
            MenuItem shuffleItem;
            if(playlistMode.equals(PlaylistMode.SEQUENTIAL)) {
                shuffleItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
            } else {
                shuffleItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
            }
            if(shuffleItem != null) {
                shuffleItem.setChecked(true);
            }
        }

        RepeatMode repeatMode;
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        SubMenu repeatSubMenu;
        if(repeatItem != null && (repeatSubMenu = repeatItem.getSubMenu()) != null) {
            int modeRes;
            repeatMode = getRepeatMode();
            if(repeatMode.equals(RepeatMode.OFF)) {
                modeRes = R.id.repeat_mode_off;
            } else if(repeatMode.equals(RepeatMode.ONE_TRACK)) {
                modeRes = R.id.repeat_mode_single;
            } else if(repeatMode.equals(RepeatMode.ALL_TRACKS)) {
                modeRes = R.id.repeat_mode_all;
            } else {
                modeRes = R.id.repeat_mode_off;
            }

            MenuItem repeatModeItem = repeatSubMenu.findItem(modeRes);
            if(repeatModeItem != null) {
                repeatModeItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only an expandable playlist reloads after a restart, based on the status the manager stored.
     * EXPANDED expands again, and SAVED reloads the copy if it is at most a day old; any other
     * status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            ActivityHelper.onRestart();
            PlaylistStatus playlistStatus = Audio72906_PlaylistManager.readStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The list state is held until onResume, which applies it once.
        savedListState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(savedListState != null) {
            getListView().onRestoreInstanceState(savedListState);
            savedListState = null;
        }
        ActivityHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Each key written here is read back in onCreate, except listState, which
     * onRestoreInstanceState reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        savedListState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", savedListState);
        if(itemForTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", itemForTrackInfo);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                // The dialog's scroll offset is captured only while track info is showing;
                // otherwise no offset is saved and onCreate reads 0.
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless a bind is already pending or active, binds the cache service
     * on every start, and registers each receiver that onStop released. It ends with
     * updateSeekBar, which disables the bar unless the service is playing this playlist.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityHelper.onStart(this);
        MenuHelper.updateActionBar(getSupportActionBar(), themeId);
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !bindRequested) {
            bindRequested = true;
            // The start action with player type 0 is used for the bind, the same player type the
            // play button sends.
            Intent bindIntent = new Intent("com.teldelor.rapmoslim.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.teldelor.rapmoslim.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection runs the cache sync task once the cache service is connected.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldelor.rapmoslim.broadcast.STATE_CHANGED");
            filter.addAction("com.teldelor.rapmoslim.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.teldelor.rapmoslim.broadcast.POSITION_CHANGED");
            filter.addAction("com.teldelor.rapmoslim.broadcast.TRACK_CHANGED");
            filter.addAction("com.teldelor.rapmoslim.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio72906$AudioServiceReceiver(this);
            if(audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldelor.rapmoslim.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.teldelor.rapmoslim.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio72906$SetRingtoneReceiver(this);
            if(setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldelor.rapmoslim.Audio72906.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.teldelor.rapmoslim.Audio72906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.teldelor.rapmoslim.Audio72906.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.teldelor.rapmoslim.Audio72906.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.teldelor.rapmoslim.Audio72906.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio72906$PlaylistManagerReceiver(this);
            if(playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. It then
     * cancels the cache sync, unbinds both services, unregisters the receivers and nulls them, so
     * onStart registers new ones.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(playlistExpandable && !Audio72906_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        unbindService(cacheConnection);
        // Unbinds only after a bind was requested, matching the bindService calls in onStart and
        // playTrack.
        if(serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next lookup finds them again; updateSeekBar rewrites the
        // title from the service while the title view is uncached.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        ActivityHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        // Nothing to do when the user leaves.
    }
}
