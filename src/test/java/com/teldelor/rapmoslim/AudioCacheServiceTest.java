package com.teldelor.rapmoslim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService with FileDownloader, AudioCacheLoader and AudioCacheSaver, run as Android runs
 * them: each started intent goes, parcelled, to the running instance of its service (created when
 * there is none), and the services' broadcasts reach the registered receivers on the main looper.
 * The files are served by a server on 127.0.0.1 that the test starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final byte[] AUDIO = "OggS fake audio".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private HttpServer server;
    private String base;
    private volatile String accept;
    private int startId;
    private final CountDownLatch released = new CountDownLatch(1);

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/audio/", exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            boolean slow = exchange.getRequestURI().getPath().endsWith("slow.ogg");
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(AUDIO);
            exchange.getResponseBody().flush();
            try {
                if (slow) {
                    released.await(10, TimeUnit.SECONDS);
                    exchange.getResponseBody().write(AUDIO);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        server.createContext("/missing.ogg", exchange -> {
            byte[] page = "<html>Not here</html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        released.countDown();
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        server.stop(0);
    }

    @Test
    public void downloadThenDelete() throws Exception {
        String uri = base + "/audio/a.ogg";
        AudioCacheService cache = command(AudioCacheService.ACTION_DOWNLOAD, uri);
        awaitBroadcast(AudioCacheService.ACTION_DOWNLOADED);
        assertEquals("audio/*", accept);
        assertEquals(CacheState.DOWNLOADED, cache.getStatus(uri));
        assertTrue(cache.isCached(uri));
        File file = new File(cache.getPath(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));

        command(AudioCacheService.ACTION_DELETE, uri);
        Intent deleted = awaitBroadcast(AudioCacheService.ACTION_DELETED);
        assertEquals(uri, deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        assertEquals(CacheState.READY, cache.getStatus(uri));
    }

    @Test
    public void anErrorPageIsNotKept() {
        String uri = base + "/missing.ogg";
        AudioCacheService cache = command(AudioCacheService.ACTION_DOWNLOAD, uri);
        awaitBroadcast(AudioCacheService.ACTION_ERROR);
        assertEquals(CacheState.ERROR, cache.getStatus(uri));
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getPath(uri)).exists());
    }

    @Test
    public void cancelStopsARunningDownload() {
        String uri = base + "/audio/slow.ogg";
        AudioCacheService cache = command(AudioCacheService.ACTION_DOWNLOAD, uri);
        awaitBroadcast(AudioCacheService.ACTION_DOWNLOADING);
        File partial = new File(cache.getPath(uri));
        await(partial::exists);
        cache.cancelDownload(uri);
        runStartedServices();
        released.countDown();
        await(() -> cache.getStatus(uri) == CacheState.CANCELLED);
        assertFalse(partial.exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void switchCacheSavesOneScreensMapAndLoadsAnothers() {
        String uri = base + "/audio/a.ogg";
        AudioCacheService cache = command(AudioCacheService.ACTION_START, null);
        cache.switchCache("Audio72901_cache.dat");
        await(() -> "Audio72901_cache.dat".equals(cache.cacheFileName));
        cache.setItemSize(uri, 1234);

        cache.switchCache("Audio72905_cache.dat");
        await(() -> "Audio72905_cache.dat".equals(cache.cacheFileName));
        assertFalse(cache.hasItem(uri));
        assertTrue(app.getFileStreamPath("Audio72901_cache.dat").exists());

        cache.switchCache("Audio72901_cache.dat");
        await(() -> "Audio72901_cache.dat".equals(cache.cacheFileName));
        assertEquals(1234, cache.getItem(uri).size);
        // The loaded map reports its changes again.
        cache.setItemStatus(uri, CacheState.PAUSED);
        Intent change = awaitBroadcast(AudioCacheService.ACTION_STATUS_CHANGE);
        assertEquals("PAUSED", change.getStringExtra(AudioCacheService.EXTRA_STATUS));
    }

    /**
     * Starts AudioCacheService with a command, as the screens do when it is not bound, and
     * returns the running instance.
     */
    private AudioCacheService command(String action, String uri) {
        app.startService(new Intent(action).setClass(app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        runStartedServices();
        return (AudioCacheService) running.get(AudioCacheService.class.getName()).get();
    }

    /**
     * Android's part: hands each started intent to the running instance of its service.
     */
    @SuppressWarnings("unchecked")
    private void runStartedServices() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            Parcel parcel = Parcel.obtain();
            started.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent intent = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            intent.setExtrasClassLoader(getClass().getClassLoader());
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
                controller = null;
            }
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(
                            (Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                running.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Runs the main looper and the started services until the condition holds.
     */
    private void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private Intent awaitBroadcast(String action) {
        Intent[] found = new Intent[1];
        await(() -> {
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if (action.equals(intent.getAction())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}
