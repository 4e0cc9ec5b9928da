/*
 * Runs playlist jobs on an IntentService worker thread, one intent at a time, and reports each
 * outcome by broadcast. onHandleIntent dispatches on the action: LOAD reads a file through
 * loadPlaylist under an age limit, EXPAND builds a new playlist from the current one plus four
 * string-array resources and may then save it, and SAVE writes the current playlist. A loaded or
 * expanded playlist is kept in the static currentPlaylist for other code in the process. The
 * handlers record each status through setStatus, which also persists it so readStatus and the
 * isBusy helpers can query it from outside. CANCEL is handled in onStartCommand on the main thread
 * by setting flags that the worker checks.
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

public class Audio72910_PlaylistManager extends IntentService {
	// Actions:
	static final String ACTION_LOAD = "com.teldelor.rapmoslim.Audio72910.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.teldelor.rapmoslim.Audio72910.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.teldelor.rapmoslim.Audio72910.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.teldelor.rapmoslim.Audio72910.PlaylistManager.action.CANCEL";
	
	// Extras:	
	static final String EXTRA_FILENAME = "com.teldelor.rapmoslim.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.teldelor.rapmoslim.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.teldelor.rapmoslim.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.teldelor.rapmoslim.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.teldelor.rapmoslim.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.teldelor.rapmoslim.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.teldelor.rapmoslim.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// Used by clients to find out why an operation failed:
	static final String EXTRA_STATUS = "com.teldelor.rapmoslim.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.teldelor.rapmoslim.PlaylistManager.extra.PLAYLIST_ID";
	
	// Broadcasts
	static final String BROADCAST_PLAYLIST_LOADED = "com.teldelor.rapmoslim.Audio72910.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.teldelor.rapmoslim.Audio72910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.teldelor.rapmoslim.Audio72910.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.teldelor.rapmoslim.Audio72910.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.teldelor.rapmoslim.Audio72910.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Set on the main thread and read on the worker thread, hence volatile; it is never reset, so
	 * once set it affects every later intent this instance handles.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Replaced by a new store on every load and save; onStartCommand and onDestroy mark it
	 * cancelled from the main thread.
	 */
	private volatile PlaylistStore playlistStore;
	private volatile PlaylistBuilder playlistExpander;
	/**
	 * Last value passed to setStatus; NOT_LOADED and ERROR broadcasts copy its name into
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives this service instance while the process lives; LOAD and EXPAND set
	 * it, EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	public Audio72910_PlaylistManager() {
		super("Audio72910_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A store job is cancelled on destroy unless a save is under way, so a write in progress
		// is left to finish; the expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isPending() || playlistStore.isRunning()) {
					playlistStore.state = JobState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// Load a playlist stored in a file.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day:
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename goes straight to ERROR_LOADING without touching
				// storage.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						// Loading cancelled:
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {				
						// Make the playlist the new current playlist:
						if (playlist != null) {
							// Broadcast the loaded playlist to anyone who's listening:
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Store the newly-loaded playlist globally so that anyone querying our service state can get access to it:
							setCurrentPlaylist(playlist);
							
							// Recipient might want to know the filename this was loaded from:
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);					
						}
					} else {
						// Broadcast that no playlist was loaded:
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Carries the reason set by loadPlaylist, for example STALE when the file
						// is older than maxAge or NOT_FOUND when it does not exist.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					} 
				} else {
					// Error loading the playlist:
					setStatus(PlaylistStatus.ERROR_LOADING);	
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Create an expanded playlist from the current playlist and the given resource arrays:
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist unexpandedPlaylist = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				if (unexpandedPlaylist != null) {
					String unexpandedPlaylistId = unexpandedPlaylist.getId();  // For error reports

					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename still passes here and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// The flag is checked only once before building; a cancel arriving during the
					// build is seen only through playlistExpander.isCancelled() below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.getId());
					} else if (unexpandedPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// A fresh builder replaces the previous one on each expand, so a
							// cancel reaches only the latest; it takes the id and title, then
							// description, category, author and artwork, from the current
							// playlist.
							playlistExpander = new PlaylistBuilder(unexpandedPlaylist.getId(), unexpandedPlaylist.getTitle());
							if (playlistExpander != null) {
								// The four arrays are handed to addTracks in the order files,
								// titles, descriptions, track types.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								expandedPlaylist = playlistExpander
										.setDescription(unexpandedPlaylist.getDescription())
										.setCategory(unexpandedPlaylist.getCategory())
										.setAuthor(unexpandedPlaylist.getAuthor())
										.setArtwork(unexpandedPlaylist.getArtwork())
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
						
					// A cancelled builder takes precedence over any result; the last branch stays
					// silent when cancelled is set, because the earlier check has already sent a
					// CANCELLED_EXPANDING error.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// Handle cancellation:
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					} else if (expandedPlaylist != null) {
						// Make this the current playlist:
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							// Broadcast the expanded playlist to anyone who's listening:
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Store the expanded playlist globally so that anyone querying our service state can get access to it:
							setCurrentPlaylist(expandedPlaylist);							
							
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
							sendBroadcast(broadcastIntent);
						}

						// Runs after setCurrentPlaylist, so the expanded playlist is written;
						// status then moves through SAVING to SAVED or ERROR_SAVING, and a SAVED
						// broadcast follows the EXPANDED one.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (!cancelled) {
						// Error expanding the playlist:
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}
				} else {
					// With no current playlist, the error broadcast carries neither a filename nor
					// a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save a playlist to a file:
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current; a null playlist or a missing filename yields
				// ERROR_SAVING and an error broadcast.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			} 
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread when the intent arrives, so a cancel takes effect while the
		// worker is still busy with an earlier intent; the CANCEL intent is still passed to super
		// and later reaches onHandleIntent, where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true; 
			if (playlistStore != null) {
				playlistStore.state = JobState.CANCELLED;
			} 
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistStore = new PlaylistStore();
		if (playlistStore != null) {
			// FileNotFoundException is a subclass of IOException, so its catch must come first to
			// give NOT_FOUND rather than ERROR_LOADING.
			try {
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// If the store was cancelled without failing, status stays LOADING and null is
				// returned; onHandleIntent then reports the cancellation.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// now is taken before the load. With maxAge 86400000 and a timestamp 90000000
					// ms old, age exceeds maxAge, so the status is STALE and null is returned; a
					// timestamp in the future gives a negative age and is also stale, unless
					// maxAge is 0 or less.
					long age = now - playlistStore.timestamp;
					if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// Playlist not found:
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} 
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The new store wraps the playlist to be written; because status is already SAVING,
			// onDestroy leaves this store alone.
			playlistStore = new PlaylistStore(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// Broadcast that the playlist was saved:
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);						
					sendBroadcast(broadcastIntent);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Uses the same preferences file and "STATUS" key as setStatus; being static, it lets
		// other components read the status without a service instance.
		SharedPreferences prefs = ctx.getSharedPreferences("com.teldelor.rapmoslim.Audio72910.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// A stored name that matches no PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		// Store this for outside queries:
		SharedPreferences prefs = getSharedPreferences("com.teldelor.rapmoslim.Audio72910.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", newStatus.name()); 
				// commit writes synchronously, so the new status is persisted before any broadcast
				// that follows it.
				edit.commit();
			}
		}
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio72910_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as busy here and in isBusySaving.
	 */
	static boolean isBusyLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isBusySaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	private void broadcastError(String filename, String playlistId) {
		// Broadcast the appropriate error:
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status set just before this call lets receivers tell ERROR_LOADING,
		// CANCELLED_EXPANDING, ERROR_SAVING and the rest apart; filename and id are added only
		// when non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}		
}
