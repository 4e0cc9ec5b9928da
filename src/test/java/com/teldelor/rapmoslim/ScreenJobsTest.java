/*
 * Runs one set of screen tests once for each class listed in screens(), each on a fresh ScreenHost
 * opened in open() and closed in close(). open() also derives the expected rows from the screen's
 * resource arrays, and the tests compare the screen and AudioService with those lists by index, so
 * every screen needs a remote file, a live stream and at least three rows. Tests act through the
 * host's helpers, which end by draining the looper and the started services, and then read state
 * from views, services, shared preferences, toasts and dialogs. Tests that need a listener or task
 * some screen lacks skip that screen through assumeFalse.
 */
package com.teldelor.rapmoslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The jobs every screen shares, run through each screen's own views, menus and intents. A screen
 * takes part by its line in screens(); it opens through ScreenHost from its manifest entry, and
 * its data are its four track arrays (a remote playlist lists the host's one tone).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    /**
     * The name "{0}" labels each run with its screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audio72901.class},
                {Audio72904.class},
                {Audio72905.class},
                {Audio72906.class},
                {Audio72907.class},
                {Audio72908.class},
                {Audio72909.class},
                {Audio72910.class},
        });
    }

    /**
     * Seeing both visibilities over three samples means the time blinked; a set ignores order and
     * repeats.
     */
    private static final Set<Integer> BLINKS =
            new HashSet<>(Arrays.asList(View.VISIBLE, View.INVISIBLE));

    private final Class<? extends ListActivity> screen;
    private ScreenHost host;
    /** The rows the screen shows: its tracks, a remote playlist replaced by what it lists. */
    private final List<String> titles = new ArrayList<>();
    /**
     * Row types in the same order as titles, with remote_playlist rows already turned into
     * remote_file.
     */
    private final List<String> types = new ArrayList<>();

    public ScreenJobsTest(Class<? extends ListActivity> screen) {
        this.screen = screen;
    }

    @Before
    public void open() throws IOException {
        host = new ScreenHost(screen);
        String[] arrayTitles = array("titles");
        String[] arrayTypes = array("types");
        for (int i = 0; i < arrayTypes.length; i++) {
            // A remote playlist's row becomes the single tone the host's .m3u and .pls list,
            // titled Listed tone; indices stay aligned with the arrays only because that list has
            // one entry.
            boolean listed = arrayTypes[i].equals("remote_playlist");
            titles.add(listed ? "Listed tone" : arrayTitles[i]);
            types.add(listed ? "remote_file" : arrayTypes[i]);
        }
    }

    @After
    public void close() {
        host.close();
    }

    private String[] array(String name) {
        // The array name is built from the screen, for example Audio72904_track_titles; a missing
        // array gives id 0, and getStringArray then throws.
        return host.app.getResources().getStringArray(host.app.getResources().getIdentifier(
                screen.getSimpleName() + "_track_" + name, "array", host.app.getPackageName()));
    }

    private String text(int id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    private boolean shown(int id) {
        return host.view(id).getVisibility() == View.VISIBLE;
    }

    private int indicator(int id) {
        // Reads the resource id the ImageView's drawable was created from, so it can be compared
        // with R.drawable constants.
        return shadowOf(((ImageView) host.view(id)).getDrawable()).getCreatedFromResId();
    }

    private String preference(String key) {
        // The mode preferences live in one file named after AudioActivity, whichever screen is
        // open; a missing key gives null.
        return host.app.getSharedPreferences("com.teldelor.rapmoslim.AudioActivity", 0)
                .getString(key, null);
    }

    @Test
    public void showsThePlaylistAndPlaysItsFirstTrackOnFirstShow() {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = host.list().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // getView with no view to reuse builds each row, so rows beyond the visible ones are
            // read too.
            rows.add(((TextView) adapter.getView(i, null, host.list())
                    .findViewById(android.R.id.text1)).getText().toString());
        }
        assertEquals(titles, rows);
        // Nothing was tapped: the first show alone must already have started row 0.
        assertTrue(host.audio.isPlaying());
        assertEquals(titles.get(0), host.audio.getNowPlayingText());
        assertEquals(titles.get(0), text(R.id.track_title));
    }

    @Test
    public void tappingARowPlaysIt() {
        host.tap(1);
        assertTrue(host.audio.isPlaying());
        assertEquals(titles.get(1), host.audio.getNowPlayingText());
        assertEquals(titles.get(1), text(R.id.track_title));
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheError() {
        int remote = types.indexOf("remote_file");
        // The shadow player then throws IOException for that source, so playback cannot start and
        // the title line must show unable_to_play with the track's title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(array("files")[remote]),
                new IOException("refused"));
        host.tap(remote);
        assertTrue(host.audio.isStopped());
        assertEquals(host.activity.getString(R.string.unable_to_play, titles.get(remote)),
                text(R.id.track_title));
    }

    @Test
    public void pauseAndPlaySwapTheirButtons() {
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        host.click(R.id.pause);
        assertTrue(host.audio.isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        host.click(R.id.play);
        assertTrue(host.audio.isPlaying());
        assertEquals(titles.get(0), host.audio.getNowPlayingText());
        assertTrue(shown(R.id.pause));
    }

    // As on a screen opened while another screen's track plays: its list has no current track,
    // or is still loading.
    @Test
    public void playStartsTheFirstTrackWithoutACurrentOneAndNeedsAList() {
        host.option(R.id.stop);
        // The screen's playlist field is reached by reflection; index -1 stands for no current
        // track.
        Playlist playlist = ReflectionHelpers.getField(host.activity, "playlist");
        playlist.setCurrentIndex(-1);
        host.click(R.id.play);
        assertTrue(host.audio.isPlaying());
        assertEquals(titles.get(0), host.audio.getNowPlayingText());

        // With the field null the screen has no list; play must then leave the service on the
        // playlist it already had, the very same object.
        ReflectionHelpers.setField(host.activity, "playlist", null);
        host.click(R.id.play);
        assertSame(playlist, host.audio.getPlaylist());
    }

    /** The current time's visibility over the next three half seconds. */
    private Set<Integer> timeShown() {
        Set<Integer> seen = new HashSet<>();
        // Three samples 500 ms apart, the first taken before any time passes.
        for (int tick = 0; tick < 3; tick++) {
            seen.add(host.view(R.id.time_current).getVisibility());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        return seen;
    }

    @Test
    public void theCurrentTimeBlinksWhilePaused() {
        host.click(R.id.pause);
        // Paused, both VISIBLE and INVISIBLE must appear among the samples; playing again, only
        // VISIBLE.
        assertEquals(BLINKS, timeShown());
        host.click(R.id.play);
        assertEquals(Collections.singleton(View.VISIBLE), timeShown());
    }

    @Test
    public void nextAndPreviousMoveThePlayback() {
        host.click(R.id.next);
        assertEquals(titles.get(1), host.audio.getNowPlayingText());
        host.click(R.id.prev);
        assertEquals(titles.get(0), host.audio.getNowPlayingText());
        assertTrue(host.audio.isPlaying());
    }

    @Test
    public void shuffleAndRepeatToggleWithIndicatorAndPreference() {
        host.click(R.id.indicator_shuffle_box);
        assertEquals(host.activity.getString(R.string.audio_shuffle_is_on), host.toast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
        assertEquals("SHUFFLE", preference("PLAYLIST_MODE"));
        host.option(R.id.shuffle_mode_off);
        assertEquals(R.drawable.ic_indicator_shuffle_off, indicator(R.id.indicator_shuffle));
        assertEquals("SEQUENTIAL", preference("PLAYLIST_MODE"));

        int[] icons = {R.drawable.ic_indicator_repeat_one, R.drawable.ic_indicator_repeat_all,
                R.drawable.ic_indicator_repeat_off};
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs,
                R.string.repeat_is_off};
        RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
        for (int i = 0; i < modes.length; i++) {
            host.click(R.id.indicator_repeat_box);
            assertEquals(host.activity.getString(toasts[i]), host.toast());
            assertEquals(icons[i], indicator(R.id.indicator_repeat));
            assertEquals(modes[i].name(), preference("REPEAT_MODE"));
            assertEquals(modes[i], host.audio.getRepeatMode());
        }
        host.option(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_indicator_repeat_all, indicator(R.id.indicator_repeat));
        assertEquals(RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
    }

    @Test
    public void whilePlayingTheSeekBarAndTimeFollowThePosition() {
        int remote = types.indexOf("remote_file");
        host.tap(remote);
        // 1100 ms of main-looper time lets the position updates run; with the remote file's 2000
        // ms duration the bar's max is 2000 and its progress at least 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        SeekBar seekBar = host.view(R.id.seekbar);
        assertEquals(2000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 1000);
        // The time text must be the same TimeFormatter output as the bar's progress, so both show
        // one position.
        assertEquals(TimeFormatter.format(seekBar.getProgress()), text(R.id.time_current));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        assumeFalse("Audio72908 has no seek listener", screen == Audio72908.class);
        SeekBar seekBar = host.view(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(host.audio.getDuration(), seekBar.getMax());
        // fromUser true marks the change as a drag; run() lets the seek reach the service, which
        // must then report 600.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        host.run();
        assertEquals(600, host.audio.getPosition());
        assertEquals(TimeFormatter.format(600), text(R.id.time_current));
    }

    @Test
    public void ringtoneEntriesHandTheTrackToTheRingtoneServiceButNotALiveStream() {
        int[] entries = {R.string.audio_context_menu_ringtone,
                R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        int[] soundTypes = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM};
        String extra = "com.teldelor.rapmoslim.SetRingtoneService.";
        for (int i = 0; i < entries.length; i++) {
            // contextItem returns only the SetRingtoneService intents that run() held back, so
            // exactly one means one start per entry.
            List<Intent> started = host.contextItem(0, entries[i]);
            assertEquals(1, started.size());
            Intent intent = started.get(0);
            assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
            // The extras carry row 0's track, the screen's folder name and the RingtoneManager
            // type, under keys prefixed with the service's class name.
            assertEquals(array("files")[0],
                    ((AudioItem) intent.getParcelableExtra(extra + "AUDIO_ITEM")).getUri());
            assertEquals(screen.getSimpleName(), intent.getStringExtra(extra + "AUDIO_FOLDER"));
            assertEquals(soundTypes[i], intent.getIntExtra(extra + "RINGTONE_TYPE", -1));
        }
        // A live stream starts nothing; instead the toast names the kind of sound that could not
        // be set.
        assertTrue(host.contextItem(types.indexOf("live_stream"),
                R.string.audio_context_menu_alarm_sound).isEmpty());
        assertEquals(host.activity.getString(R.string.unable_to_set_live_stream,
                host.activity.getString(R.string.alarm_sound)), host.toast());
    }

    // Robolectric prepares a managed dialog only when it creates it, so each test shows one.
    @Test
    public void trackInfoOfABundledTrackAlsoAfterRecreation() {
        // Picking the entry and running what follows leaves the info dialog showing the row's
        // title; after recreation the latest dialog must belong to the new activity and still show
        // it.
        host.contextItem(0, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(titles.get(0), ((TextView) dialog.findViewById(R.id.title_text)).getText());
        host.recreate();
        dialog = ShadowDialog.getLatestDialog();
        assertSame(host.activity, dialog.getOwnerActivity());
        assertTrue(dialog.isShowing());
        assertEquals(titles.get(0), ((TextView) dialog.findViewById(R.id.title_text)).getText());
    }

    // A lookup still running when the screen is recreated while its manager loads the playlist:
    // the restored dialog is prepared before the screen has a playlist.
    @Test
    public void trackInfoPendingWhileThePlaylistLoadsSurvivesRecreation() {
        // pick() runs nothing, so the lookup has not delivered when the screen is recreated;
        // dialog id 3 is the one showing by then.
        host.pick(0, R.string.audio_context_menu_track_info);
        assertTrue(shadowOf(host.activity).getDialogById(3).isShowing());
        // commit() writes the LOADING status before recreate, so the recreated screen reads it
        // while preparing the restored dialog.
        host.app.getSharedPreferences("com.teldelor.rapmoslim." + screen.getSimpleName()
                + ".PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        host.recreate();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // dialogText gives null for a hidden view, so a title here means the dialog filled it in
        // once the lookup finished.
        assertEquals(titles.get(0), host.dialogText(R.id.title_text));
    }

    @Test
    public void trackInfoOfARemoteTrackReadsItsTags() {
        int remote = types.indexOf("remote_file");
        // The retriever reports this artist for the remote file's source, and the dialog must show
        // it beside the row's title.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(array("files")[remote]),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote artist");
        host.contextItem(remote, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(titles.get(remote),
                ((TextView) dialog.findViewById(R.id.title_text)).getText());
        assertEquals("Remote artist", ((TextView) dialog.findViewById(R.id.artist_text)).getText());
    }

    @Test
    public void trackInfoOfALiveStreamReadsItsServer() {
        assumeFalse("Audio72907 has no live-stream lookup callback",
                screen == Audio72907.class);
        int stream = types.indexOf("live_stream");
        host.contextItem(stream, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title text is the row title, a blank line, then the trailing text of STATUS served
        // at /7.html; the bitrate line must contain metadata_bitrate for 128.
        assertEquals(titles.get(stream) + System.lineSeparator() + System.lineSeparator()
                + "Song of the stream",
                ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString()
                .contains(host.activity.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void shareEntryAndShareItemSendWhatIsPlaying() {
        // Sharing a row sends text containing that row's title without changing what plays, so the
        // options share afterwards still names row 0.
        host.contextItem(1, R.string.audio_context_menu_share);
        Intent sent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(titles.get(1)));

        host.option(R.id.share);
        sent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(host.activity.getString(R.string.listening_to, titles.get(0)),
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsMenuAboutGoToCurrentTrackAndStop() {
        host.option(R.id.about);
        assertEquals(host.activity.getString(R.string.about_dialog_title,
                host.activity.getString(R.string.app_name)),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
        host.option(R.id.goto_current_track);
        assertEquals(host.activity.getString(R.string.no_current_track), host.toast());
        // After stop the play button shows and the title line is cleared to an empty string.
        host.option(R.id.stop);
        assertTrue(host.audio.isStopped());
        assertTrue(shown(R.id.play));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void recreationKeepsTheTrackAndThePlayback() {
        // Paused on row 1 before recreation: the new screen must show row 1, keep the service
        // paused, show play and blink the time.
        host.tap(1);
        host.click(R.id.pause);
        host.recreate();
        assertEquals(titles.get(1), text(R.id.track_title));
        assertTrue(host.audio.isPaused());
        assertEquals(titles.get(1), host.audio.getNowPlayingText());
        assertTrue(shown(R.id.play));
        assertEquals(titles.size(), host.list().getAdapter().getCount());
        assertEquals(BLINKS, timeShown());
    }

    // Groups 11 to 19 have no menu entries; Android hands them over as these calls do.
    @Test
    public void playbackEntriesActOnlyOnTheCurrentRow() {
        // Group 16 on row 1 while row 0 plays leaves it playing; on row 0 it pauses, so it acts
        // only on the current row.
        host.contextGroup(16, 1);
        assertTrue(host.audio.isPlaying());
        host.contextGroup(16, 0);
        assertTrue(host.audio.isPaused());
        // Position 600 is set first so group 18 visibly brings it back to 0.
        host.audio.seekTo(600);
        host.contextGroup(18, 0);
        assertEquals(0, host.audio.getPosition());
        host.contextGroup(17, 0);
        assertTrue(host.audio.isStopped());
        // Group 15 on row 2 makes row 2 the current track; group 14 on row 1 then plays row 1.
        host.contextGroup(15, 2);
        assertEquals(titles.get(2), host.audio.getNowPlayingText());
        host.contextGroup(14, 1);
        assertTrue(host.audio.isPlaying());
        assertEquals(titles.get(1), host.audio.getNowPlayingText());
    }

    @Test
    public void cacheEntriesDownloadAndDeleteARemoteTrack() {
        int remote = types.indexOf("remote_file");
        String uri = array("files")[remote];
        // Group 12 caches the remote file, 19 removes it and 11 caches it again; each step is
        // checked through the cache service's own record for that URI.
        host.contextGroup(12, remote);
        assertTrue(host.cache.isCached(uri));
        host.contextGroup(19, remote);
        assertFalse(host.cache.isCached(uri));
        host.contextGroup(11, remote);
        assertTrue(host.cache.isCached(uri));
    }

    @Test
    public void comingBackSyncsTheCacheWithWhatPlays() {
        assumeFalse("Audio72908 has no cache sync task", screen == Audio72908.class);
        // Stopping and restarting the activity runs its restart path; run() drains what that
        // starts, after which the cache must mark row 0's file as PLAYING.
        host.controller.stop().restart();
        host.run();
        assertEquals(CacheState.PLAYING, host.cache.getStatus(array("files")[0]));
    }
}
