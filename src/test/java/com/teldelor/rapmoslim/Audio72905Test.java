/*
 * Drives Audio72905 through ScreenHost under Robolectric, with a fresh screen in every test. The
 * tests check the manager's EXPANDING state, refresh, saving and reloading the playlist, the cache
 * sync, the track-info fallbacks and the refusals of the sound checks. Each test either seeds
 * state before open() (the manager's preferences or a saved playlist file) or changes the
 * environment after it. It then acts through clicks, menu groups and lifecycle calls on
 * host.controller. host.run() drains pending work so services and posted callbacks have taken
 * effect before the asserts. close() uses host without a null check, so every test must call
 * open() first.
 */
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
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What Audio72905 does beyond the jobs of ScreenJobsTest: its expandable playlist's refresh,
 * save and reload, the cache sync's check of a downloaded file, and the error paths of its
 * checks.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio72905Test {

    /**
     * Robolectric's application, used both to seed preferences and files before open() and to read
     * the toasts' expected strings and the started services afterwards.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ScreenHost host;
    private Audio72905 screen;

    /**
     * Builds a new host around Audio72905 and keeps its activity, cast once here. Anything the
     * screen should find at start must be written before this call.
     */
    private void open() throws IOException {
        host = new ScreenHost(Audio72905.class);
        screen = (Audio72905) host.activity;
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Reads the private refreshMenuItem field by reflection. A non-null action view means the
     * refresh progress view is up; null means the list is ready.
     */
    private View refreshActionView() {
        com.actionbarsherlock.view.MenuItem refresh =
                ReflectionHelpers.getField(screen, "refreshMenuItem");
        return refresh.getActionView();
    }

    @Test
    public void whileTheManagerIsExpandingThereIsNoPlaylistYet() throws IOException {
        // Marking the manager EXPANDING in its preferences before open() makes the screen start
        // with no adapter and with the progress view already shown.
        app.getSharedPreferences("com.teldelor.rapmoslim.Audio72905.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
        open();
        assertNull(screen.getListAdapter());
        assertNotNull(refreshActionView());
        // Both next and prev refuse with the same no-playlist toast while there is no adapter.
        host.click(R.id.next);
        assertEquals(app.getString(R.string.error_no_playlist), host.toast());
        // Clears the first toast so that the next assert reads the prev click's toast rather than
        // the leftover one.
        ShadowToast.reset();
        host.click(R.id.prev);
        assertEquals(app.getString(R.string.error_no_playlist), host.toast());
    }

    @Test
    public void refreshExpandsThePlaylistAgainBehindAProgressView() throws IOException {
        open();
        // Choosing refresh through the window's options panel shows the progress view and queues
        // the manager's EXPAND service before any pending work is run.
        screen.getWindow().performPanelIdentifierAction(
                android.view.Window.FEATURE_OPTIONS_PANEL, R.id.refresh, 0);
        assertNotNull(refreshActionView());
        assertEquals("com.teldelor.rapmoslim.Audio72905.PlaylistManager.action.EXPAND",
                shadowOf(app).peekNextStartedService().getAction());
        // Draining the pending work finishes the expansion, which removes the action view and
        // fills the list with its five rows.
        host.run();
        assertNull(refreshActionView());
        assertEquals(5, screen.getListAdapter().getCount());
    }

    @Test
    public void stopSavesThePlaylistAndRestartLoadsIt() throws IOException {
        open();
        // Pausing and stopping, then running pending work, writes Audio72905_playlist.json into
        // the app's private files.
        host.controller.pause().stop();
        host.run();
        assertTrue(app.getFileStreamPath("Audio72905_playlist.json").exists());
        // Coming back queues a LOAD of the saved file instead of another expansion.
        host.controller.restart().start().resume();
        Intent load = shadowOf(app).peekNextStartedService();
        assertEquals("com.teldelor.rapmoslim.Audio72905.PlaylistManager.action.LOAD", load.getAction());
        // 86400000 = 24 × 60 × 60 × 1000 milliseconds, the maximum age the LOAD intent carries.
        assertEquals(86400000L, load.getLongExtra(
                "com.teldelor.rapmoslim.PlaylistManager.extra.MAX_AGE_MILLISECS", 0));
        host.run();
        // Once the load has run, the status reads SAVED and the adapter again holds five rows.
        assertEquals(PlaylistStatus.SAVED, Audio72905_PlaylistManager.getStatus(screen));
        assertEquals(5, screen.getListAdapter().getCount());
    }

    @Test
    public void theCacheSyncUnflagsADownloadWhoseFileIsGone() throws IOException {
        open();
        // Row 2's URI is the key the cache stores the download under.
        String remote = screen.playlist.getItemUri(2);
        // Context group 12 on row 2 leaves the remote track cached, as the next assert checks.
        host.contextGroup(12, 2);
        assertTrue(screen.isTrackCached(remote));
        // Deleting the cached file behind the cache's back leaves its entry still flagged as
        // cached until a sync runs.
        assertTrue(new File(host.cache.getPath(remote)).delete());
        // Starting again binds the cache service anew, whose connection runs the sync.
        host.controller.pause().stop();
        host.run();
        host.controller.restart().start().resume();
        host.run();
        // After the restart's sync, the entry is still there but no longer marked cached.
        assertFalse(host.cache.getItem(remote).isCached());
    }

    @Test
    public void aLiveStreamIsNeverDownloaded() throws IOException {
        open();
        // Group 12 on row 3, the live stream, adds no cache entry at all.
        host.contextGroup(12, 3);
        assertFalse(host.cache.hasItem(screen.playlist.getItemUri(3)));
    }

    @Test
    public void aBundledTrackThatCannotBeOpenedShowsOnlyItsTitleAndDescription()
            throws IOException {
        // A saved playlist written before open() is what the screen lists: row 0 is a bundled tone
        // and row 1 an asset that is not bundled.
        Playlist saved = new Playlist("Audio72905/playlist_499152_503402_72905", "Tones");
        saved.tracks.add(new AudioItem("tone1.ogg", "Low tone", "", TrackType.ASSET));
        saved.tracks.add(new AudioItem("gone.ogg", "Gone tone", "Not bundled.", TrackType.ASSET));
        new PlaylistStore(saved).write(app, "Audio72905_playlist.json");
        open();
        // Row 1's file cannot be opened, so its track info falls back to the item's own title and
        // description.
        host.contextItem(1, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Gone tone", host.dialogText(R.id.title_text));
        assertEquals("Not bundled.", host.dialogText(R.id.description_text));
        // No metadata was read, so dialogText gives null for the artist view.
        assertNull(host.dialogText(R.id.artist_text));
    }

    @Test
    public void cancellingTheProgressDialogDropsTheLookup() throws IOException {
        open();
        List<Runnable> background = new ArrayList<>();
        // Holding background tasks in a list keeps the lookup unfinished, so the progress dialog
        // is still up when it is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // Selection 6 on row 0 starts the track-info lookup behind a ProgressDialog.
        host.select(6, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        progress.cancel();
        host.run();
        // The held lookup runs only after the cancel has been handled, so its late result is what
        // is being checked.
        background.forEach(Runnable::run);
        host.run();
        assertFalse(progress.isShowing());
        // The progress dialog is still the latest dialog, so the late result created no info
        // dialog.
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void soundChecksRefuseWithTheirToasts() throws IOException {
        open();
        // With storage removed, group 2 on row 0 returns no items and toasts the storage error
        // naming the notification sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertTrue(host.contextGroup(2, 0).isEmpty());
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage,
                app.getString(R.string.notification_sound)), host.toast());

        // Storage is mounted again so that the next check fails only on the phone type.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Group 1 on row 0 refuses on a device with no phone.
        assertTrue(host.contextGroup(1, 0).isEmpty());
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), host.toast());

        // The toast is reset before each invalid row so that each assert reads its own toast.
        ShadowToast.reset();
        // Row 99 lies past the list's end, so groups 3 and 4 both refuse it with the same toast.
        assertTrue(host.contextGroup(3, 99).isEmpty());
        assertEquals(app.getString(R.string.error_could_not_get_selected_item), host.toast());
        ShadowToast.reset();
        host.contextGroup(4, 99);
        assertEquals(app.getString(R.string.error_could_not_get_selected_item), host.toast());
        // The refused group 4 starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
