/*
 * Robolectric tests for Audio72904, each opening the screen through a fresh ScreenHost and closing
 * it afterwards. They cover a playlist that survives a stop and restart as the same object, the
 * screen's own cache binding, and the cancel, invalid-item, busy-manager and failed-lookup paths.
 */
package com.teldelor.rapmoslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.BaseAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/**
 * What only Audio72904 has beside the jobs of ScreenJobsTest: a playlist built from its arrays at
 * once (no remote playlist, so its manager is never asked), its own cache connection, the
 * context-menu groups that ScreenJobsTest leaves out, and its error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio72904Test {

    /**
     * Address of the entry at position 2, the one the download test acts on.
     */
    private static final String REMOTE = "http://localhost:8765/audio/remote1.ogg";

    private ScreenHost host;
    private Audio72904 screen;

    /**
     * Called inside each test, so whileTheManagerIsBusyThereIsNoPlaylist can write the manager's
     * status before the screen is built.
     */
    private void open() throws IOException {
        host = new ScreenHost(Audio72904.class);
        screen = (Audio72904) host.activity;
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Back on screen, the playlist is the one built at first: nothing was loaded or saved. The
     * cache is bound again through the screen's own connection and cache file.
     */
    @Test
    public void theArraysAreThePlaylistWithoutTheManager() throws IOException {
        open();
        Playlist first = screen.playlist;
        assertEquals(4, first.size());
        // Getting the same object back after stop and restart shows the playlist was neither
        // rebuilt nor loaded.
        host.controller.pause().stop();
        host.run();
        host.controller.restart().resume();
        host.run();
        assertSame(first, screen.playlist);
        assertFalse(host.managerBroadcast(""));
        // The service, its connected flag and the file name show the cache was bound through this
        // screen's own connection.
        assertSame(host.cache, screen.cacheService);
        assertTrue(screen.cacheServiceConnected);
        assertEquals("Audio72904_cache.dat", host.cache.cacheFileName);
    }

    // Groups 11, 12 and 14 to 19 on the playing row are in ScreenJobsTest.
    @Test
    public void aDownloadIsCancelledAndTheResumePositionOfAnotherTrackReset() throws IOException {
        open();
        host.contextGroup(12, 2);
        // Marking the entry DOWNLOADING makes group 13 on it start the FileDownloader CANCEL
        // service carrying its address.
        host.cache.setItemStatus(REMOTE, CacheState.DOWNLOADING);
        host.select(13, 2);
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals("com.teldelor.rapmoslim.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(REMOTE, cancel.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        host.run();
        // Group 18 must reset the 1200 set here to 0.
        host.cache.setItemSize(REMOTE, 1200);
        host.contextGroup(18, 2);
        assertEquals(0, host.cache.getItem(REMOTE).size);
    }

    @Test
    public void whileTheManagerIsBusyThereIsNoPlaylist() throws IOException {
        // A stored LOADING status leaves the screen with no playlist and nothing playing.
        RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.teldelor.rapmoslim.Audio72904.PlaylistManager", 0).edit()
                .putString("STATUS", "LOADING").commit();
        open();
        assertNull(screen.playlist);
        assertFalse(host.audio.isPlaying());
        String noPlaylist = screen.getString(R.string.error_no_playlist);
        // prev and group 2 must each toast error_no_playlist, and the toast is reset between them
        // so that each check sees its own.
        host.click(R.id.prev);
        assertEquals(noPlaylist, host.toast());
        ShadowToast.reset();
        assertTrue(host.contextGroup(2, 0).isEmpty());
        assertEquals(noPlaylist, host.toast());
    }

    @Test
    public void anInvalidItemIsRefused() throws IOException {
        open();
        // Entry 99 is past the end: group 1 returns nothing, group 4 toasts the same error, and no
        // activity is started.
        assertTrue(host.contextGroup(1, 99).isEmpty());
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), host.toast());
        ShadowToast.reset();
        host.contextGroup(4, 99);
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), host.toast());
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void cancellingTheProgressDialogDropsTheLookup() throws IOException {
        open();
        // Group 6 on entry 2 opens the progress dialog, and cancelling it must clear the loader,
        // the pending item and the info flag.
        host.select(6, 2);
        Dialog progress = ShadowDialog.getLatestDialog();
        shadowOf(progress).getOnCancelListener().onCancel(progress);
        host.run();
        assertNull(screen.trackInfoLoader);
        assertNull(screen.pendingTrackItem);
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void aTrackWhoseInfoCannotBeReadShowsItsTitleAndDescriptionOnly() throws IOException {
        open();
        // An asset entry with no bundled file becomes row 4. Its info shows only the title and
        // description, and the loader is already cleared.
        screen.playlist.tracks.add(new AudioItem("gone.ogg", "Gone", "Not bundled", TrackType.ASSET));
        ((BaseAdapter) host.list().getAdapter()).notifyDataSetChanged();
        host.contextItem(4, R.string.audio_context_menu_track_info);
        assertEquals("Gone", host.dialogText(R.id.title_text));
        assertEquals("Not bundled", host.dialogText(R.id.description_text));
        assertNull(host.dialogText(R.id.artist_text));
        assertNull(screen.trackInfoLoader);
    }

    @Test
    public void aProgressDialogWithoutATrackSaysTheInfoIsUnavailable() throws IOException {
        open();
        // Dialog 3 shown with no pending track must end in the unable_to_get_track_info toast
        // after host.run().
        screen.showDialog(3);
        host.run();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), host.toast());
    }
}
