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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * What only Audio72901 has beside the jobs of ScreenJobsTest: its expandable playlist kept by its
 * manager, its cache connection and sync task, the context-menu handlers of groups 11 to 19 that
 * Android reaches with a group and an item id, and its error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio72901Test {

    private static final String REMOTE = "http://localhost:8765/audio/remote1.ogg";

    private ScreenHost host;
    private Audio72901 screen;

    private void open() throws IOException {
        host = new ScreenHost(Audio72901.class);
        screen = (Audio72901) host.activity;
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

    private boolean broadcast(String name) {
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (intent.getAction().equals("com.teldelor.rapmoslim.Audio72901.PlaylistManager."
                    + "broadcast." + name)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void refreshExpandsTheRemotePlaylistAgain() throws IOException {
        open();
        Playlist first = screen.playlist;
        shadowOf(host.app).clearBroadcastIntents();
        host.option(R.id.refresh);
        assertTrue(broadcast("PLAYLIST_EXPANDED"));
        assertNotSame(first, screen.playlist);
        assertEquals(5, host.list().getAdapter().getCount());
        assertEquals(PlaylistStatus.SAVED, Audio72901_PlaylistManager.getStatus(screen));
    }

    /** Back on screen, the cache is bound again and its sync task marks the playing track. */
    @Test
    public void theSavedPlaylistIsLoadedAndTheCacheSyncedWhenTheScreenComesBack()
            throws IOException {
        open();
        assertSame(host.cache, screen.audioCacheService);
        assertEquals("Audio72901_cache.dat", host.cache.cacheFileName);
        host.tap(1);
        Playlist first = screen.playlist;
        host.controller.pause().stop();
        host.run();
        assertEquals(PlaylistStatus.SAVED, Audio72901_PlaylistManager.getStatus(screen));
        shadowOf(host.app).clearBroadcastIntents();
        host.controller.restart().resume();
        host.run();
        assertTrue(broadcast("PLAYLIST_LOADED"));
        assertFalse(broadcast("PLAYLIST_EXPANDED"));
        assertNotSame(first, screen.playlist);
        assertEquals(ScreenHost.LISTED, screen.playlist.getItemUri(4));
        assertEquals(CacheState.PLAYING, host.cache.getStatus("tone2.ogg"));
    }

    @Test
    public void cacheHandlersDownloadCancelResetAndDeleteATrack() throws IOException {
        open();
        handle(12, 2);
        assertTrue(host.cache.isCached(REMOTE));
        host.cache.setItemStatus(REMOTE, CacheState.DOWNLOADING);
        select(13, 2);
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals("com.teldelor.rapmoslim.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(REMOTE, cancel.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        File file = new File(host.cache.getPath(REMOTE));
        assertTrue(file.exists());
        handle(18, 2);
        assertEquals(0, host.cache.getItem(REMOTE).size);
        handle(19, 2);
        host.run();
        assertFalse(file.exists());
        assertFalse(host.cache.isCached(REMOTE));

        host.audio.seekTo(600);
        handle(18, 0);
        assertEquals(0, host.audio.getPosition());
    }

    @Test
    public void playPauseAndStopHandlersActOnTheCurrentTrackOnly() throws IOException {
        open();
        handle(16, 1);
        assertTrue(host.audio.isPlaying());
        handle(16, 0);
        assertTrue(host.audio.isPaused());
        handle(14, 1);
        assertEquals("High tone", host.audio.getNowPlayingText());
        assertTrue(host.audio.isPlaying());
        handle(17, 1);
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void previousAndNextOnlyMoveTheSelectionWhileAnotherPlaylistPlays() throws IOException {
        open();
        host.audio.setPlaylist(new Playlist("Other/list", "Other"));
        host.click(R.id.next);
        host.click(R.id.next);
        host.click(R.id.prev);
        assertEquals(1, screen.playlist.getCurrentIndex());
        assertEquals("Low tone", host.audio.getNowPlayingText());
    }

    @Test
    public void whileTheManagerIsBusyThereIsNoPlaylistYet() throws IOException {
        RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.teldelor.rapmoslim.Audio72901.PlaylistManager", 0).edit()
                .putString("STATUS", "EXPANDING").commit();
        open();
        assertNull(screen.playlist);
        assertFalse(host.audio.isPlaying());
        String noPlaylist = screen.getString(R.string.error_no_playlist);
        host.click(R.id.next);
        assertEquals(noPlaylist, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        assertTrue(handle(1, 0).isEmpty());
        assertEquals(noPlaylist, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        handle(4, 0);
        assertEquals(noPlaylist, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void soundChecksRefuseAnInvalidItemNoStorageAndARingtoneWithoutPhone()
            throws IOException {
        open();
        assertTrue(handle(3, 99).isEmpty());
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertTrue(host.contextItem(0, R.string.audio_context_menu_notification_sound).isEmpty());
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage,
                screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertTrue(handle(1, 0).isEmpty());
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressDialogDropsTheLookup() throws IOException {
        open();
        select(6, 0);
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
        host.contextItem(5, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Gone", ((TextView) dialog.findViewById(R.id.title_text)).getText());
        assertEquals("Not bundled",
                ((TextView) dialog.findViewById(R.id.description_text)).getText());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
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
