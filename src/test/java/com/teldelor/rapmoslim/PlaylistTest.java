/*
 * Checks Playlist's own rules without any screen: how next and previous move the current index
 * under each RepeatMode, that shuffle keeps the current track and the whole track set, which track
 * arrays make a list expandable, and that PlaylistStore writes a playlist to a file and reads back
 * every field. Each test builds its lists from Audio72904's resource arrays through playlist(), so
 * the expected indices 0 to 3 rest on that screen having four tracks.
 */
package com.teldelor.rapmoslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/**
 * The rules the screens and the playback service rest on: moving through a playlist, shuffling,
 * telling an expandable playlist, and keeping a playlist in its file.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    // Audio72904's four tracks, built as its screen builds them.
    private Playlist playlist(RepeatMode repeatMode) {
        return new PlaylistBuilder(app).setName("Audio72904/playlist")
                .setResources(app, R.array.Audio72904_track_files, R.array.Audio72904_track_titles,
                        R.array.Audio72904_track_descriptions, R.array.Audio72904_track_types)
                .setRepeatMode(repeatMode).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist off = playlist(RepeatMode.OFF);
        off.next(AdvanceReason.MANUAL);
        assertEquals(0, off.getCurrentIndex());
        off.previous();
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(3);
        // At the last index under OFF, a track-ended next reports false and keeps index 3, which
        // is what lets a caller's play loop stop there.
        assertFalse(off.next(AdvanceReason.TRACK_ENDED));
        assertEquals(3, off.getCurrentIndex());

        Playlist one = playlist(RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK holds the index only for a track that ended; a manual next still moves index 1
        // to 2.
        assertTrue(one.next(AdvanceReason.TRACK_ENDED));
        assertEquals(1, one.getCurrentIndex());
        one.next(AdvanceReason.MANUAL);
        assertEquals(2, one.getCurrentIndex());

        Playlist all = playlist(RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(3);
        // ALL_TRACKS wraps both ways: next from 3 goes to 0 and returns true, and previous from 0
        // goes back to 3.
        assertTrue(all.next(AdvanceReason.TRACK_ENDED));
        assertEquals(0, all.getCurrentIndex());
        all.previous();
        assertEquals(3, all.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndEveryTrack() {
        Playlist playlist = playlist(RepeatMode.OFF);
        // A second, unshuffled list of the same tracks, built only for matches() to compare
        // against.
        Playlist original = playlist(RepeatMode.OFF);
        playlist.setCurrentIndex(2);
        AudioItem current = playlist.getCurrentItem();
        playlist.shuffle();
        assertTrue(AudioItem.isSame(current, playlist.getCurrentItem()));
        assertTrue(playlist.matches(original));
        playlist.setCurrentIndex(0);
        Set<String> played = new HashSet<String>();
        // Starting at 0 under OFF, the loop ends when next returns false at the last index, so
        // four distinct URIs prove the shuffled order still holds each of the four tracks.
        do {
            played.add(playlist.getCurrentItem().getUri());
        } while (playlist.next(AdvanceReason.TRACK_ENDED));
        assertEquals(4, played.size());
    }

    @Test
    public void onlyARemotePlaylistMakesAPlaylistExpandable() {
        assertTrue(Playlist.isExpandable(app, R.array.Audio72901_track_types,
                R.array.Audio72901_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio72904_track_types,
                R.array.Audio72904_track_files));
    }

    @Test
    public void storeKeepsThePlaylist() throws Exception {
        // The tracks are Audio72904's while the name begins with Audio72901; getFolder is expected
        // to follow the name and give "Audio72901".
        Playlist playlist = new PlaylistBuilder("Audio72901/playlist", "Title")
                .setDescription("About").setGenre("Tones").createdAt(42L)
                .setPlaylistMode(PlaylistMode.SHUFFLE).setRepeatMode(RepeatMode.ALL_TRACKS)
                .tracks(playlist(RepeatMode.OFF).getTracks()).build();
        playlist.setCurrentIndex(3);
        // The artist is set on the item after building, so the file must carry per-track edits and
        // not only what the arrays give.
        playlist.getItem(1).artist = "Artist";
        new PlaylistStore(playlist).write(app, "round.json");

        PlaylistStore store = new PlaylistStore();
        // A fresh store reads the same file back and toPlaylist rebuilds a Playlist from it, so
        // every assertion below checks a field that went through the file; artwork was never set,
        // so null is expected.
        store.load(app, "round.json");
        Playlist loaded = store.toPlaylist(app);
        assertTrue(loaded.hasSameOrder(playlist) && loaded.hasSameSource(playlist));
        assertEquals("Title", loaded.getTitle());
        assertEquals("About", loaded.getDescription());
        assertEquals("Tones", loaded.getGenre());
        assertNull(loaded.getArtwork());
        assertEquals(42L, loaded.getCreatedAt());
        assertEquals(PlaylistMode.SHUFFLE, loaded.getPlaylistMode());
        assertEquals(RepeatMode.ALL_TRACKS, loaded.getRepeatMode());
        assertEquals(3, loaded.getCurrentIndex());
        assertEquals("Artist", loaded.getItem(1).getArtist());
        // Index 3 of Audio72904's tracks is a live stream, so this also checks that the track type
        // survives the file.
        assertTrue(loaded.getCurrentItem().getTrackType().isLiveStream());
        assertEquals("Audio72901", loaded.getFolder());
    }
}
