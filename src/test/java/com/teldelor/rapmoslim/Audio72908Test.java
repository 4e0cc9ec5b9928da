/*
 * Opens Audio72908 through ScreenHost in every test and checks that its four rows come from
 * arrays. Refresh and a stop and restart keep the same Playlist object, and no manager broadcast
 * is sent. The screen keeps its own cache binding and file. It refuses to act without a playlist
 * or for an invalid row. Track info is checked for an asset added after open() and for the live
 * stream with its server down.
 */
package com.teldelor.rapmoslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.BaseAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/**
 * What only Audio72908 has beside the jobs of ScreenJobsTest: a playlist built from its arrays (no
 * remote playlist, so no refresh and no manager), its own cache connection and file, and the error
 * paths. Rows: 0 and 1 bundled tones, 2 a remote file, 3 the live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio72908Test {

    private ScreenHost host;
    private Audio72908 screen;

    private void open() throws IOException {
        host = new ScreenHost(Audio72908.class);
        screen = (Audio72908) host.activity;
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void theArraysAreThePlaylistWithoutRefreshOrManager() throws IOException {
        open();
        // Four rows: two tones, the remote file and the live stream.
        Playlist first = screen.playlist;
        assertEquals(4, first.size());
        // Refresh, then a full stop and restart with pending work drained, must still leave the
        // very same Playlist instance.
        host.option(R.id.refresh);
        host.controller.pause().stop();
        host.run();
        host.controller.restart().resume();
        host.run();
        assertSame(first, screen.playlist);
        assertFalse(host.managerBroadcast(""));
        // The screen stays bound to the host's cache, which uses its own file.
        assertSame(host.cache, screen.cacheService);
        assertTrue(screen.cacheServiceBound);
        assertEquals("Audio72908_cache.dat", host.cache.cacheFileName);
    }

    @Test
    public void whileTheManagerIsBusyThereIsNoPlaylist() throws IOException {
        RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.teldelor.rapmoslim.Audio72908.PlaylistManager", 0).edit()
                .putString("STATUS", "LOADING").commit();
        // With LOADING status seeded, the screen opens without a playlist and nothing plays.
        open();
        assertNull(screen.playlist);
        assertFalse(host.audio.isPlaying());
        String noPlaylist = screen.getString(R.string.error_no_playlist);
        host.click(R.id.next);
        assertEquals(noPlaylist, host.toast());
        ShadowToast.reset();
        // Group 2 on row 0 returns no items and toasts the same refusal.
        assertTrue(host.contextGroup(2, 0).isEmpty());
        assertEquals(noPlaylist, host.toast());
    }

    @Test
    public void anInvalidItemIsRefused() throws IOException {
        open();
        // Row 99 lies past the four rows: group 1 returns nothing, and group 4 starts no activity.
        assertTrue(host.contextGroup(1, 99).isEmpty());
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), host.toast());
        ShadowToast.reset();
        host.contextGroup(4, 99);
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), host.toast());
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void aBundledTrackThatCannotBeOpenedShowsItsTitleAndDescriptionOnly() throws IOException {
        open();
        // Appending to the live playlist and then notifying the adapter makes the new asset row 4
        // without reopening the screen.
        screen.playlist.tracks.add(new AudioItem("gone.ogg", "Gone", "Not bundled", TrackType.ASSET));
        ((BaseAdapter) host.list().getAdapter()).notifyDataSetChanged();
        host.contextItem(4, R.string.audio_context_menu_track_info);
        assertEquals("Gone", host.dialogText(R.id.title_text));
        assertEquals("Not bundled", host.dialogText(R.id.description_text));
        assertNull(host.dialogText(R.id.artist_text));
        // No lookup task or pending item remains once the fallback dialog is shown.
        assertNull(screen.infoTask);
        assertNull(screen.trackInfoItem);
    }

    @Test
    public void anUnreachableStreamServerGivesTheTitleWithoutStatus() throws IOException {
        open();
        // With the host down, row 3's info gives title and description only, with no stream
        // status.
        host.hostDown();
        host.contextItem(3, R.string.audio_context_menu_track_info);
        assertEquals("Live radio", host.dialogText(R.id.title_text));
        assertNull(host.dialogText(R.id.shoutcast_text));
        assertEquals("The stream server's live stream.", host.dialogText(R.id.description_text));
    }
}
