/*
 * Holds one screen's tracks, current position and play settings, and answers the navigation and
 * comparison questions that screens and the service ask. previous and next only move currentIndex,
 * with repeatMode deciding wrap and repeat, and callers read the result through getCurrentItem.
 * Comparisons use the id and the track URIs: hasSameSource checks the id alone, matches checks the
 * id and the sorted URIs, hasSameOrder checks the URIs in order, and isIdentical checks the
 * instance. getTracks hands out the live list, so changes made through it alter this playlist.
 */
package com.teldelor.rapmoslim;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's tracks with the current index and the play settings. Built by PlaylistBuilder or
 * PlaylistStore; not Parcelable, it travels through the managers' static setters. The id has the
 * form "&lt;folder&gt;/&lt;name&gt;", e.g. "Audio72901/playlist_499152_503402_72901", and the folder
 * is where its asset tracks lie. Shuffling reorders the tracks themselves, so next and previous
 * always walk the list as shown.
 */
public class Playlist {

    /**
     * One generator serves every shuffle of every playlist.
     */
    private static final Random RANDOM = new Random();

    final String id;
    final String title;
    String description;
    String artwork;
    String language;
    String genre;
    String owner;
    String category;
    String author;
    long createdAt;
    ExpandMode expandMode = ExpandMode.AUTOMATIC;
    final List<AudioItem> tracks = new ArrayList<AudioItem>();
    /**
     * -1 means no current track.
     */
    private int currentIndex = -1;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private PlayerState playerState = PlayerState.Stopped;

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * True when one entry of the parallel arrays is a remote playlist: such a playlist is loaded
     * from its saved JSON or expanded by its manager, others are built from the arrays at once.
     */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Only pairs present in both arrays are checked: with three types and two files, the third
        // type is ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.parse(types[i]) == TrackType.REMOTE_PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before each hand-over to the playback service; there is nothing to prepare.
     */
    static void reset() {
    }

    int size() {
        return tracks.size();
    }

    /**
     * Null for an invalid index.
     */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    String getItemUri(int index) {
        // Needs a valid index, since getItem gives null for any other.
        return getItem(index).getUri();
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // Any value is kept without a range check; getCurrentItem returns null for one outside the
        // list.
        currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isCurrent(int index) {
        return index == currentIndex;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    /**
     * The index of this very item, -1 if absent; indexOfUri finds an equal track.
     */
    int indexOf(AudioItem item) {
        return tracks.indexOf(item);
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            // The first match wins, so for a repeated URI the earlier index is returned.
            if (tracks.get(i).getUri().equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves back one track; from the first one only ALL_TRACKS wraps to the last, other modes
     * stay. With no current track the first one becomes current.
     */
    void previous() {
        if (tracks.isEmpty()) {
            currentIndex = -1;
        } else if (currentIndex > 0) {
            currentIndex--;
        } else if (currentIndex == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            // For example, with 4 tracks and ALL_TRACKS, previous from index 0 goes to 3.
            currentIndex = tracks.size() - 1;
        } else {
            // Reached for index 0 without ALL_TRACKS and for -1 or any other negative index, all
            // of which end at the first track.
            currentIndex = 0;
        }
    }

    /**
     * Moves on one track and returns whether there is one to play. ONE_TRACK keeps the track
     * when it ended by itself (a MANUAL skip moves on); ALL_TRACKS wraps from the last track to
     * the first; otherwise the last track stays current and false is returned.
     */
    boolean next(AdvanceReason reason) {
        if (tracks.isEmpty()) {
            currentIndex = -1;
            return false;
        }
        // With no valid current track the first track becomes current, whatever the repeat mode or
        // reason.
        if (!isValidIndex(currentIndex)) {
            currentIndex = 0;
        } else if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK) {
            // The index stays put, so the same track plays again.
            return true;
        } else if (currentIndex + 1 < tracks.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            // With 5 tracks at index 4, ALL_TRACKS goes to 0; any other mode falls through to
            // false with the index still at 4.
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Puts the tracks in a random order; the current track stays current at its new index.
     */
    void shuffle() {
        AudioItem current = getCurrentItem();
        // Taken before shuffling, since afterwards the index would point at whichever track landed
        // there.
        Collections.shuffle(tracks, RANDOM);
        if (current != null) {
            // With no current track the index is left as it was.
            currentIndex = tracks.indexOf(current);
        }
    }

    PlaylistMode getPlaylistMode() {
        return playlistMode;
    }

    void setPlaylistMode(PlaylistMode playlistMode) {
        this.playlistMode = playlistMode;
    }

    RepeatMode getRepeatMode() {
        return repeatMode;
    }

    void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    /**
     * Never null: the screens store its name().
     */
    PlayerState getPlayerState() {
        return playerState;
    }

    void setPlayerState(PlayerState playerState) {
        // A null state is stored as Stopped, which keeps getPlayerState from returning null.
        this.playerState = playerState != null ? playerState : PlayerState.Stopped;
    }

    /**
     * The part of the id before its last '/', or null when the id has none.
     */
    String getFolder() {
        // For "Audio72901/playlist_499152_503402_72901" the last slash is at index 10, giving
        // "Audio72901"; "a/b/c" gives "a/b", and a null id gives null.
        int slash = id != null ? id.lastIndexOf('/') : -1;
        return slash >= 0 ? id.substring(0, slash) : null;
    }

    String getId() {
        return id;
    }

    String getTitle() {
        return title;
    }

    String getDescription() {
        return description;
    }

    String getArtwork() {
        return artwork;
    }

    String getLanguage() {
        return language;
    }

    String getGenre() {
        return genre;
    }

    String getOwner() {
        return owner;
    }

    String getCategory() {
        return category;
    }

    String getAuthor() {
        return author;
    }

    long getCreatedAt() {
        return createdAt;
    }

    List<AudioItem> getTracks() {
        return tracks;
    }

    /**
     * The same playlist: same id and same tracks, in any order (a shuffled copy still matches).
     */
    boolean matches(Playlist other) {
        if (other == null || !hasSameSource(other)) {
            return false;
        }
        // uris() builds new lists, so the sorting below leaves the tracks' order untouched.
        List<String> uris = uris();
        List<String> otherUris = other.uris();
        Collections.sort(uris);
        Collections.sort(otherUris);
        // Equality counts repeats: [a, a, b] and [a, b, b] differ even though they hold the same
        // URIs.
        return uris.equals(otherUris);
    }

    /**
     * This very instance: a copy with equal tracks may still carry another current index.
     */
    boolean isIdentical(Playlist other) {
        return this == other;
    }

    /**
     * This same playlist held as another instance, which a screen takes over when it binds; a
     * screen never takes over another screen's playlist.
     */
    boolean differsFrom(Playlist other) {
        // True only for another instance with the same id; the very same instance or another id
        // gives false.
        return hasSameSource(other) && !isIdentical(other);
    }

    boolean hasSameOrder(Playlist other) {
        // Unlike matches, the id is ignored and order counts: [a, b] and [b, a] differ, while two
        // ids with equal lists agree.
        return other != null && uris().equals(other.uris());
    }

    /**
     * Same id, whatever the tracks.
     */
    boolean hasSameSource(Playlist other) {
        // Two null ids count as the same source.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    private List<String> uris() {
        List<String> uris = new ArrayList<String>();
        for (AudioItem item : tracks) {
            uris.add(item.getUri());
        }
        return uris;
    }
}
