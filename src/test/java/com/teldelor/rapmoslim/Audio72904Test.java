package com.teldelor.rapmoslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.List;

/**
 * What only Audio72904 has beside the jobs of ScreenJobsTest: a playlist built from its arrays at
 * once (no remote playlist, so its manager is never asked), its own cache connection, the
 * context-menu groups that ScreenJobsTest leaves out, and its error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio72904Test {

    private static final String REMOTE = "http://localhost:8765/audio/remote1.ogg";

    private ScreenHost host;
    private Audio72904 screen;

    private void open() throws IOException {
        host = new ScreenHost(Audio72904.class);
        screen = (Audio72904) host.activity;
    }

    @After
    public void close() {
        host.close();
    }

    /** Selects the context-menu item of a group for a row, as Android hands it to the screen. */
    private void select(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    private List<Intent> handle(int group, int row) {
        select(group, row);
        return host.run();
    }

    private boolean managerBroadcast() {
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (intent.getAction().startsWith("com.teldelor.rapmoslim.Audio72904.PlaylistManager")) {
                return true;
            }
        }
        return false;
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
        host.controller.pause().stop();
        host.run();
        host.controller.restart().resume();
        host.run();
        assertSame(first, screen.playlist);
        assertFalse(managerBroadcast());
        assertSame(host.cache, screen.cacheService);
        assertTrue(screen.cacheServiceConnected);
        assertEquals("Audio72904_cache.dat", host.cache.cacheFileName);
    }

    // Groups 11, 12, 14 and 16 to 19 on the playing row are in ScreenJobsTest.
    @Test
    public void aDownloadIsCancelledAndTheResumePositionOfAnotherTrackReset() throws IOException {
        open();
        handle(12, 2);
        host.cache.setItemStatus(REMOTE, CacheState.DOWNLOADING);
        select(13, 2);
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals("com.teldelor.rapmoslim.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(REMOTE, cancel.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        host.run();
        host.cache.setItemSize(REMOTE, 1200);
        handle(18, 2);
        assertEquals(0, host.cache.getItem(REMOTE).size);
        handle(15, 1);
        assertEquals("High tone", host.audio.getNowPlayingText());
    }

    @Test
    public void whileTheManagerIsBusyThereIsNoPlaylist() throws IOException {
        RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.teldelor.rapmoslim.Audio72904.PlaylistManager", 0).edit()
                .putString("STATUS", "LOADING").commit();
        open();
        assertNull(screen.playlist);
        assertFalse(host.audio.isPlaying());
        String noPlaylist = screen.getString(R.string.error_no_playlist);
        host.click(R.id.prev);
        assertEquals(noPlaylist, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        assertTrue(handle(2, 0).isEmpty());
        assertEquals(noPlaylist, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anInvalidItemIsRefused() throws IOException {
        open();
        assertTrue(handle(1, 99).isEmpty());
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item),
                ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        handle(4, 99);
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void cancellingTheProgressDialogDropsTheLookup() throws IOException {
        open();
        select(6, 2);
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
        screen.playlist.tracks.add(new AudioItem("gone.ogg", "Gone", "Not bundled", TrackType.ASSET));
        ((BaseAdapter) host.list().getAdapter()).notifyDataSetChanged();
        host.contextItem(4, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Gone", ((TextView) dialog.findViewById(R.id.title_text)).getText());
        assertEquals("Not bundled",
                ((TextView) dialog.findViewById(R.id.description_text)).getText());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertNull(screen.trackInfoLoader);
    }

    @Test
    public void aProgressDialogWithoutATrackSaysTheInfoIsUnavailable() throws IOException {
        open();
        screen.showDialog(3);
        host.run();
        assertEquals(screen.getString(R.string.unable_to_get_track_info),
                ShadowToast.getTextOfLatestToast());
    }
}
