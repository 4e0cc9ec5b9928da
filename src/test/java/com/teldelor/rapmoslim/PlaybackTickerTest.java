package com.teldelor.rapmoslim;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTickerTest {
    private int runs;

    @Test
    public void runsRepeatedlyFromStartUntilStop() {
        PlaybackTicker ticker = new PlaybackTicker(() -> runs++);
        ticker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(3, runs);
        ticker.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(3, runs);
    }
}
