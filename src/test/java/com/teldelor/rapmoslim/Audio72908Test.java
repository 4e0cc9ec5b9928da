package com.teldelor.rapmoslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * What only Audio72908 has beside the jobs of ScreenJobsTest: a playlist built from its arrays (no
 * remote playlist, so no refresh and no manager), its own cache connection and file, and the error
 * paths of its issue. Rows: 0 and 1 bundled tones, 2 a remote file, 3 the live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio72908Test {

    private ScreenHost host;
    private Audio72908 screen;

    private void open() throws IOException {
        host = new ScreenHost(Audio72908.class);
        screen = (Audio72908) host.activity;
    }

    @After
    public void close() {
        host.close();
    }

    /** Selects the context-menu item of a group for a row, as Android hands it to the screen. */
    private List<Intent> handle(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        return host.run();
    }

    private boolean managerBroadcast() {
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (intent.getAction().startsWith("com.teldelor.rapmoslim.Audio72908.PlaylistManager")) {
                return true;
            }
        }
        return false;
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void theArraysAreThePlaylistWithoutRefreshOrManager() throws IOException {
        open();
        Playlist first = screen.playlist;
        assertEquals(4, first.size());
        host.option(R.id.refresh);
        host.controller.pause().stop();
        host.run();
        host.controller.restart().resume();
        host.run();
        assertSame(first, screen.playlist);
        assertFalse(managerBroadcast());
        assertSame(host.cache, screen.cacheService);
        assertTrue(screen.cacheServiceBound);
        assertEquals("Audio72908_cache.dat", host.cache.cacheFileName);
    }

    @Test
    public void whileTheManagerIsBusyThereIsNoPlaylist() throws IOException {
        RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.teldelor.rapmoslim.Audio72908.PlaylistManager", 0).edit()
                .putString("STATUS", "LOADING").commit();
        open();
        assertNull(screen.playlist);
        assertFalse(host.audio.isPlaying());
        String noPlaylist = screen.getString(R.string.error_no_playlist);
        host.click(R.id.next);
        assertEquals(noPlaylist, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        assertTrue(handle(2, 0).isEmpty());
        assertEquals(noPlaylist, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anInvalidItemIsRefused() throws IOException {
        open();
        assertTrue(handle(1, 99).isEmpty());
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item),
                ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        handle(4, 99);
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void aBundledTrackThatCannotBeOpenedShowsItsTitleAndDescriptionOnly() throws IOException {
        open();
        screen.playlist.tracks.add(new AudioItem("gone.ogg", "Gone", "Not bundled", TrackType.ASSET));
        ((BaseAdapter) host.list().getAdapter()).notifyDataSetChanged();
        host.contextItem(4, R.string.audio_context_menu_track_info);
        assertEquals("Gone", dialogText(R.id.title_text));
        assertEquals("Not bundled", dialogText(R.id.description_text));
        assertEquals(View.GONE,
                ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
        assertNull(screen.infoTask);
        assertNull(screen.trackInfoItem);
    }

    @Test
    public void anUnreachableStreamServerGivesTheTitleWithoutStatus() throws IOException {
        open();
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(
                        new Proxy(Proxy.Type.HTTP, closed.getLocalSocketAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        host.contextItem(3, R.string.audio_context_menu_track_info);
        assertEquals("Live radio", dialogText(R.id.title_text));
        assertEquals(View.GONE,
                ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("The stream server's live stream.", dialogText(R.id.description_text));
    }
}
