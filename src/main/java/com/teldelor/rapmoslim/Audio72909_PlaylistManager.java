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
 * Runs LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. Progress is
 * stored as a PlaylistStatus in shared preferences and reported by broadcast.
 */
public class Audio72909_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist is shared by every instance and outlives the service between
     * intents.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are written on the worker thread and read on the main thread in onStartCommand
     * and onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistStore store;
    private volatile PlaylistBuilder expander;
    private volatile boolean cancelled;
    
    public Audio72909_PlaylistManager() {
        super("Audio72909_PlaylistManager");
    }
    // returns currently loaded Playlist if there is one
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Load the playlist at specified path
     * @param path path to load from
     * @param maxStaleness max staleness in milliseconds (no limit if not positive)
     * @return loaded playlist, or null if it could not be loaded or was too stale
     */
    private Playlist loadPlaylist(String path, long maxStaleness) {
        // Try to load playlist from disk and return the playlist object
        Playlist playlist = null;
        
        store = new PlaylistStore();
        if (null != store) {
            try {
                // load Playlist from store or file
                long start = System.currentTimeMillis();
                // start is taken before load so time spent loading does not count toward the age.
                store.load(this, path);
                
                // If the store reports cancelled, no status is set here; the caller stores
                // CANCELLED_LOADING. A failure stores ERROR_LOADING.
                if ( ! store.isCancelled() && ! store.hasFailed() ) { // if de-serialization complete
                    // make sure we got a fresh one
                    long age = start - store.timestamp;
                    
                    // Example: timestamp 1,000 ms before start gives age 1000, which is fresh under
                    // the default 86,400,000. A timestamp later than start gives a negative age,
                    // which counts as stale unless maxStaleness is not positive.
                    if ( maxStaleness <= 0 || (age >= 0 && age <= maxStaleness) ) {
                        // playlist is fresh enough
                        playlist = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else { // playlist is too stale
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if ( store.hasFailed() ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING. This handler
                // must precede the IOException one, since a subclass caught after its superclass
                // does not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
                
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
       
    // returns the currently stored value for PlaylistStatus for the shared preference for the specified context wrapper
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Must match the file name used in setStatus, or readers only ever see UNKNOWN.
        SharedPreferences preferences = context.getSharedPreferences("com.teldelor.rapmoslim.Audio72909.PlaylistManager", Context.MODE_PRIVATE);
        
        if (null != preferences && preferences.contains("STATUS")) {
        	// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
        	// constant name.
        	status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String path) {
        // Invalid input falls through to the ERROR_SAVING path below; only a completed save
        // returns early.
        if (null != playlist && null != path && ! "".equals(path) ) {
            setStatus(PlaylistStatus.SAVING);
            
            // create a store for the playlist
            store = new PlaylistStore(playlist);
            if ( null == store ) {
                return;
            }
            try {
                store.write(this, path);
                
                setStatus(PlaylistStatus.SAVED);
                // broadcast success to all interested parties
                Intent broadCast = new Intent();
                broadCast.setAction("com.teldelor.rapmoslim.Audio72909.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadCast.addCategory(Intent.CATEGORY_DEFAULT);
                broadCast.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.FILENAME", path);
                sendBroadcast(broadCast);
                return; // successful
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(path, null);
    }
    
    // stores the status within the current instance as well as in the shared preferences
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError and the NOT_LOADED broadcast read it.
        this.status = status;
        
        // update shared preferences
        SharedPreferences preferences = getSharedPreferences("com.teldelor.rapmoslim.Audio72909.PlaylistManager", Context.MODE_PRIVATE);
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows.
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String path, String id) {
        Intent broadCast = new Intent();
        
        broadCast.setAction("com.teldelor.rapmoslim.Audio72909.PlaylistManager.broadcast.ERROR");
        broadCast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the latest status, so callers set the status before calling this.
        broadCast.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.STATUS", status.name());
        
        if (null != path) {
            broadCast.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.FILENAME", path);
        }
        
        if (null != id)
        	broadCast.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.PLAYLIST_ID", id);
        
        sendBroadcast(broadCast);
    }
    
    /**
     * These queries read the stored preference, so they work without a running service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // cancel any asynch tasks that are cancellable (don't cancel save, because it's too important)
        if ( PlaylistStatus.SAVING != status && null != store && (store.isPending() || store.isRunning()) ) {
            store.state = JobState.CANCELLED; // signals the loading task to cancel as well
        }
        
        // cancel the expanding task if it is still pending or running
        if ( null != expander && (expander.isPending() || expander.isRunning()) ) {
            expander.cancel(); // signals the expanding task to cancel as well
        }
        
        super.onDestroy();
    }
    
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if ( null != intent ) {
            final String action = intent.getAction();
            
            if ("com.teldelor.rapmoslim.Audio72909.PlaylistManager.action.LOAD".equals(action) ) { // request to load playlist
                // load a playlist from disk/storage
                setStatus(PlaylistStatus.LOADING);
                
                String path = intent.getStringExtra("com.teldelor.rapmoslim.PlaylistManager.extra.FILENAME");
                // The default 86,400,000 ms is 24 h (24 × 60 × 60 × 1000).
                long maxStaleness = intent.getLongExtra("com.teldelor.rapmoslim.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                
                if (null != path && ! "".equals(path) ) {
                    Playlist playlist = loadPlaylist(path, maxStaleness);
                    
                    // A cancelled expander left from an earlier EXPAND also makes this load count
                    // as cancelled.
                    if ( ! cancelled && (null == store || ! store.isCancelled()) 
                            && (null == expander || ! expander.isCancelled()) ) {
                        if ( null != playlist ) { // loaded successfully
                            if ( null != playlist ) {
                                // broadcast success to all interested parties
                                Intent broadCast = new Intent();
                                
                                broadCast.setAction("com.teldelor.rapmoslim.Audio72909.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadCast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before sending so receivers calling getCurrentPlaylist see
                                // the new playlist.
                                currentPlaylist = playlist;
                                broadCast.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.FILENAME", path);
                                sendBroadcast(broadCast);
                            }
                        } else { // failed to load playlist
                            // broadcast failure to all interested parties
                            
                            Intent broadCast = new Intent();
                            
                            broadCast.setAction("com.teldelor.rapmoslim.Audio72909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadCast.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS is whatever loadPlaylist last stored: NOT_FOUND, STALE or
                            // ERROR_LOADING.
                            broadCast.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.STATUS", status.name());
                            broadCast.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.FILENAME", path);
                            sendBroadcast(broadCast);
                        }
                    } else { // playlist manager was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(path, null);
                    }
                } else { // no filename was given
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                }
                
            } else if ("com.teldelor.rapmoslim.Audio72909.PlaylistManager.action.EXPAND".equals(action) ) { // request to expand playlist
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the whole expansion works on one playlist even if
                // setCurrentPlaylist runs meanwhile.
                Playlist current = currentPlaylist;
                
                if (null != current) {
                    Playlist playlist = null;
                    // Kept so the error broadcasts below name the playlist being expanded.
                    String id = current.getId();
                    // Missing extras default to 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    int filesPathRes = intent.getIntExtra("com.teldelor.rapmoslim.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesRes = intent.getIntExtra("com.teldelor.rapmoslim.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsRes = intent.getIntExtra("com.teldelor.rapmoslim.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesRes = intent.getIntExtra("com.teldelor.rapmoslim.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filenameOut = intent.getStringExtra("com.teldelor.rapmoslim.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test because "".equals(null) is false;
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ( ! "".equals(filenameOut) && intent.getBooleanExtra("com.teldelor.rapmoslim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    
                    if ( cancelled ) { // task was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.getId());
                    } else if ( null != current ) {
                        Resources resources = this.getResources();
                        
                        if (null != resources) {
                            expander = new PlaylistBuilder(current.getId(), current.getTitle());
                            
                            if (null != expander) {
                                String[] paths = resources.getStringArray(filesPathRes);
                                String[] titles = resources.getStringArray(titlesRes);
                                String[] descs = resources.getStringArray(descsRes);
                                String[] types = resources.getStringArray(trackTypesRes);
                                // expand the supplied playlist
                                playlist = expander.setDescription(current.getDescription()).setArtwork(current.getArtwork())
                                        .createdAt(current.getCreatedAt()).tracks(current.getTracks())
                                        .addTracks(paths, titles, descs, types).build();
                            }
                        }
                    }
                    
                    // save the Playlist if needed
                    if ( null != expander && expander.isCancelled() ) { // if expand cancelled
                        // Checked before the result, so a cancelled expansion is reported as
                        // cancelled even if build returned a playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }  else if ( null != playlist ) { // if expansion successful, then save playlist depending on desired persistent mode
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        if (null != playlist ) {
                            // broadcast success to all interested parties
                            Intent broadCast = new Intent();
                            
                            broadCast.setAction("com.teldelor.rapmoslim.Audio72909.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadCast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending so receivers see the expanded playlist.
                            currentPlaylist = playlist;
                            broadCast.putExtra("com.teldelor.rapmoslim.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(broadCast);
                        }
                        
                        // The save runs after the EXPANDED broadcast, so receivers get that first
                        // and then PLAYLIST_SAVED or an ERROR.
                        if ( saveAfterExpanding ) { // store playlist as needed
                            savePlaylist(playlist, filenameOut);
                        }
                    } else if ( ! cancelled ) { // if expansion failed
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else { // playlist was null
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.teldelor.rapmoslim.Audio72909.PlaylistManager.action.SAVE".equals(action) ) {  // save a playlist to disk/storage
                // With no current playlist or an empty filename, savePlaylist stores ERROR_SAVING
                // and broadcasts an error.
                setStatus(PlaylistStatus.SAVING);
                // save a Playlist to disk
                savePlaylist(currentPlaylist, intent.getStringExtra("com.teldelor.rapmoslim.PlaylistManager.extra.FILENAME"));
                
            } else if ( "com.teldelor.rapmoslim.Audio72909.PlaylistManager.action.CANCEL".equals(action) ) { // cancel current action
                // cancellation is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent runs on the worker thread.
        // CANCEL is therefore acted on here at once, rather than waiting in the queue behind the
        // job it should stop.
        if ( null != intent && "com.teldelor.rapmoslim.Audio72909.PlaylistManager.action.CANCEL".equals( intent.getAction()) ) {
            // tell all the current jobs to cancel
            cancelled = true;
            // cancelled is only ever set to true, so each later LOAD or EXPAND handled by this
            // instance is treated as cancelled.
            if (null != store)
                store.state = JobState.CANCELLED;
            if (null != expander)
                expander.cancel();
            
            stopSelf();
        }
        // The super call queues the intent for onHandleIntent. CANCEL is queued too and reaches
        // the empty branch there.
        return super.onStartCommand(intent, flags, startId);
    }

}
