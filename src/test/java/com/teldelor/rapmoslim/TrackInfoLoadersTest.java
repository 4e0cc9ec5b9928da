/*
 * Checks three background loaders, each delivering one result through a callback that stores it in
 * delivered. Each task is started with execute and waited on with get. The main looper is then
 * idled, so the result posted back to the main thread reaches the callback before the asserts run.
 * Stream status comes from a real local HttpServer; track tags come from Robolectric's
 * MediaMetadataRetriever shadow, which is fed per data source.
 */
package com.teldelor.rapmoslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoadersTest {
    private HttpServer server;
    /**
     * Written by each task's callback on the main looper, and read only after await has idled that
     * looper.
     */
    private Object delivered;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /** Starts a stream server on 127.0.0.1 whose status page answers browsers only. */
    private String startStreamServer(String statusLine) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers /7.html on the stream URL's host and port. Any User-Agent not starting with
        // Mozilla gets a 404 with the same body, so a task that sends no browser agent cannot read
        // the status line.
        server.createContext("/7.html", exchange -> {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = ("<html><body>" + statusLine + "</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(agent != null && agent.startsWith("Mozilla") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void await(AsyncTask<?, ?, ?> running) throws Exception {
        // get waits only for the background work and throws TimeoutException after 20 s. The
        // callback runs in the step posted to the main looper, which happens on idle().
        running.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveStreamStatusComesFromTheServersStatusPage() throws Exception {
        // The title holds a comma, so the parser must take the first six fields by position and
        // keep the rest as the title. That gives 12 current, status 1, peak 30, max 100, unique 9,
        // bitrate 128 and "Song, with a comma".
        String base = startStreamServer("12,1,30,100,9,128,Song, with a comma");
        await(new LiveStreamInfoTask(metadata -> delivered = metadata).execute(base + "/stream"));
        ShoutcastMetadata metadata = (ShoutcastMetadata) delivered;
        assertEquals("Song, with a comma", metadata.getStreamTitle());
        assertEquals(12, metadata.getCurrentListeners());
        assertEquals(1, metadata.getStatus());
        assertEquals(30, metadata.getPeakListeners());
        assertEquals(100, metadata.getMaxListeners());
        assertEquals(9, metadata.getUniqueListeners());
        assertEquals(128, metadata.getBitrate());
    }

    @Test
    public void liveStreamFailuresGiveTheEmptyStatus() throws Exception {
        String base = startStreamServer("not a status line");
        await(new LiveStreamInfoTask(metadata -> delivered = metadata).execute(base + "/stream"));
        // An unparseable line must give exactly the shared empty instance, which assertSame
        // checks, not an equal copy.
        assertSame(ShoutcastMetadata.empty(), delivered);
        // Once the server is stopped the connection fails, the second failure path. delivered is
        // cleared first, so the earlier empty result cannot pass the second assert.
        server.stop(0);
        delivered = null;
        await(new LiveStreamInfoTask(metadata -> delivered = metadata).execute(base + "/stream"));
        assertSame(ShoutcastMetadata.empty(), delivered);
    }

    @Test
    public void remoteTrackTagsOrTheEmptyResult() throws Exception {
        // The retriever reads remote tracks itself; register what a device would decode.
        String url = "http://127.0.0.1:8/audio/track.mp3";
        // No server listens on port 8; the shadow answers from the tags registered for this data
        // source. The source must therefore match the one RemoteInfoTask sets for the URL.
        DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        await(new RemoteInfoTask(info -> delivered = info).execute(url));
        TrackInfo info = (TrackInfo) delivered;
        assertEquals("Band", info.getArtist());
        assertEquals("Album", info.getAlbum());
        // The year passes through unchanged as the string "2016".
        assertEquals("2016", info.getYear());

        String unreachable = "http://127.0.0.1:9/audio/track.mp3";
        // Makes setDataSource on this source throw, as for an unreachable host; the task must turn
        // that into the shared empty TrackInfo.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreachable, new HashMap<String, String>()),
                new IllegalArgumentException("setDataSource failed"));
        await(new RemoteInfoTask(result -> delivered = result).execute(unreachable));
        assertSame(TrackInfo.empty(), delivered);
    }

    @Test
    public void bundledTrackTags() throws Exception {
        AssetFileDescriptor track = RuntimeEnvironment.getApplication().getAssets().openFd("Audio72901/tone1.ogg");
        // The shadow's key is the descriptor with its start offset and length, so MetadataLoader
        // must open the same AssetFileDescriptor range for the tags to be found.
        DataSource source = DataSource.toDataSource(track.getFileDescriptor(), track.getStartOffset(), track.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Tones");
        await(new MetadataLoader(info -> delivered = info).execute(track));
        TrackInfo info = (TrackInfo) delivered;
        // Both ARTIST and ALBUMARTIST are set and "Singer" is expected, so MetadataLoader takes
        // ARTIST first. RemoteInfoTask above gave "Band" from ALBUMARTIST when no ARTIST was
        // registered.
        assertEquals("Singer", info.getArtist());
        assertEquals("Tones", info.getGenre());
    }
}
