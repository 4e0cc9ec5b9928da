package com.teldelor.rapmoslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * What Audio72905 does beyond the jobs of ScreenJobsTest: its expandable playlist's refresh,
 * save and reload, the blink while paused, the cache connection's sync, the context-menu handlers
 * of groups 11 to 19, the remote track-info lookup, and the error paths of its checks.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio72905Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private ScreenHost host;
    private Audio72905 screen;

    private void open() throws IOException {
        host = new ScreenHost(Audio72905.class);
        screen = (Audio72905) host.activity;
    }

    @After
    public void close() {
        host.close();
    }

    /** Picks a context-menu entry as Android hands it over: its group and the row as item id. */
    private List<Intent> contextGroup(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        return host.run();
    }

    private View refreshActionView() {
        com.actionbarsherlock.view.MenuItem refresh =
                ReflectionHelpers.getField(screen, "refreshMenuItem");
        return refresh.getActionView();
    }

    private String dialogText(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void whileTheManagerIsExpandingThereIsNoPlaylistYet() throws IOException {
        app.getSharedPreferences("com.teldelor.rapmoslim.Audio72905.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
        open();
        assertNull(screen.getListAdapter());
        assertNotNull(refreshActionView());
        host.click(R.id.next);
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        host.click(R.id.prev);
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsThePlaylistAgainBehindAProgressView() throws IOException {
        open();
        screen.getWindow().performPanelIdentifierAction(
                android.view.Window.FEATURE_OPTIONS_PANEL, R.id.refresh, 0);
        assertNotNull(refreshActionView());
        assertEquals("com.teldelor.rapmoslim.Audio72905.PlaylistManager.action.EXPAND",
                shadowOf(app).peekNextStartedService().getAction());
        host.run();
        assertNull(refreshActionView());
        assertEquals(5, screen.getListAdapter().getCount());
    }

    @Test
    public void stopSavesThePlaylistAndRestartLoadsIt() throws IOException {
        open();
        host.controller.pause().stop();
        host.run();
        assertTrue(app.getFileStreamPath("Audio72905_playlist.json").exists());
        host.controller.restart().start().resume();
        Intent load = shadowOf(app).peekNextStartedService();
        assertEquals("com.teldelor.rapmoslim.Audio72905.PlaylistManager.action.LOAD", load.getAction());
        assertEquals(86400000L, load.getLongExtra(
                "com.teldelor.rapmoslim.PlaylistManager.extra.MAX_AGE_MILLISECS", 0));
        host.run();
        assertEquals(PlaylistStatus.SAVED, Audio72905_PlaylistManager.getStatus(screen));
        assertEquals(5, screen.getListAdapter().getCount());
    }

    @Test
    public void theCurrentTimeBlinksWhilePausedAlsoAfterRecreation() throws IOException {
        open();
        View time = host.view(R.id.time_current);
        host.click(R.id.pause);
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(shown == View.VISIBLE ? View.INVISIBLE : View.VISIBLE, time.getVisibility());

        host.recreate();
        screen = (Audio72905) host.activity;
        time = host.view(R.id.time_current);
        shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(shown == View.VISIBLE ? View.INVISIBLE : View.VISIBLE, time.getVisibility());

        host.click(R.id.play);
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }
    }

    @Test
    public void theCacheSyncUnflagsADownloadWhoseFileIsGone() throws IOException {
        open();
        String remote = screen.playlist.getItemUri(2);
        contextGroup(12, 2);
        assertTrue(screen.isTrackCached(remote));
        assertTrue(new File(host.cache.getPath(remote)).delete());
        // Starting again binds the cache service anew, whose connection runs the sync.
        host.controller.pause().stop();
        host.run();
        host.controller.restart().start().resume();
        host.run();
        assertFalse(host.cache.getItem(remote).isCached());
    }

    @Test
    public void contextHandlersForDownloadAndDelete() throws IOException {
        open();
        String remote = screen.playlist.getItemUri(2);
        contextGroup(12, 2);
        assertTrue(host.cache.getItem(remote).isCached());
        contextGroup(19, 2);
        assertFalse(screen.isTrackCached(remote));
        contextGroup(11, 2);
        assertTrue(screen.isTrackCached(remote));
        // A live stream is never downloaded.
        String stream = screen.playlist.getItemUri(3);
        contextGroup(12, 3);
        assertFalse(host.cache.hasItem(stream));
    }

    @Test
    public void contextHandlersForPlayPauseResetAndStop() throws IOException {
        open();
        contextGroup(14, 1);
        assertEquals("High tone", host.audio.getNowPlayingText());
        assertTrue(host.audio.isPlaying());
        contextGroup(16, 0);
        assertTrue(host.audio.isPlaying());
        contextGroup(16, 1);
        assertTrue(host.audio.isPaused());
        contextGroup(15, 1);
        assertTrue(host.audio.isPlaying());
        host.audio.seekTo(600);
        contextGroup(18, 1);
        assertEquals(0, host.audio.getPosition());
        contextGroup(17, 1);
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void trackInfoOfARemoteTrackShowsItsTagsAndDescription() throws IOException {
        open();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(
                screen.playlist.getItemUri(2), new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote singer");
        host.contextItem(2, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Remote tone", dialogText(dialog, R.id.title_text));
        assertEquals("Remote singer", dialogText(dialog, R.id.artist_text));
        assertNull(dialogText(dialog, R.id.album_text));
        assertEquals(screen.playlist.getItem(2).getDescription(),
                dialogText(dialog, R.id.description_text));
    }

    @Test
    public void aBundledTrackThatCannotBeOpenedShowsOnlyItsTitleAndDescription()
            throws IOException {
        Playlist saved = new Playlist("Audio72905/playlist_499152_503402_72905", "Tones");
        saved.tracks.add(new AudioItem("tone1.ogg", "Low tone", "", TrackType.ASSET));
        saved.tracks.add(new AudioItem("gone.ogg", "Gone tone", "Not bundled.", TrackType.ASSET));
        new PlaylistStore(saved).write(app, "Audio72905_playlist.json");
        open();
        host.contextItem(1, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Gone tone", dialogText(dialog, R.id.title_text));
        assertEquals("Not bundled.", dialogText(dialog, R.id.description_text));
        assertNull(dialogText(dialog, R.id.artist_text));
    }

    @Test
    public void cancellingTheProgressDialogDropsTheLookup() throws IOException {
        open();
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        RoboMenuItem info = new RoboMenuItem(0);
        info.setGroupId(6);
        screen.onContextItemSelected(info);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        progress.cancel();
        host.run();
        background.forEach(Runnable::run);
        host.run();
        assertFalse(progress.isShowing());
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void soundChecksRefuseWithTheirToasts() throws IOException {
        open();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertTrue(contextGroup(2, 0).isEmpty());
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage,
                app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertTrue(contextGroup(1, 0).isEmpty());
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi),
                ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        assertTrue(contextGroup(3, 99).isEmpty());
        assertEquals(app.getString(R.string.error_could_not_get_selected_item),
                ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        contextGroup(4, 99);
        assertEquals(app.getString(R.string.error_could_not_get_selected_item),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
