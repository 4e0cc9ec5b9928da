package com.teldelor.rapmoslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Audio72906's jobs that ScreenJobsTest does not run, and the error paths of its issue, through
 * the screen as ScreenHost opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio72906Test {

    private ScreenHost host;

    @After
    public void close() {
        if (host != null) {
            host.close();
        }
    }

    private Audio72906 open() throws IOException {
        host = new ScreenHost(Audio72906.class);
        return (Audio72906) host.activity;
    }

    private String dialogText(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void remoteTrackInfoShowsItsTagsAndDescription() throws IOException {
        Audio72906 activity = open();
        String remote = ScreenHost.HOST + "/audio/remote1.ogg";
        DataSource source = DataSource.toDataSource(remote, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        host.contextItem(2, R.string.audio_context_menu_track_info);
        assertEquals("Remote tone", dialogText(R.id.title_text));
        assertEquals("Host", dialogText(R.id.artist_text));
        assertNull(dialogText(R.id.album_text));
        assertEquals("2016", dialogText(R.id.year_text));
        assertEquals("A two-second tone fetched from the audio host.", dialogText(R.id.description_text));
        assertNull(activity.itemForTrackInfo);
        assertNull(activity.trackInfoLoader);
    }

    @Test
    public void aBundledTrackThatCannotBeOpenedShowsItsTitleAndDescriptionOnly() throws IOException {
        // A saved playlist naming a bundled track the app does not hold.
        Playlist saved = new PlaylistBuilder("Audio72906/playlist_499152_503402_72906", "Saved")
                .addTracks(new String[] {"lost.ogg"}, new String[] {"Lost tone"},
                        new String[] {"Not bundled."}, new String[] {"asset"}).build();
        new PlaylistStore(saved).write(RuntimeEnvironment.getApplication(), "Audio72906_playlist.json");
        Audio72906 activity = open();
        host.contextItem(0, R.string.audio_context_menu_track_info);
        assertEquals("Lost tone", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.artist_text));
        assertEquals("Not bundled.", dialogText(R.id.description_text));
        assertNull(activity.itemForTrackInfo);
        assertNull(activity.trackInfoLoader);
    }

    @Test
    public void cancellingTheProgressDialogDropsTheLookup() throws IOException {
        Audio72906 activity = open();
        RoboMenuItem item = new RoboMenuItem(3);
        item.setGroupId(6);
        // The lookup waits on its worker until the user has cancelled.
        List<Runnable> worker = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(worker::add);
        activity.onContextItemSelected(item);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.run();
        worker.forEach(Runnable::run);
        host.run();
        assertFalse(progress.isShowing());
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
        Audio72906 activity = open();
        assertNull(activity.playlist);
        host.click(R.id.next);
        assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void anInvalidRowIsRefused() throws IOException {
        Audio72906 activity = open();
        RoboMenuItem item = new RoboMenuItem(99);
        item.setGroupId(2);
        activity.onContextItemSelected(item);
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws IOException {
        Audio72906 activity = open();
        Playlist before = activity.playlist;
        host.option(R.id.refresh);
        assertNotSame(before, activity.playlist);
        assertTrue(activity.playlist.matches(before));
        assertEquals(PlaylistStatus.SAVED, Audio72906_PlaylistManager.readStatus(activity));
    }

    @Test
    public void theCurrentTimeBlinksWhilePaused() throws IOException {
        open();
        host.click(R.id.pause);
        View time = host.view(R.id.time_current);
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        host.click(R.id.play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    private void contextGroup(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        host.activity.onContextItemSelected(item);
        host.run();
    }

    @Test
    public void cacheEntriesDownloadAndDeleteARemoteTrackButNotALiveStream() throws IOException {
        open();
        String remote = ScreenHost.HOST + "/audio/remote1.ogg";
        contextGroup(12, 2);
        assertTrue(host.cache.isCached(remote));
        contextGroup(19, 2);
        assertFalse(host.cache.isCached(remote));
        contextGroup(11, 2);
        assertTrue(host.cache.isCached(remote));
        contextGroup(11, 3);
        assertEquals(CacheState.NONE, host.cache.getStatus(ScreenHost.HOST + "/stream"));
    }

    @Test
    public void playbackEntriesActOnlyOnTheCurrentRow() throws IOException {
        open();
        contextGroup(16, 1);
        assertTrue(host.audio.isPlaying());
        contextGroup(16, 0);
        assertTrue(host.audio.isPaused());
        host.audio.seekTo(600);
        contextGroup(18, 0);
        assertEquals(0, host.audio.getPosition());
        contextGroup(17, 0);
        assertTrue(host.audio.isStopped());
        contextGroup(14, 1);
        assertEquals("High tone", host.audio.getNowPlayingText());
        assertTrue(host.audio.isPlaying());
    }

    @Test
    public void comingBackSyncsTheCacheWithWhatPlays() throws IOException {
        open();
        host.controller.stop().restart();
        host.run();
        assertEquals(CacheState.PLAYING, host.cache.getStatus("tone1.ogg"));
    }
}
