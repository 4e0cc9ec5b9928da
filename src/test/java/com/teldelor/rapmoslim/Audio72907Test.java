/*
 * Opens Audio72907 through ScreenHost in every test and checks refresh from an empty start, the
 * refusal of invalid rows, the genre shown in the year view, and the track-info fallbacks for the
 * live stream, a missing asset and a cancelled lookup. The manager status and the saved playlist
 * are seeded before open(). Metadata for a remote URI goes into Robolectric's metadata shadow
 * after open() but before the lookup. Background lookups can be held in a list so that the cancel
 * runs first.
 */
package com.teldelor.rapmoslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * What only Audio72907 has (the genre in the track info, no live-stream lookup), and its error
 * paths; the jobs every screen shares are in ScreenJobsTest. Rows: 0 and 1 bundled
 * tones, 2 a remote file, 3 the live stream, 4 the tone the remote playlist lists.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio72907Test {

    private ScreenHost host;
    /**
     * Both fields are set by open(); close() uses host without a null check, so every test opens
     * first.
     */
    private Audio72907 activity;

    private void open() throws Exception {
        host = new ScreenHost(Audio72907.class);
        activity = (Audio72907) host.activity;
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void withoutAPlaylistTheControlsRefuseUntilRefreshExpandsIt() throws Exception {
        // The screen opens while its manager is still expanding: it asks for nothing and waits.
        RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.teldelor.rapmoslim.Audio72907.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        open();
        // While the manager is expanding, the list has no rows.
        assertEquals(0, host.list().getCount());
        host.click(R.id.next);
        assertEquals(activity.getString(R.string.error_no_playlist), host.toast());
        ShadowToast.reset();
        // Group 1 on row 0 refuses with the same toast, and playback stays stopped.
        host.contextGroup(1, 0);
        assertEquals(activity.getString(R.string.error_no_playlist), host.toast());
        assertTrue(host.audio.isStopped());

        // The asserts follow host.option directly: five rows, SAVED status and playback of row 0's
        // tone are already in place.
        host.option(R.id.refresh);
        assertEquals(5, host.list().getCount());
        assertEquals(PlaylistStatus.SAVED, Audio72907_PlaylistManager.readStatus(activity));
        assertTrue(host.audio.isPlaying());
        assertEquals("Low tone", host.audio.getNowPlayingText());
    }

    @Test
    public void anInvalidRowIsRefused() throws Exception {
        open();
        // Row 99 lies past the five rows, so groups 3 and 4 each toast the invalid-item error.
        host.contextGroup(3, 99);
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), host.toast());
        ShadowToast.reset();
        host.contextGroup(4, 99);
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), host.toast());
    }

    @Test
    public void trackInfoShowsTheGenreWhereTheOtherScreensShowTheYear() throws Exception {
        open();
        // Row 2 is the remote file; its URI keys the metadata added below.
        String uri = activity.playlist.getItemUri(2);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri),
                MediaMetadataRetriever.METADATA_KEY_GENRE, "Chiptune");
        // Both genre and year are set, so the assert shows which one fills the year view.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        host.contextItem(2, R.string.audio_context_menu_track_info);
        // The year view holds the genre, not 1999.
        assertEquals("Chiptune", host.dialogText(R.id.year_text));
    }

    @Test
    public void aLiveStreamsTrackInfoIsItsOwnTitleAndDescriptionWithoutTheServerStatus()
            throws Exception {
        open();
        // Row 3 is the live stream: its info comes from its own title and description, with the
        // stream status view left empty.
        host.contextItem(3, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Live radio", host.dialogText(R.id.title_text));
        assertNull(host.dialogText(R.id.shoutcast_text));
        assertEquals("The stream server's live stream.", host.dialogText(R.id.description_text));
    }

    @Test
    public void aBundledTrackThatCannotBeOpenedShowsOnlyItsTitleAndDescription() throws Exception {
        // Row 1 of this saved playlist is an asset that is not bundled, so its file cannot be
        // opened.
        Playlist saved = new Playlist("Audio72907/playlist_499152_503402_72907", "Tones");
        saved.tracks.add(new AudioItem("tone1.ogg", "Low tone", "", TrackType.ASSET));
        saved.tracks.add(new AudioItem("gone.ogg", "Gone tone", "Not bundled.", TrackType.ASSET));
        new PlaylistStore(saved).write(RuntimeEnvironment.getApplication(),
                "Audio72907_playlist.json");
        open();
        host.contextItem(1, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Gone tone", host.dialogText(R.id.title_text));
        assertEquals("Not bundled.", host.dialogText(R.id.description_text));
        assertNull(host.dialogText(R.id.artist_text));
    }

    @Test
    public void aCancelledLookupShowsNothingAndAProgressDialogWithoutATrackSaysSo()
            throws Exception {
        open();
        // The lookup waits, as a slow server makes it wait.
        List<Runnable> lookups = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        host.contextItem(2, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The cancel clears infoTask and trackInfoItem at once, before the held lookup has run.
        progress.cancel();
        host.run();
        assertNull(activity.infoTask);
        assertNull(activity.trackInfoItem);
        lookups.forEach(Runnable::run);
        host.run();
        // After the late lookup, the progress dialog is still the latest dialog and no info dialog
        // was marked shown.
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertFalse(activity.infoDialogShown);

        // With no track pending, asking for dialog 3 only toasts that track info is unavailable.
        activity.showDialog(3);
        host.run();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), host.toast());
    }
}
