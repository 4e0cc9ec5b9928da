package com.teldelor.rapmoslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * What only Audio72910 has beside the jobs of ScreenJobsTest: its expandable playlist kept by its
 * manager, its cache connection and sync task, the context-menu handlers of groups 11 to 19 that
 * Android reaches with a group and an item id, and its error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio72910Test {

    private static final String REMOTE = "http://localhost:8765/audio/remote1.ogg";

    private ScreenHost host;
    private Audio72910 screen;

    private void open() throws IOException {
        host = new ScreenHost(Audio72910.class);
        screen = (Audio72910) host.activity;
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
            if (intent.getAction().equals("com.teldelor.rapmoslim.Audio72910.PlaylistManager."
                    + "broadcast." + name)) {
                return true;
            }
        }
        return false;
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void refreshExpandsTheRemotePlaylistAgainBehindAProgressView() throws IOException {
        open();
        Playlist first = screen.playlist;
        shadowOf(host.app).clearBroadcastIntents();
        screen.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.refresh, 0);
        MenuItem refresh = ReflectionHelpers.getField(screen, "refreshMenuItem");
        assertNotNull(refresh.getActionView());
        host.run();
        assertNull(refresh.getActionView());
        assertTrue(broadcast("PLAYLIST_EXPANDED"));
        assertNotSame(first, screen.playlist);
        assertEquals(5, host.list().getAdapter().getCount());
        assertEquals(PlaylistStatus.SAVED, Audio72910_PlaylistManager.readStatus(screen));
    }

    /** Back on screen, the cache is bound again and its sync task marks the playing track. */
    @Test
    public void theSavedPlaylistIsLoadedAndTheCacheSyncedWhenTheScreenComesBack()
            throws IOException {
        open();
        assertSame(host.cache, screen.audioCacheService);
        assertEquals("Audio72910_cache.dat", host.cache.cacheFileName);
        host.tap(1);
        Playlist first = screen.playlist;
        host.controller.pause().stop();
        host.run();
        assertEquals(PlaylistStatus.SAVED, Audio72910_PlaylistManager.readStatus(screen));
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
    public void whilePlayingTheSeekBarAndTimeFollowThePosition() throws IOException {
        open();
        host.tap(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        SeekBar seekBar = host.view(R.id.seekbar);
        assertEquals(2000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals(TimeFormatter.format(seekBar.getProgress()),
                ((TextView) host.view(R.id.time_current)).getText().toString());
    }

    @Test
    public void cacheHandlersDownloadCancelResetAndDeleteATrack() throws IOException {
        open();
        handle(12, 2);
        assertTrue(host.cache.isCached(REMOTE));
        assertTrue(screen.isCached(REMOTE));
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
        host.run();
        assertTrue(host.audio.getPosition() >= 600);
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
    public void whileTheManagerIsBusyThereIsNoPlaylistYet() throws IOException {
        RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.teldelor.rapmoslim.Audio72910.PlaylistManager", 0).edit()
                .putString("STATUS", "EXPANDING").commit();
        open();
        assertNull(screen.playlist);
        assertFalse(host.audio.isPlaying());
        String noPlaylist = screen.getString(R.string.error_no_playlist);
        host.click(R.id.next);
        assertEquals(noPlaylist, toast());
        ShadowToast.reset();
        assertTrue(handle(2, 0).isEmpty());
        assertEquals(noPlaylist, toast());
        ShadowToast.reset();
        handle(4, 0);
        assertEquals(noPlaylist, toast());
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void soundChecksRefuseAnInvalidItemNoStorageAndARingtoneWithoutPhone()
            throws IOException {
        open();
        String invalid = screen.getString(R.string.error_could_not_get_selected_item);
        assertTrue(handle(3, 99).isEmpty());
        assertEquals(invalid, toast());
        ShadowToast.reset();
        handle(4, 99);
        assertEquals(invalid, toast());
        assertNull(shadowOf(host.app).getNextStartedActivity());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertTrue(host.contextItem(0, R.string.audio_context_menu_notification_sound).isEmpty());
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage,
                screen.getString(R.string.notification_sound)), toast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertTrue(handle(1, 0).isEmpty());
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), toast());
    }

    @Test
    public void cancellingTheLookupBeforeItEndsShowsNoTrackInfo() throws IOException {
        open();
        List<Runnable> lookups = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        select(6, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.run();
        assertNull(screen.loadTask);
        assertNull(screen.pendingTrackInfoItem);
        lookups.forEach(Runnable::run);
        host.run();
        assertFalse(screen.showingTrackInfo);
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aTrackWhoseFileIsGoneShowsItsTitleAndDescriptionOnly() throws IOException {
        open();
        screen.playlist.tracks.add(new AudioItem("gone.ogg", "Gone", "Not bundled", TrackType.ASSET));
        ((BaseAdapter) host.list().getAdapter()).notifyDataSetChanged();
        host.contextItem(5, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Gone", ((TextView) dialog.findViewById(R.id.title_text)).getText());
        assertEquals("Not bundled",
                ((TextView) dialog.findViewById(R.id.description_text)).getText());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertNull(screen.loadTask);
    }

    @Test
    public void aProgressDialogWithoutATrackSaysTheInfoIsUnavailable() throws IOException {
        open();
        screen.showDialog(3);
        host.run();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), toast());
    }
}
