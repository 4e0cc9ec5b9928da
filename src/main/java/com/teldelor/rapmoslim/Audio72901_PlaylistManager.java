/*
 * Runs load, expand and save jobs for playlists and reports each one with a single broadcast:
 * loaded, not loaded, expanded, saved or error. No broadcast carries the playlist itself. It
 * passes through the static currentPlaylist: callers fill it with setPlaylist before an expand or
 * save, and read it with getPlaylist after a loaded or expanded broadcast. PlaylistStore reads and
 * writes the file, and PlaylistBuilder turns a skeleton playlist plus four string-array resources
 * into the full playlist. A CANCEL intent acts in onStartCommand on the main thread, through the
 * volatile loader, expander and cancelled fields that the worker checks after each job step.
 */
package com.teldelor.rapmoslim;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles load, expand and save requests one at a time on the IntentService worker thread. Status
 * is also stored in private preferences named after this class, so other components can poll it
 * through the static helpers.
 */
public class Audio72901_PlaylistManager extends IntentService  {
    /**
     * File name given to getSharedPreferences by both setStatus and getStatus. Any component with
     * a ContextWrapper can read the last status even when no instance of this service is alive.
     */
    private static final String SHARED_PREFS_FILENAME =
            "com.teldelor.rapmoslim.Audio72901.PlaylistManager";
    /**
     * The single key in that file. Its value is always a PlaylistStatus name written by setStatus.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Actions that onHandleIntent dispatches on. Senders must target this class explicitly and use
     * these exact strings.
     */
    private static final String PLAYLIST_MANAGER_LOAD_PLAYLIST_ACTION =
            "com.teldelor.rapmoslim.Audio72901.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_MANAGER_EXPAND_PLAYLIST_ACTION =
            "com.teldelor.rapmoslim.Audio72901.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_MANAGER_SAVE_PLAYLIST_ACTION =
            "com.teldelor.rapmoslim.Audio72901.PlaylistManager.action.SAVE";
    /**
     * The only action also checked in onStartCommand, where the real cancelling happens.
     */
    private static final String PLAYLIST_MANAGER_CANCEL_ACTION =
            "com.teldelor.rapmoslim.Audio72901.PlaylistManager.action.CANCEL";

    /**
     * Result actions. Every broadcast built here adds CATEGORY_DEFAULT, so a receiver's
     * IntentFilter must list that category to match.
     */
    private static final String PLAYLIST_LOADED_ACTION =
            "com.teldelor.rapmoslim.Audio72901.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION =
            "com.teldelor.rapmoslim.Audio72901.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION =
            "com.teldelor.rapmoslim.Audio72901.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION =
            "com.teldelor.rapmoslim.Audio72901.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_MANAGER_ERROR_ACTION =
            "com.teldelor.rapmoslim.Audio72901.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by all actions. FILENAME is read by load, expand and save, and is echoed
     * back in loaded, not-loaded, saved and some error broadcasts.
     */
    private static final String EXTRA_FILENAME =
            "com.teldelor.rapmoslim.PlaylistManager.extra.FILENAME";
    /**
     * Carries status.name() in error and not-loaded broadcasts, so receivers can parse it with
     * PlaylistStatus.valueOf.
     */
    private static final String EXTRA_STATUS =
            "com.teldelor.rapmoslim.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.teldelor.rapmoslim.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read with getLongExtra, so a value put as an int is not found under this key and the one-day
     * default applies instead.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.teldelor.rapmoslim.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource ids of the four string arrays an expand reads. They are handed to addTracks in the
     * order files, titles, descriptions, types.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.teldelor.rapmoslim.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.teldelor.rapmoslim.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.teldelor.rapmoslim.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.teldelor.rapmoslim.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * When true and the file name is not empty, the expanded playlist goes straight to
     * savePlaylist after the expanded broadcast.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.teldelor.rapmoslim.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms, used when the load intent gives no max age.
     */
    private static final long PLAYLIST_FILE_MAX_AGE_MILLI_SECS = 86400000L;

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives each service instance; load and expand replace it, expand
     * and save read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * The store of the current load or save, replaced at the start of each. It is kept after the
     * job ends, so onStartCommand and onDestroy always see the latest one.
     */
    private volatile PlaylistStore loader;
    /**
     * Builder of the latest expand, kept after it finishes. onDestroy cancels it only while it is
     * pending or running, while onStartCommand cancels it in any state.
     */
    private volatile PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent on the main thread. Load reads it after the read; expand reads
     * it before and after building.
     */
    private volatile boolean cancelled;

    /**
     * Null until a load, an expand or a call to setPlaylist stores a playlist. Static, so every
     * instance and caller sees the same one.
     */
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the read was neither cancelled nor failed and the file is fresh
     * enough, otherwise null. A failed read stores ERROR_LOADING; a cancelled one sets no status
     * here, and the caller stores CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // A new store for every load, stored in the volatile field before load runs, so a cancel
        // arriving on the main thread can set its state mid-read.
        loader = new PlaylistStore();
        if (loader != null) {
            try {
                // Taken before the read so reading time does not add to the file's age.
                long now = System.currentTimeMillis();
                // Can end three ways: by throwing, by returning with the store cancelled or
                // failed, or by returning with a timestamp to check.
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAgeMilliSecs = now - loader.timestamp;
                    // Zero or less turns the age check off. A negative age, a timestamp after now,
                    // counts as stale. Example: now 100,000,000 and timestamp 20,000,000 give
                    // 80,000,000 ms, within the one-day default.
                    if (maxAgeMilliSecs <= 0 || (fileAgeMilliSecs >= 0 && fileAgeMilliSecs <=
                            maxAgeMilliSecs)) {
                        // Only this branch converts the store into a Playlist. FRESH is stored
                        // after the conversion, so the status never reads FRESH without a playlist
                        // in hand.
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException one; FileNotFoundException is a
                // subclass, so placed after it, this catch would be unreachable and would not
                // compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                // Any other read error is printed and reported the same way as a store that
                // failed.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN until a status has been stored. valueOf throws IllegalArgumentException for
     * text that is not a PlaylistStatus name; setStatus only stores name() values.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
            // getString's default is never used here, because contains was checked first.
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Replaces the shared playlist without touching status, so it can be called from any thread or
     * component before an expand or save intent is sent.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name ends in ERROR_SAVING with an error broadcast.
     * The store is kept in loader.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean errorSaving = false;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            // Set again here because the expand path reaches savePlaylist straight from EXPANDED.
            // The SAVE action has already stored SAVING before calling.
            setStatus(PlaylistStatus.SAVING);
            // The store keeps a reference to the playlist being written. Because it is placed in
            // loader, onDestroy sees it but skips it while the status is SAVING.
            loader = new PlaylistStore(playlist);
            if (loader != null) {
                try {
                    loader.write(this, fileName);
                    // Stored before the saved broadcast, so a receiver that polls getStatus sees
                    // SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    Intent playlistSavedBroadcastIntent = new Intent();
                    playlistSavedBroadcastIntent.setAction(
                            PLAYLIST_SAVED_ACTION);
                    playlistSavedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedBroadcastIntent.putExtra(
                            EXTRA_FILENAME, fileName);
                    sendBroadcast(playlistSavedBroadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    // A write failure is printed and falls through to the shared ERROR_SAVING
                    // block below, which also covers bad input.
                    errorSaving = true;
                }
            }
        } else {
            errorSaving = true;
        }
        if (errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The playlist id is not known here, so the error broadcast carries only the file
            // name, when there is one, and the ERROR_SAVING status.
            broadcastError(fileName, null);
        }
    }

    /**
     * commit writes synchronously, so getStatus elsewhere sees the new value before any broadcast
     * that follows.
     */
    private void setStatus(PlaylistStatus status) {
        // The field feeds the status extra of this instance's broadcasts, and the preference feeds
        // getStatus in other components. Both are written on every change, so they stay equal.
        this.status = status;

        SharedPreferences sharedPreferences =
                getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                // If commit fails it returns false, which is ignored, and the field and the
                // preference can then differ.
                editor.commit();
            }

        }
    }

    /**
     * The name is passed to IntentService, which uses it for its single worker thread. That thread
     * is why jobs run one at a time in arrival order.
     */
    public Audio72901_PlaylistManager() {
        super("Audio72901_PlaylistManager");
    }

    /**
     * The status extra comes from the current field, so callers set the status first.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorBroadcastIntent = new Intent();
        // Receivers tell the failed job apart by the status extra, such as ERROR_LOADING,
        // CANCELLED_EXPANDING or ERROR_SAVING, not by the action.
        errorBroadcastIntent.setAction(PLAYLIST_MANAGER_ERROR_ACTION);
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            errorBroadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorBroadcastIntent);
    }

    /**
     * Any final status such as SAVED or ERROR_EXPANDING makes these helpers return false.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Example: a status of SAVING makes this false but makes isSavingOrExpanding true.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store is left alone while the status is SAVING, so a save in progress is not marked
        // cancelled here. A pending or running load store is marked CANCELLED by writing its state
        // directly.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = JobState.CANCELLED;
        }
        // The expander is cancelled whatever the status says, but only if it is still pending or
        // running.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive here one at a time on the worker thread, so a second LOAD waits until the
        // first has broadcast its result.
        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLIST_MANAGER_LOAD_PLAYLIST_ACTION.equals(action)) {
                // Stored before the file name is checked, so a missing name goes from LOADING to
                // ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                // Null when the extra is missing; the check below treats null like an empty name.
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A caller can pass zero or less to load regardless of age.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        PLAYLIST_FILE_MAX_AGE_MILLI_SECS);
                Playlist playlist = null;
                // Only a non-empty name reaches PlaylistStore. Null and empty names go to the
                // ERROR_LOADING branch at the end.
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                    // Cancellation wins even when a playlist was read, which is then discarded.
                    // The cancelled flag is never cleared in this class, so later requests to this
                    // instance see it too.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent playlistLoadedBroadcastIntent = new Intent();
                                playlistLoadedBroadcastIntent.setAction(
                                        PLAYLIST_LOADED_ACTION);
                                playlistLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast so receivers calling getPlaylist
                                // get the new playlist.
                                setPlaylist(playlist);
                                playlistLoadedBroadcastIntent.putExtra(
                                        EXTRA_FILENAME, fileName);
                                sendBroadcast(playlistLoadedBroadcastIntent);
                            }
                        } else {
                            // Reached for STALE, NOT_FOUND or ERROR_LOADING; receivers tell them
                            // apart by the status extra.
                            Intent playlistNotLoadedBroadcastIntent = new Intent();
                            playlistNotLoadedBroadcastIntent.setAction(
                                    PLAYLIST_NOT_LOADED_ACTION);
                            playlistNotLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistNotLoadedBroadcastIntent.putExtra(EXTRA_STATUS,
                                    status.name());
                            playlistNotLoadedBroadcastIntent.putExtra(
                                    EXTRA_FILENAME, fileName);
                            sendBroadcast(playlistNotLoadedBroadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (PLAYLIST_MANAGER_EXPAND_PLAYLIST_ACTION.equals(action)) {
                // Stored first, so isExpanding and isLoadingOrExpanding report true for the whole
                // expand, including the resource reads.
                setStatus(PlaylistStatus.EXPANDING);
                // Needs a playlist set by an earlier load or setPlaylist; without one this
                // ends in ERROR_EXPANDING.
                final Playlist skeletonPlaylist = getPlaylist();
                String skeletonPlaylistId = null;
                Playlist playlist = null;
                boolean saveAfterExpanding = false;
                if (skeletonPlaylist != null) {
                    // Captured up front so the cancel and error broadcasts can name the skeleton,
                    // even after setPlaylist later replaces the shared playlist.
                    skeletonPlaylistId = skeletonPlaylist.getId();
                    // All four array ids must be supplied; 0 is never a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for an id it cannot find.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0x0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0x0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0x0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0x0);
                    // Used only for the optional save after expanding; the expand itself reads
                    // nothing from a file.
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test, so a save requested without a name ends
                    // in ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel flagged before this expand started skips the resource reads and the
                    // build entirely. The cancelled broadcast is sent here.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, skeletonPlaylist.getId());
                    } else if (skeletonPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Only the skeleton's id and title go to the constructor. Description,
                            // artwork, language and genre are copied by the chained setters, and
                            // the tracks come from the four arrays.
                            expander = new PlaylistBuilder(skeletonPlaylist.getId(),
                                    skeletonPlaylist.getTitle());
                            if (expander != null) {

                                // The four arrays are read one after another. A missing id throws
                                // out of onHandleIntent before any expanded or error broadcast is
                                // sent, and the status stays EXPANDING.
                                final String[] trackMainFileNames =
                                        resources.getStringArray(filesResId);
                                final String[] trackTitles =
                                        resources.getStringArray(titlesResId);
                                final String[] trackDescriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);

                                // Expand the skeleton playlist.
                                playlist = expander.setDescription(skeletonPlaylist.getDescription())
                                        .setArtwork(skeletonPlaylist.getArtwork())
                                        .setLanguage(skeletonPlaylist.getLanguage())
                                        .setGenre(skeletonPlaylist.getGenre())
                                        .addTracks(trackMainFileNames,
                                                trackTitles,
                                                trackDescriptions,
                                                trackTypes).build();
                            }
                        }
                    }
                    // Checked after build so a cancel arriving during expansion discards the
                    // result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, skeletonPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent playlistExpandedBroadcastIntent = new Intent();
                            playlistExpandedBroadcastIntent.setAction(
                                    PLAYLIST_EXPANDED_ACTION);
                            playlistExpandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the skeleton before the broadcast, so a later expand starts
                            // from this playlist.
                            setPlaylist(playlist);
                            playlistExpandedBroadcastIntent.putExtra(
                                    EXTRA_PLAYLIST_ID, playlist.getId());
                            sendBroadcast(playlistExpandedBroadcastIntent);
                        }
                        // Runs after the expanded broadcast, so status moves EXPANDED, SAVING,
                        // then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, skeletonPlaylistId);
                    }
                } else {
                    // Reached when no skeleton playlist was set. skeletonPlaylistId is still null,
                    // so the error broadcast carries no id extra.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, skeletonPlaylistId);
                }
            } else if (PLAYLIST_MANAGER_SAVE_PLAYLIST_ACTION.equals(action)) {
                // Stored before savePlaylist checks its inputs. A missing playlist or file name
                // therefore moves SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is shared at this moment, the one from the last load,
                // expand or setPlaylist.
                Playlist playlist = getPlaylist();
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (PLAYLIST_MANAGER_CANCEL_ACTION.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the loader and
        // expander while the worker is still busy.
        if (intent != null && PLAYLIST_MANAGER_CANCEL_ACTION.equals(
                intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // Unlike onDestroy, this marks the store CANCELLED even when the store is writing
                // a save.
                loader.state = JobState.CANCELLED;
            }
            if (expander != null) {
                // Cancels the latest builder even if it already finished, so a later expand check
                // on this field can see a cancelled builder.
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which runs its own checks on the same
            // loader and expander.
            stopSelf();
        }
        // The cancel intent is still queued and later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
