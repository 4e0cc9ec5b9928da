/*
 * Runs playlist jobs one queued intent at a time on the IntentService worker thread. LOAD reads a
 * stored playlist from a file, EXPAND fills the current playlist with tracks from string-array
 * resources, and SAVE writes the current playlist to a file. The static current playlist passes
 * work from one job to the next, so EXPAND and SAVE have something to act on only after a LOAD, an
 * earlier EXPAND or setCurrentPlaylist has set it. Each status change is committed to private
 * SharedPreferences, where the static readStatus helpers read it, and each outcome goes out as a
 * broadcast. A CANCEL intent is acted on in onStartCommand, which flags the job and cancels the
 * running store or builder.
 */
package com.teldelor.rapmoslim;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio72906_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance; a successful LOAD or EXPAND replaces it, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * The worker thread assigns these while onStartCommand and onDestroy read them on the main
     * thread, hence volatile; store and expander hold the job that CANCEL or onDestroy may stop.
     */
    private volatile PlaylistStore store;
    private volatile PlaylistBuilder expander;
    private volatile boolean cancelled;
    /**
     * Mirrors the value last committed by setStatus; broadcastError and the not-loaded broadcast
     * send it, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio72906_PlaylistManager() {
        super("Audio72906_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the stored playlist only when it exists and is no older than goodAgeMillis, and
     * otherwise returns null with the status saying why. If the store reports cancelled or failed
     * after load, nothing is read; a failure stores ERROR_LOADING, a cancel is left to the caller.
     */
    private Playlist loadPlaylist(String fileName, long goodAgeMillis) {
        Playlist playlist = null;

        this.store = new PlaylistStore();
        if (this.store == null)
            return null; /* weird! */

        try {
            // The clock is read before load starts, so the computed age also counts the time the
            // load itself took.
            long now = System.currentTimeMillis();
            this.store.load(this, fileName);
            if (!this.store.isCancelled() && !this.store.hasFailed()) {
                long age = now - this.store.timestamp; /* age of the stored playlist */
                // A goodAgeMillis of zero or less turns the age check off. With the default
                // 86400000 and a timestamp 25 hours old, age is 90000000, over the limit, so the
                // status becomes STALE and null is returned. A timestamp in the future gives a
                // negative age and is also treated as stale.
                if ((goodAgeMillis > 0) && ((age < 0) || (age > goodAgeMillis)))
                    setStatus(PlaylistStatus.STALE);
                else {
                    playlist = this.store.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } else if (this.store.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // give NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the status last committed by setStatus from any context, and returns UNKNOWN when none
     * has been written; valueOf throws IllegalArgumentException if the stored text is not a
     * constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.teldelor.rapmoslim.Audio72906.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS"))
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio72906_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String saveAsFileName) {
        // A null playlist or a null or empty name ends the save at once with ERROR_SAVING,
        // reported through the error broadcast instead of PLAYLIST_SAVED.
        if ((playlist == null) || (saveAsFileName == null) || ("".equals(saveAsFileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveAsFileName, null);
            return;
        }

        // Set again here because savePlaylist is also reached from EXPAND; while the status is
        // SAVING, onDestroy leaves the store alone.
        setStatus(PlaylistStatus.SAVING);

        this.store = new PlaylistStore(playlist);
        
        if (this.store == null)
            return;

        try {
            this.store.write(this, saveAsFileName);
            // SAVED is committed before the broadcast, so a receiver that calls readStatus sees
            // the final state.
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.teldelor.rapmoslim.Audio72906.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.FILENAME", saveAsFileName);
            sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveAsFileName, null);
        }
    }

    /**
     * commit writes synchronously, so once this returns the new status is already visible to
     * readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences("com.teldelor.rapmoslim.Audio72906.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers set the error status first; the
     * filename and playlist id extras are added only when not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.teldelor.rapmoslim.Audio72906.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            intent.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            intent.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Marks an unfinished store as cancelled unless the status is SAVING, so a write in progress
     * is not flagged.
     */
    @Override
    public void onDestroy() {
        if ((this.status != PlaylistStatus.SAVING) &&
            (this.store != null) &&
            (this.store.isPending() || this.store.isRunning()))
            this.store.state = JobState.CANCELLED;

        // Cancels the builder when it is pending or running.
        if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning()))
            this.expander.cancel();

        super.onDestroy();
    }

    /**
     * Dispatches on the action string; other actions are ignored, and CANCEL arrives here only
     * after onStartCommand has already acted on it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.teldelor.rapmoslim.Audio72906.PlaylistManager.action.CANCEL".equals(action)) {
                // handled by onStartCommand();
            } else if ("com.teldelor.rapmoslim.Audio72906.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING is committed before any work, so isExpanding and the other helpers
                // report it for the whole job.
                setStatus(PlaylistStatus.EXPANDING);

                String playlistId = null;
                Playlist unexpandedPlaylist = getCurrentPlaylist();
                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = unexpandedPlaylist.getId();

                    // A missing resource id extra becomes 0; the four ids name the string arrays
                    // that are passed together to addTracks.
                    int filesResId = intent.getIntExtra("com.teldelor.rapmoslim.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.teldelor.rapmoslim.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.teldelor.rapmoslim.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.teldelor.rapmoslim.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.teldelor.rapmoslim.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a name other than the empty string; a null name
                    // passes this test and is then rejected by savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpanding = (!("".equals(fileName))) &&
                                                           intent.getBooleanExtra("com.teldelor.rapmoslim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;

                    // cancelled is set by a CANCEL handled in onStartCommand before this job began
                    // building.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.getId());
                    } else if (unexpandedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new PlaylistBuilder(unexpandedPlaylist.getId(), unexpandedPlaylist.getTitle());
                            if (this.expander != null) {
                                String filenames[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
                                // The builder copies id, title, owner and genre from the current
                                // playlist and adds the tracks read from the four arrays.
                                expandedPlaylist = this.expander.withId(unexpandedPlaylist.getId())
                                                           .withTitle(unexpandedPlaylist.getTitle())
                                                           .setOwner(unexpandedPlaylist.getOwner())
                                                           .setGenre(unexpandedPlaylist.getGenre())
                                                           .addTracks(filenames, titles, descriptions, trackTypes)
                                                           .build();
                            }
                        }
                    }
                    // A cancelled builder wins even when build returned a playlist, and the
                    // current playlist is then left unchanged.
                    if ((this.expander != null) && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction("com.teldelor.rapmoslim.Audio72906.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast, so a receiver
                            // calling getCurrentPlaylist gets the expanded one.
                            Audio72906_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            resultIntent.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                            sendBroadcast(resultIntent);
                        }

                        // savePlaylist then moves the status on from EXPANDED to SAVING and then
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, fileName); /* it will set the status and broadcast the result, including errors */
                    } else if (!cancelled) {
                        // Reached only when not cancelled, so the cancel path above does not get a
                        // second error broadcast.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ("com.teldelor.rapmoslim.Audio72906.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra("com.teldelor.rapmoslim.PlaylistManager.extra.FILENAME");
                // 86400000 ms, that is 24 hours, is the age limit when the intent carries none.
                long goodAgeMillis = intent.getLongExtra("com.teldelor.rapmoslim.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((fileName == null) || ("".equals(fileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, goodAgeMillis); /* it will set the status */

                    // Any of three signals overrides a loaded playlist: the flag from
                    // onStartCommand, the store's own state, or a cancelled builder left from an
                    // earlier EXPAND on this instance.
                    if (cancelled ||
                        ((this.store != null) && this.store.isCancelled()) ||
                        ((this.expander != null) && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction("com.teldelor.rapmoslim.Audio72906.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers can read the loaded playlist
                            // at once; the status stays FRESH.
                            Audio72906_PlaylistManager.setCurrentPlaylist(playlist);
                            resultIntent.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(resultIntent);
                        }
                    } else {
                        // The STATUS extra carries what loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, so receivers can tell an old file from a
                        // missing one.
                        Intent failureIntent = new Intent();
                        failureIntent.setAction("com.teldelor.rapmoslim.Audio72906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        failureIntent.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.STATUS", this.status.name());
                        failureIntent.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(failureIntent);
                    }
                }
            } else if ("com.teldelor.rapmoslim.Audio72906.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE acts on the static current playlist, so a null one ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra("com.teldelor.rapmoslim.PlaylistManager.extra.FILENAME");
                savePlaylist(Audio72906_PlaylistManager.getCurrentPlaylist(), fileName);
            }
        }
    }

    /**
     * Runs on the main thread as each start arrives, before the intent is queued, so a CANCEL
     * reaches a job the worker is still running. The cancelled flag is never cleared, so later
     * EXPAND and LOAD jobs on this instance report a cancel.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) &&
                ("com.teldelor.rapmoslim.Audio72906.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.store != null)
                this.store.state = JobState.CANCELLED;
            if (this.expander != null)
                this.expander.cancel();
            // stopSelf asks the service to stop without waiting for queued intents, and onDestroy
            // then cancels what is still pending; the CANCEL intent still goes to super and
            // reaches onHandleIntent, which ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
