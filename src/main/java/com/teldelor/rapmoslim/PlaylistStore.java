/*
 * Saves a Playlist as JSON in the app's private file area and restores it. A store made with a
 * playlist is used for write(); an empty one is used for load(), after which toPlaylist hands out
 * what was read. Both calls run start() and then finish(done), which move state from PENDING to
 * RUNNING and then to FINISHED or FAILED. A CANCELLED state set from outside is never overwritten.
 * Modes and track types are saved by name() and read back with valueOf, so renaming an enum
 * constant makes older files fail to load.
 */
package com.teldelor.rapmoslim;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saves a playlist as one JSON object in an app-private file and loads it back, on a manager's
 * worker thread. The file holds the time it was written ("timestamp", ms since the epoch), the
 * playlist's id, title, metadata, modes and current index, and its tracks. The main thread may
 * set state to CANCELLED meanwhile; load then keeps nothing.
 */
public class PlaylistStore {

    /**
     * Package-visible and volatile, so the main thread can set CANCELLED directly while the worker
     * checks it between buffers.
     */
    volatile JobState state = JobState.PENDING;
    /**
     * When the file was written: set by load and write.
     */
    long timestamp;
    /**
     * Null in a store made without a playlist until a load completes; a cancelled load leaves it
     * as it was.
     */
    private Playlist playlist;

    PlaylistStore() {
    }

    PlaylistStore(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Reads fileName. A missing file throws FileNotFoundException, an unreadable or malformed one
     * IOException; both leave the state FAILED.
     */
    void load(Context context, String fileName) throws FileNotFoundException, IOException {
        start();
        boolean done = false;
        try {
            InputStream in = context.openFileInput(fileName);
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                // Stops at end of file, or at the next buffer after a cancel. The bytes are
                // collected whole, so UTF-8 is decoded in one pass and a character split across
                // two buffers stays intact.
                for (int n; (n = in.read(buffer)) > 0 && state != JobState.CANCELLED; ) {
                    text.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // After a cancel, neither timestamp nor playlist is touched. done still becomes true,
            // but finish leaves CANCELLED in place.
            if (state != JobState.CANCELLED) {
                JSONObject json = new JSONObject(text.toString("UTF-8"));
                // A file without timestamp, id, any of the three modes or tracks throws
                // JSONException, which is reported as IOException.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
            }
            done = true;
        } catch (JSONException e) {
            // Wrapped so that callers handle one checked type; finish(false) in the finally block
            // marks FAILED.
            throw new IOException(fileName + ": " + e.getMessage(), e);
        } finally {
            finish(done);
        }
    }

    /**
     * The playlist that load read, or that this store was made with.
     */
    Playlist toPlaylist(Context context) {
        // The context is not used.
        return playlist;
    }

    /**
     * Writes the playlist to fileName, stamped with the current time.
     */
    void write(Context context, String fileName) throws IOException {
        start();
        boolean done = false;
        try {
            // Stamped before writing, so timestamp holds the new time even if the write then
            // fails.
            timestamp = System.currentTimeMillis();
            // The whole text is built before the file is opened, so a JSONException leaves an
            // existing file untouched.
            byte[] text = toJson(playlist).put("timestamp", timestamp).toString().getBytes("UTF-8");
            // MODE_PRIVATE replaces any existing file of this name.
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(text);
            } finally {
                out.close();
            }
            done = true;
        } catch (JSONException e) {
            throw new IOException(fileName + ": " + e.getMessage(), e);
        } finally {
            finish(done);
        }
    }

    boolean isPending() {
        return state == JobState.PENDING;
    }

    boolean isRunning() {
        return state == JobState.RUNNING;
    }

    boolean isCancelled() {
        return state == JobState.CANCELLED;
    }

    boolean hasFailed() {
        return state == JobState.FAILED;
    }

    // Neither step overwrites a CANCELLED set by the main thread.
    private void start() {
        if (state != JobState.CANCELLED) {
            state = JobState.RUNNING;
        }
    }

    private void finish(boolean done) {
        if (state == JobState.RUNNING) {
            state = done ? JobState.FINISHED : JobState.FAILED;
        }
    }

    /**
     * JSONObject.put drops a null value, which text() relies on when reading the file back.
     */
    private static JSONObject toJson(Playlist playlist) throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : playlist.getTracks()) {
            tracks.put(new JSONObject().put("uri", item.getUri()).put("title", item.getTitle())
                    .put("description", item.getDescription())
                    .put("type", item.getTrackType().name()).put("artist", item.getArtist())
                    .put("album", item.getAlbum()).put("year", item.getYear()));
        }
        return new JSONObject().put("id", playlist.getId()).put("title", playlist.getTitle())
                .put("description", playlist.getDescription())
                .put("artwork", playlist.getArtwork()).put("language", playlist.getLanguage())
                .put("genre", playlist.getGenre()).put("owner", playlist.getOwner())
                .put("category", playlist.getCategory()).put("author", playlist.getAuthor())
                .put("createdAt", playlist.getCreatedAt())
                .put("expandMode", playlist.expandMode.name())
                .put("playlistMode", playlist.getPlaylistMode().name())
                .put("repeatMode", playlist.getRepeatMode().name())
                .put("currentIndex", playlist.getCurrentIndex()).put("tracks", tracks);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist(json.getString("id"), text(json, "title"));
        playlist.description = text(json, "description");
        playlist.artwork = text(json, "artwork");
        playlist.language = text(json, "language");
        playlist.genre = text(json, "genre");
        playlist.owner = text(json, "owner");
        playlist.category = text(json, "category");
        playlist.author = text(json, "author");
        // A missing createdAt reads as 0, and a missing currentIndex below reads as -1.
        playlist.createdAt = json.optLong("createdAt");
        // An unknown name makes valueOf throw IllegalArgumentException. load does not wrap it, but
        // the state still ends FAILED through finish.
        playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
        playlist.setPlaylistMode(PlaylistMode.valueOf(json.getString("playlistMode")));
        playlist.setRepeatMode(RepeatMode.valueOf(json.getString("repeatMode")));
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(track.getString("uri"), text(track, "title"),
                    text(track, "description"), TrackType.valueOf(track.getString("type")));
            item.artist = text(track, "artist");
            item.album = text(track, "album");
            item.year = text(track, "year");
            playlist.tracks.add(item);
        }
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    // JSONObject leaves out a null value, and optString would turn it into "".
    private static String text(JSONObject json, String name) {
        return json.isNull(name) ? null : json.optString(name);
    }
}
