/*
 * Turns a playlist description into a Playlist in two phases: the setters fill a settings holder
 * and a track list, then build() copies them into a new Playlist. addTracks runs on a worker
 * thread. It appends plain entries directly, and for each remote playlist entry it downloads that
 * playlist and splices its entries in at the same position. Only the worker moves state from
 * PENDING to RUNNING, FAILED or FINISHED. cancel() only raises a separate flag, which every loop
 * and build() check. Once state has left RUNNING, later addTracks calls add nothing.
 */
package com.teldelor.rapmoslim;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds a Playlist. The screens build a skeleton (id, modes, owner) for their manager, or the
 * whole playlist from their resource arrays; a manager expands the skeleton on its worker thread
 * with addTracks, which fetches each remote playlist (.m3u or .pls) and puts its entries in its
 * place. cancel() may come from the main thread meanwhile.
 */
public class PlaylistBuilder {

    /**
     * Used as both the connect and the read timeout of each remote fetch, so a stalled server
     * fails the expansion after at most 15 seconds per wait.
     */
    private static final int TIMEOUT_MILLISECS = 15000;
    /**
     * Matches a .pls key line such as "Title3=My song": group 1 is the key, group 2 the entry
     * number 3, group 3 the text after the equals sign. Lines such as "[playlist]" or
     * "NumberOfEntries=3" do not match and are skipped.
     */
    private static final Pattern PLS_LINE =
            Pattern.compile("(File|Title|Length)(\\d+)=(.*)", Pattern.CASE_INSENSITIVE);

    private String id;
    private String title;
    /**
     * Holds only the modes and metadata until build() copies them; its own id and title stay null
     * and are not read.
     */
    private final Playlist settings = new Playlist(null, null);
    /**
     * Tracks in their final order. readRemotePlaylist appends here directly, so a remote
     * playlist's entries land where that playlist stood among the arrays.
     */
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    // Written by the worker only; cancel() sets its own flag, so that no write of the worker's
    // can undo it.
    private volatile JobState state = JobState.PENDING;
    /**
     * Set only by cancel() and never cleared, so one cancel makes build() return null for good.
     */
    private volatile boolean cancelled;

    /**
     * Leaves id null, so build() returns null until setName or withId is called.
     */
    PlaylistBuilder(Context context) {
    }

    PlaylistBuilder(String id, String title) {
        this.id = id;
        this.title = title;
    }

    PlaylistBuilder setName(String id) {
        this.id = id;
        return this;
    }

    PlaylistBuilder withId(String id) {
        return setName(id);
    }

    PlaylistBuilder withTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * One track per entry of the four parallel arrays, remote playlists included as they are.
     */
    PlaylistBuilder setResources(Context context, int filesResId, int titlesResId,
            int descriptionsResId, int typesResId) {
        // files sets the count; the other three arrays must have at least as many entries, since
        // all four are indexed by the same i.
        Resources resources = context.getResources();
        String[] files = resources.getStringArray(filesResId);
        String[] titles = resources.getStringArray(titlesResId);
        String[] descriptions = resources.getStringArray(descriptionsResId);
        String[] types = resources.getStringArray(typesResId);
        for (int i = 0; i < files.length; i++) {
            tracks.add(new AudioItem(files[i], titles[i], descriptions[i], TrackType.parse(types[i])));
        }
        return this;
    }

    PlaylistBuilder setExpandMode(ExpandMode expandMode) {
        settings.expandMode = expandMode;
        return this;
    }

    PlaylistBuilder setPlaylistMode(PlaylistMode playlistMode) {
        settings.setPlaylistMode(playlistMode);
        return this;
    }

    PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
        settings.setRepeatMode(repeatMode);
        return this;
    }

    PlaylistBuilder setOwner(String owner) {
        settings.owner = owner;
        return this;
    }

    PlaylistBuilder setDescription(String description) {
        settings.description = description;
        return this;
    }

    PlaylistBuilder setArtwork(String artwork) {
        settings.artwork = artwork;
        return this;
    }

    PlaylistBuilder setLanguage(String language) {
        settings.language = language;
        return this;
    }

    PlaylistBuilder setGenre(String genre) {
        settings.genre = genre;
        return this;
    }

    PlaylistBuilder setCategory(String category) {
        settings.category = category;
        return this;
    }

    PlaylistBuilder setAuthor(String author) {
        settings.author = author;
        return this;
    }

    PlaylistBuilder createdAt(long createdAt) {
        settings.createdAt = createdAt;
        return this;
    }

    PlaylistBuilder tracks(List<AudioItem> items) {
        // Appends to any tracks already added rather than replacing them.
        tracks.addAll(items);
        return this;
    }

    /**
     * The expansion: a remote playlist entry is fetched and replaced by its entries, any other
     * entry becomes one track. A fetch that fails makes build() return null, so that no partial
     * playlist is saved as fresh.
     */
    PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
            String[] types) {
        // Only the first call moves PENDING to RUNNING. After FAILED or FINISHED the state is left
        // alone, and the loop below adds nothing.
        if (state == JobState.PENDING) {
            state = JobState.RUNNING;
        }
        // Checked before each entry, so a cancel or an earlier failed fetch stops the remaining
        // entries from being handled.
        for (int i = 0; i < files.length && !cancelled && state == JobState.RUNNING; i++) {
            TrackType type = TrackType.parse(types[i]);
            if (type != TrackType.REMOTE_PLAYLIST) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                continue;
            }
            try {
                // A bad address (MalformedURLException), a reply other than 200 or a timeout all
                // arrive here as IOException.
                readRemotePlaylist(files[i], titles[i], descriptions[i]);
            } catch (IOException e) {
                e.printStackTrace();
                // FAILED ends the loop at its next check, and build() then returns null.
                state = JobState.FAILED;
            }
        }
        return this;
    }

    /**
     * Reads a .pls (FileN=, TitleN=, LengthN=) or else an .m3u (#EXTINF:&lt;seconds&gt;,&lt;title&gt;
     * before each address); a length of -1 marks a live stream. Relative addresses are resolved
     * against the playlist's own; entries without a title take the remote playlist's.
     */
    private void readRemotePlaylist(String address, String title, String description)
            throws IOException {
        URL base = new URL(address);
        boolean pls = base.getPath().toLowerCase(Locale.US).endsWith(".pls");
        HttpURLConnection connection = (HttpURLConnection) base.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLISECS);
        connection.setReadTimeout(TIMEOUT_MILLISECS);
        try {
            // Any final status other than 200, such as 404, aborts the fetch.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(address + ": HTTP " + connection.getResponseCode());
            }
            // Decoded as UTF-8 whatever charset the server names.
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            // Each entry: address, title, length.
            List<String[]> entries = new ArrayList<String[]>();
            // Holds an .m3u entry while it is built: #EXTINF fills length and title, the address
            // line completes the entry and stores it, and a fresh array starts the next one.
            String[] next = new String[3];
            String line;
            // A cancel stops reading mid-file; entries parsed so far are still added below, though
            // build() will return null anyway.
            while ((line = reader.readLine()) != null && !cancelled) {
                line = line.trim();
                Matcher plsLine = PLS_LINE.matcher(line);
                if (pls && plsLine.matches()) {
                    // Entries are numbered from 1. If File2= comes first, the list is padded to
                    // two empty entries and index 1 is filled, so keys may come in any order.
                    int n = Integer.parseInt(plsLine.group(2));
                    while (entries.size() < n) {
                        entries.add(new String[3]);
                    }
                    String key = plsLine.group(1).toLowerCase(Locale.US);
                    // The keys file, title and length map to slots 0, 1 and 2; a repeated key
                    // overwrites the earlier value.
                    int field = key.equals("file") ? 0 : key.equals("title") ? 1 : 2;
                    entries.get(n - 1)[field] = plsLine.group(3).trim();
                } else if (!pls && line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // For "#EXTINF:-1,Radio One" the length is "-1" (the text from index 8 up to
                    // the comma) and the title is "Radio One". Without a comma, the whole rest is
                    // the length and the title is null.
                    next[2] = line.substring(8, comma >= 0 ? comma : line.length()).trim();
                    next[1] = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (!pls && line.length() > 0 && !line.startsWith("#")) {
                    next[0] = line;
                    entries.add(next);
                    next = new String[3];
                }
            }
            for (String[] entry : entries) {
                // A .pls entry with a Title or Length but no File is dropped.
                if (entry[0] != null) {
                    tracks.add(new AudioItem(new URL(base, entry[0]).toString(),
                            entry[1] != null && entry[1].length() > 0 ? entry[1] : title,
                            description,
                            "-1".equals(entry[2]) ? TrackType.LIVE_STREAM : TrackType.REMOTE_FILE));
                }
            }
        } finally {
            // Runs on success, error and cancel alike.
            connection.disconnect();
        }
    }

    /**
     * Null when nothing can be built: no id, a failed expansion, or a cancel.
     */
    Playlist build() {
        // RUNNING becomes FINISHED on the first build. A builder that was never expanded stays
        // PENDING and still builds.
        if (state == JobState.RUNNING) {
            state = JobState.FINISHED;
        }
        // Checked after the state change, so a cancel wins even when the expansion finished.
        if (id == null || state == JobState.FAILED || cancelled) {
            return null;
        }
        Playlist playlist = new Playlist(id, title);
        playlist.description = settings.description;
        playlist.artwork = settings.artwork;
        playlist.language = settings.language;
        playlist.genre = settings.genre;
        playlist.owner = settings.owner;
        playlist.category = settings.category;
        playlist.author = settings.author;
        playlist.createdAt = settings.createdAt;
        playlist.expandMode = settings.expandMode;
        playlist.setPlaylistMode(settings.getPlaylistMode());
        playlist.setRepeatMode(settings.getRepeatMode());
        // The AudioItem objects are shared with the builder, so building twice gives two playlists
        // holding the same items.
        playlist.tracks.addAll(tracks);
        return playlist;
    }

    /**
     * May be called from any thread; the worker sees the flag at its next check.
     */
    void cancel() {
        cancelled = true;
    }

    boolean isCancelled() {
        return cancelled;
    }

    /**
     * Both report false after a cancel, whatever the worker's state.
     */
    boolean isPending() {
        return !cancelled && state == JobState.PENDING;
    }

    boolean isRunning() {
        return !cancelled && state == JobState.RUNNING;
    }
}
