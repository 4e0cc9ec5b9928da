/*
 * Keeps one playlist, one MediaPlayer, the current item and a PlayerState, and drives them from
 * two sides: the start commands that arrive in onStartCommand, and the MediaPlayer's prepared,
 * completion and error callbacks. Every track change goes through prepare, which releases the old
 * player, builds a new one and prepares it asynchronously; onPrepared then starts it. Every state
 * change goes through setState, which copies the state into the playlist and broadcasts it.
 * Stopping releases the player and calls stopSelf, while bound screens keep reading the state
 * through the getters.
 */
package com.teldelor.rapmoslim;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Plays the tracks of the playlist the screens hand over (setPlaylist, then refresh) with one
 * MediaPlayer: bundled tracks from the assets (playlist folder + "/" + uri), the others from their
 * URI. Screens bind it for its state and start it with the play, pause, stop, next and previous
 * actions; it tells them what happens through the com.teldelor.rapmoslim.broadcast.* broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    static final String ACTION_PLAY = "com.teldelor.rapmoslim.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.teldelor.rapmoslim.audio.action.PAUSE";
    static final String ACTION_STOP = "com.teldelor.rapmoslim.audio.action.STOP";
    static final String ACTION_NEXT = "com.teldelor.rapmoslim.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.teldelor.rapmoslim.audio.action.PREVIOUS";
    static final String EXTRA_TRACK_INDEX = "com.teldelor.rapmoslim.extra.TRACK_INDEX";

    static final String BROADCAST_STATE_CHANGED = "com.teldelor.rapmoslim.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.teldelor.rapmoslim.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.teldelor.rapmoslim.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.teldelor.rapmoslim.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.teldelor.rapmoslim.broadcast.ERROR";

    private final IBinder binder = new ServiceBinder(this);
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    private boolean autoResume = true;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing except turn autoResume back on.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without a TRACK_INDEX extra the playlist's current index is played, or 0 when there
            // is no playlist, in which case play returns at once.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX,
                    playlist != null ? playlist.getCurrentIndex() : 0));
        } else if (ACTION_PAUSE.equals(action)) {
            // Guarded so that only a playing player is paused; in the Stopped state player may be
            // null.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            advance(AdvanceReason.MANUAL);
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            // Unlike NEXT, PREVIOUS never stops playback: it steps back and prepares whatever
            // current item the playlist then gives.
            playlist.previous();
            prepare();
        }
        // Reset after every command, so a screen's setAutoResume(false) lasts for exactly one
        // command.
        autoResume = true;
        // START_NOT_STICKY: a service the system kills is not recreated until a new command
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Takes the playlist just handed over into use without touching playback: it carries the
     * player state, and the screen it now belongs to hears that state.
     */
    void refresh() {
        if (playlist != null) {
            playlist.setPlayerState(state);
        }
        // Broadcasts even when there is no playlist, so a bound screen still hears the current
        // state.
        sendState();
    }

    /**
     * On, a PLAY of the paused current track resumes it where it stopped; off, PLAY starts the
     * requested track from its beginning. Screens clear it right before an explicit command, and
     * it is on again once that command has run.
     */
    void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    PlayerState getState() {
        return state;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        String title = currentItem.getTitle();
        // An item with a null or empty title shows its URI instead.
        return title != null && title.length() > 0 ? title : currentItem.getUri();
    }

    /**
     * Milliseconds, -1 while no track is loaded.
     */
    int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            // The position sent is the requested one, not a value read back from the player.
            sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED)
                    .putExtra("com.teldelor.rapmoslim.extra.SEEK_POSITION", position));
        }
    }

    PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
    }

    RepeatMode getRepeatMode() {
        return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
    }

    void setRepeatMode(RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
    }

    /**
     * A track is prepared, so its duration and position are known.
     */
    boolean hasTrack() {
        // Preparing is excluded, unlike in isPlaying, because getDuration, getPosition and seekTo
        // rely on this check.
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    boolean isPlaying() {
        return state == PlayerState.Playing || state == PlayerState.Preparing;
    }

    boolean isPaused() {
        return state == PlayerState.Paused;
    }

    boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * The current track comes over the network; only bundled tracks are played locally.
     */
    boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // Resumes only when autoResume is on, the player is paused and the requested index holds
        // the same URI; e.g. paused on index 2, PLAY for 2 resumes, while PLAY for 3, or any PLAY
        // after setAutoResume(false), prepares the track from its start.
        if (autoResume && state == PlayerState.Paused
                && AudioItem.isSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlayerState.Playing);
        } else {
            playlist.setCurrentIndex(index);
            prepare();
        }
    }

    /**
     * Moves on in the playlist by its repeat mode and plays the track it lands on; at the end of
     * a playlist that does not repeat, playback stops.
     */
    private void advance(AdvanceReason reason) {
        // next(reason) returns false when there is nowhere to go, and that ends in stop.
        if (playlist != null && playlist.next(reason)) {
            prepare();
        } else {
            stop();
        }
    }

    /**
     * Loads the playlist's current track into a new player, which starts once it is prepared.
     */
    private void prepare() {
        // Called only with a non-null playlist; the old player is released first, so at most one
        // MediaPlayer exists at a time.
        release();
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            setState(PlayerState.Stopped);
            return;
        }
        // The track broadcasts go out before loading, so screens take the new title even if
        // loading then fails.
        sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra("com.teldelor.rapmoslim.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.getFolder();
                // Folder "pop" with URI "a.mp3" opens "pop/a.mp3"; a null or empty folder opens
                // "a.mp3" from the asset root.
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + currentItem.getUri() : currentItem.getUri());
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(currentItem.getUri());
            }
            // prepareAsync returns at once and playback begins in onPrepared; any exception thrown
            // while opening or setting the source ends in fail.
            player.prepareAsync();
            setState(PlayerState.Preparing);
        } catch (Exception e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Passes TRACK_ENDED, where the NEXT action passes MANUAL, so the playlist can tell the
        // two apart.
        advance(AdvanceReason.TRACK_ENDED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance to the next track.
        return true;
    }

    /**
     * The current track cannot be played: playback stops, then the screens show the message (they
     * blank the title on the stop).
     */
    private void fail() {
        // The track text is read before stop; stop leaves currentItem in place, and a null item
        // gives an empty name rather than the no-track text.
        String track = currentItem != null ? getNowPlayingText() : "";
        stop();
        sendBroadcast(broadcast(BROADCAST_ERROR).putExtra("com.teldelor.rapmoslim.extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play, track)));
    }

    private void stop() {
        release();
        setState(PlayerState.Stopped);
        // stopSelf ends only the started state; a screen that is still bound keeps the service
        // alive.
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            // Nulled so that a second release does nothing.
            player = null;
        }
    }

    private void setState(PlayerState state) {
        this.state = state;
        if (playlist != null) {
            playlist.setPlayerState(state);
        }
        sendState();
    }

    private void sendState() {
        // The state travels as its enum name; PLAYER_TYPE is always 0 here.
        sendBroadcast(broadcast(BROADCAST_STATE_CHANGED)
                .putExtra("com.teldelor.rapmoslim.extra.STATE", state.name())
                .putExtra("com.teldelor.rapmoslim.extra.PLAYER_TYPE", 0));
    }

    private static Intent broadcast(String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }
}
