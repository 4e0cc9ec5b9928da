package com.teldelor.rapmoslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioService started with the screens' intents through AudioServiceHost. The player decodes
 * the tracks the test registers: the two bundled tones, known by their place in the APK as a
 * device knows a file, and one remote file.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String REMOTE = "http://127.0.0.1:9/audio/remote1.ogg";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Playlist playlist = new Playlist("Audio72901/playlist_499152_503402_72901", "Tones");
    private AudioServiceHost host;
    private AudioService service;

    @Before
    public void setUp() throws IOException {
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        ShadowMediaPlayer.addMediaInfo(asset("tone1.ogg"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(asset("tone2.ogg"), new ShadowMediaPlayer.MediaInfo(1500, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(2000, 0));
        playlist.tracks.add(new AudioItem("tone1.ogg", "Low tone", "", TrackType.ASSET));
        playlist.tracks.add(new AudioItem(REMOTE, "", "", TrackType.REMOTE_FILE));
        playlist.tracks.add(new AudioItem("tone2.ogg", "High tone", "", TrackType.ASSET));
        host = new AudioServiceHost();
        service = host.service;
        service.setPlaylist(playlist);
        service.refresh();
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), sent());
    }

    private DataSource asset(String name) throws IOException {
        AssetFileDescriptor fd = app.getAssets().openFd("Audio72901/" + name);
        fd.close();
        return DataSource.toDataSource("apk@" + fd.getStartOffset());
    }

    /** Starts the service with an action as the screens do. */
    private void send(String action, int... index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index.length > 0) {
            intent.putExtra("com.teldelor.rapmoslim.extra.TRACK_INDEX", index[0]);
        }
        app.startService(intent);
        host.runStartedIntents();
    }

    /** The broadcasts sent since the last call, as their action's last part and their extra. */
    private List<String> sent() {
        List<String> sent = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
            String extra = "";
            for (String key : new String[] {"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE"}) {
                if (intent.hasExtra("com.teldelor.rapmoslim.extra." + key)) {
                    extra = " " + intent.getExtras().get("com.teldelor.rapmoslim.extra." + key);
                }
            }
            sent.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + extra);
        }
        shadowOf(app).clearBroadcastIntents();
        return sent;
    }

    private void trackEnds() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(service.getDuration()));
    }

    @Test
    public void playsBundledAndRemoteTracksOfTheHandedOverPlaylist() {
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Low tone",
                "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), sent());
        assertEquals(1000, service.getDuration());
        assertFalse(service.isStreaming());
        assertEquals(PlayerState.Playing, playlist.getPlayerState());

        service.setAutoResume(false);
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED " + REMOTE,
                "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), sent());
        assertEquals(2000, service.getDuration());
        assertTrue(service.isStreaming());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void pauseResumeSeekNextPreviousAndStop() {
        send(service.getPlayAction(), 0);
        sent();
        send(service.getPauseAction());
        assertEquals(Arrays.asList("STATE_CHANGED Paused"), sent());
        service.seekTo(400);
        assertEquals(Arrays.asList("POSITION_CHANGED 400"), sent());
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), sent());
        assertEquals(400, service.getPosition());

        send(service.getNextAction());
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED " + REMOTE,
                "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), sent());
        send(service.getPreviousAction());
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Low tone",
                "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), sent());

        send(service.getStopAction());
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), sent());
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        trackEnds();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        trackEnds();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Low tone", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        service.setRepeatMode(RepeatMode.OFF);
        trackEnds();
        assertEquals(1, playlist.getCurrentIndex());
        trackEnds();
        trackEnds();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isStopped());
        assertEquals(PlayerState.Stopped, playlist.getPlayerState());
    }

    @Test
    public void aTrackThatCannotBeOpenedIsAnError() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("refused"));
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED " + REMOTE,
                "STATE_CHANGED Stopped", "ERROR Unable to play " + REMOTE + "."), sent());
        assertTrue(service.isStopped());
    }
}
