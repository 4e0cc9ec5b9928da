/*
 * Robolectric tests that open Audio72901 through a fresh ScreenHost per test, close it after each,
 * and drive the screen by options, clicks, context-menu groups and lifecycle steps. Each test
 * checks what the screen then holds. That covers the playlist object and its status in
 * Audio72901_PlaylistManager, the manager's broadcasts, the bound cache service, started services
 * and activities, toasts, and the track-info lookup fields.
 */
package com.teldelor.rapmoslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.widget.BaseAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/**
 * What only Audio72901 has beside the jobs of ScreenJobsTest: its expandable playlist kept by its
 * manager, its cache connection, the context-menu groups that ScreenJobsTest leaves out, and its
 * error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio72901Test {

    /**
     * Address of the entry at position 2, the one the download test acts on.
     */
    private static final String REMOTE = "http://localhost:8765/audio/remote1.ogg";

    private ScreenHost host;
    private Audio72901 screen;

    /**
     * Each test calls this itself, which lets whileTheManagerIsBusyThereIsNoPlaylistYet write the
     * manager's status before the screen is built.
     */
    private void open() throws IOException {
        host = new ScreenHost(Audio72901.class);
        screen = (Audio72901) host.activity;
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void refreshExpandsTheRemotePlaylistAgain() throws IOException {
        open();
        Playlist first = screen.playlist;
        // Broadcasts from opening are cleared so that the check below sees only those caused by
        // the refresh.
        shadowOf(host.app).clearBroadcastIntents();
        host.option(R.id.refresh);
        assertTrue(host.managerBroadcast("PLAYLIST_EXPANDED"));
        // A new Playlist object shows the list was rebuilt rather than kept. After expansion the
        // adapter holds 5 rows and the manager's status ends as SAVED.
        assertNotSame(first, screen.playlist);
        assertEquals(5, host.list().getAdapter().getCount());
        assertEquals(PlaylistStatus.SAVED, Audio72901_PlaylistManager.getStatus(screen));
    }

    /** Back on screen, the saved playlist is loaded, not expanded again; the cache is its own. */
    @Test
    public void theSavedPlaylistIsLoadedWhenTheScreenComesBack() throws IOException {
        open();
        assertSame(host.cache, screen.audioCacheService);
        assertEquals("Audio72901_cache.dat", host.cache.cacheFileName);
        Playlist first = screen.playlist;
        // The SAVED status after pause and stop shows that leaving the screen stored its playlist.
        host.controller.pause().stop();
        host.run();
        assertEquals(PlaylistStatus.SAVED, Audio72901_PlaylistManager.getStatus(screen));
        shadowOf(host.app).clearBroadcastIntents();
        // Broadcasts are cleared again so that only those from coming back are checked: LOADED but
        // not EXPANDED, a new object, and entry 4 equal to ScreenHost.LISTED.
        host.controller.restart().resume();
        host.run();
        assertTrue(host.managerBroadcast("PLAYLIST_LOADED"));
        assertFalse(host.managerBroadcast("PLAYLIST_EXPANDED"));
        assertNotSame(first, screen.playlist);
        assertEquals(ScreenHost.LISTED, screen.playlist.getItemUri(4));
    }

    // Groups 11, 12 and 14 to 19 on the playing row are in ScreenJobsTest.
    @Test
    public void aDownloadIsCancelledAndTheResumePositionOfAnotherTrackReset() throws IOException {
        open();
        // After group 12 on entry 2, the entry is marked DOWNLOADING so that group 13 on it must
        // start the FileDownloader CANCEL service carrying its address.
        host.contextGroup(12, 2);
        host.cache.setItemStatus(REMOTE, CacheState.DOWNLOADING);
        host.select(13, 2);
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals("com.teldelor.rapmoslim.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(REMOTE, cancel.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // A size of 1200 gives group 18 a value to reset, and it must bring the cached size to 0.
        host.cache.setItemSize(REMOTE, 1200);
        host.contextGroup(18, 2);
        assertEquals(0, host.cache.getItem(REMOTE).size);
    }

    @Test
    public void previousAndNextOnlyMoveTheSelectionWhileAnotherPlaylistPlays() throws IOException {
        open();
        // A different playlist is set on the audio service, so next and prev may only move this
        // screen's selection.
        host.audio.setPlaylist(new Playlist("Other/list", "Other"));
        host.click(R.id.next);
        host.click(R.id.next);
        host.click(R.id.prev);
        // The selection ends at 1 while the now-playing text stays "Low tone", so playback did not
        // follow the moves.
        assertEquals(1, screen.playlist.getCurrentIndex());
        assertEquals("Low tone", host.audio.getNowPlayingText());
    }

    @Test
    public void whileTheManagerIsBusyThereIsNoPlaylistYet() throws IOException {
        // A stored EXPANDING status makes the screen start with no playlist and nothing playing.
        RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.teldelor.rapmoslim.Audio72901.PlaylistManager", 0).edit()
                .putString("STATUS", "EXPANDING").commit();
        open();
        assertNull(screen.playlist);
        assertFalse(host.audio.isPlaying());
        String noPlaylist = screen.getString(R.string.error_no_playlist);
        // next, group 1 (which returns nothing) and group 4 must each show error_no_playlist. The
        // toast is reset between checks so that each assert sees its own.
        host.click(R.id.next);
        assertEquals(noPlaylist, host.toast());
        ShadowToast.reset();
        assertTrue(host.contextGroup(1, 0).isEmpty());
        assertEquals(noPlaylist, host.toast());
        ShadowToast.reset();
        host.contextGroup(4, 0);
        assertEquals(noPlaylist, host.toast());
        // Group 4 must not start an activity either.
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void soundChecksRefuseAnInvalidItemNoStorageAndARingtoneWithoutPhone()
            throws IOException {
        open();
        // Entry 99 is out of range, so group 3 returns nothing and toasts
        // error_could_not_get_selected_item.
        assertTrue(host.contextGroup(3, 99).isEmpty());
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), host.toast());
        // With storage unmounted, the notification-sound item is refused with the storage message
        // naming the sound type.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertTrue(host.contextItem(0, R.string.audio_context_menu_notification_sound).isEmpty());
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage,
                screen.getString(R.string.notification_sound)), host.toast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage back but PHONE_TYPE_NONE, group 1 on entry 0 must be refused with the Wi-Fi
        // ringtone message.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertTrue(host.contextGroup(1, 0).isEmpty());
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), host.toast());
    }

    @Test
    public void cancellingTheProgressDialogDropsTheLookup() throws IOException {
        open();
        // Group 6 on entry 0 opens the progress dialog. Cancelling it through its own listener
        // must leave no loader, no pending item and no info shown.
        host.select(6, 0);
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
        // An asset entry with no bundled file is appended, and the adapter is told, giving it row
        // 5.
        screen.playlist.tracks.add(new AudioItem("gone.ogg", "Gone", "Not bundled", TrackType.ASSET));
        ((BaseAdapter) host.list().getAdapter()).notifyDataSetChanged();
        // Its info must show only the item's title and description, and dialogText gives null for
        // the artist field.
        host.contextItem(5, R.string.audio_context_menu_track_info);
        assertEquals("Gone", host.dialogText(R.id.title_text));
        assertEquals("Not bundled", host.dialogText(R.id.description_text));
        assertNull(host.dialogText(R.id.artist_text));
    }

    @Test
    public void aProgressDialogWithoutATrackSaysTheInfoIsUnavailable() throws IOException {
        open();
        // Dialog 3 shown directly, with no pending track, must end in the unable_to_get_track_info
        // toast after host.run().
        screen.showDialog(3);
        host.run();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), host.toast());
    }
}
