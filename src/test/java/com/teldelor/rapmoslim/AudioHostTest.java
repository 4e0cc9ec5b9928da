package com.teldelor.rapmoslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class AudioHostTest {
    /** The stand-in's status line as the app reads it. */
    private static ShoutcastMetadata status(String base) {
        return new LiveStreamInfoTask(null).doInBackground(base + "stream");
    }

    @Test
    public void statusPageFollowsTheOpenStreams() throws Exception {
        // Started by its README command, on a free port.
        Process host = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/AudioHost.java", "0", "stubs/www").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try {
            String started = new BufferedReader(new InputStreamReader(host.getInputStream())).readLine();
            String base = started.substring(started.indexOf("http://127.0.0.1:"));
            HttpURLConnection stream = (HttpURLConnection) new URL(base + "stream").openConnection();
            assertTrue(stream.getInputStream().read() >= 0);
            ShoutcastMetadata open = status(base);
            assertEquals(1, open.getCurrentListeners());
            assertEquals(1, open.getStatus());
            assertEquals(1, open.getPeakListeners());
            assertEquals(1, open.getUniqueListeners());
            assertEquals(16, open.getBitrate());
            assertTrue(open.getStreamTitle().matches("remote\\d\\.ogg"));
            stream.disconnect();
            ShoutcastMetadata closed = status(base);
            for (int tries = 0; closed.getCurrentListeners() > 0 && tries < 20; tries++) {
                Thread.sleep(250);
                closed = status(base);
            }
            assertEquals(0, closed.getCurrentListeners());
            assertEquals(0, closed.getUniqueListeners());
            assertEquals(1, closed.getPeakListeners());
        } finally {
            host.destroy();
        }
    }
}
