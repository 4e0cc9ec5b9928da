/*
 * Opens Audio72906 through ScreenHost in every test and checks its track-info fallbacks, a
 * cancelled lookup, the no-playlist refusal, an invalid row, refresh and the live stream's cache
 * state. Saved playlists and the manager status are seeded in the app's files and preferences
 * before open(). The lookup test holds background work in a list so that the cancel is handled
 * first. close() skips a host that was never built.
 */
package com.teldelor.rapmoslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Audio72906's jobs that ScreenJobsTest does not run, and its error paths, through
 * the screen as ScreenHost opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio72906Test {

    /**
     * Set only by open(); stays null if a test fails before opening, which close() checks.
     */
    private ScreenHost host;

    @After
    public void close() {
        if (host != null) {
            host.close();
        }
    }

    /**
     * Returns the screen so each test keeps its own typed reference. Seeds must be written before
     * this call.
     */
    private Audio72906 open() throws IOException {
        host = new ScreenHost(Audio72906.class);
        return (Audio72906) host.activity;
    }

    @Test
    public void aBundledTrackThatCannotBeOpenedShowsItsTitleAndDescriptionOnly() throws IOException {
        // A saved playlist naming a bundled track the app does not hold.
        Playlist saved = new PlaylistBuilder("Audio72906/playlist_499152_503402_72906", "Saved")
                .addTracks(new String[] {"lost.ogg"}, new String[] {"Lost tone"},
                        new String[] {"Not bundled."}, new String[] {"asset"}).build();
        // Written under the screen's playlist file name before open(), so row 0 is the missing
        // asset.
        new PlaylistStore(saved).write(RuntimeEnvironment.getApplication(), "Audio72906_playlist.json");
        Audio72906 activity = open();
        // Row 0's info can read no file, so the dialog shows only title and description, and no
        // pending item or loader is left behind.
        host.contextItem(0, R.string.audio_context_menu_track_info);
        assertEquals("Lost tone", host.dialogText(R.id.title_text));
        assertNull(host.dialogText(R.id.artist_text));
        assertEquals("Not bundled.", host.dialogText(R.id.description_text));
        assertNull(activity.itemForTrackInfo);
        assertNull(activity.trackInfoLoader);
    }

    @Test
    public void cancellingTheProgressDialogDropsTheLookup() throws IOException {
        Audio72906 activity = open();
        // The lookup waits on its worker until the user has cancelled.
        List<Runnable> worker = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(worker::add);
        // Selection 6 on row 3 starts a lookup that stays queued behind its progress dialog.
        host.select(6, 3);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        // The cancel is handled first; only then does the held lookup run.
        host.run();
        worker.forEach(Runnable::run);
        host.run();
        assertFalse(progress.isShowing());
        // assertSame shows that no dialog opened after the progress dialog, and the pending fields
        // are already cleared.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertNull(activity.itemForTrackInfo);
        assertNull(activity.trackInfoLoader);
    }

    @Test
    public void withoutAPlaylistTheControlsSaySo() throws IOException {
        // The manager is still expanding when the screen opens: no playlist yet.
        RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.teldelor.rapmoslim.Audio72906.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
        // Opened with EXPANDING status, the screen has no playlist.
        Audio72906 activity = open();
        assertNull(activity.playlist);
        host.click(R.id.next);
        assertEquals(activity.getString(R.string.error_no_playlist), host.toast());
        // The refused click also leaves playback stopped.
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void anInvalidRowIsRefused() throws IOException {
        Audio72906 activity = open();
        // Row 99 lies past the playlist's end.
        host.select(2, 99);
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), host.toast());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws IOException {
        Audio72906 activity = open();
        Playlist before = activity.playlist;
        // Refresh builds a new Playlist object whose contents match the old one, and the manager
        // ends in SAVED with no host.run() between.
        host.option(R.id.refresh);
        assertNotSame(before, activity.playlist);
        assertTrue(activity.playlist.matches(before));
        assertEquals(PlaylistStatus.SAVED, Audio72906_PlaylistManager.readStatus(activity));
    }

    @Test
    public void aLiveStreamIsNeverDownloaded() throws IOException {
        open();
        // Group 11 on row 3, the live stream, leaves its URI with cache state NONE.
        host.contextGroup(11, 3);
        assertEquals(CacheState.NONE, host.cache.getStatus(ScreenHost.HOST + "/stream"));
    }
}
