/*
 * Stand-in for the audio host and live-stream server that the shipped playlists name
 * (http://localhost:8765/); not part of the app. It serves the files of its folder (remote audio
 * under /audio/, .m3u and .pls playlists under /playlists/), answers /stream with an endless audio
 * stream that loops the folder's audio files paced by BITRATE, and answers /7.html with the stream
 * server's status line computed from its own state: current listeners, status, peak, max, unique
 * listeners, bitrate, song title.
 *
 * Start: java stubs/AudioHost.java [port] [folder]   (default 8765 and stubs/www; port 0 takes a free one)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AudioHost {
    /** kbit/s of the stream; the tones in stubs/www were made at about this rate. */
    static final int BITRATE = 16;
    static final int MAX_LISTENERS = 32;

    private final Path folder;
    // The station airs its loop from its start on, listened to or not.
    private final long onAirSince = System.nanoTime();
    // One entry an open stream: its client's address.
    private final List<InetAddress> listeners = new ArrayList<>();
    private int peak;

    AudioHost(Path folder) {
        this.folder = folder.toAbsolutePath().normalize();
    }

    public static void main(String[] args) throws IOException {
        AudioHost host = new AudioHost(Paths.get(args.length > 1 ? args[1] : "stubs/www"));
        HttpServer server = HttpServer.create(
                new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8765), 0);
        server.createContext("/", host::serveFile);
        server.createContext("/stream", host::stream);
        server.createContext("/7.html", host::status);
        // Each open stream holds its thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("AudioHost serving " + host.folder + " on http://127.0.0.1:"
                + server.getAddress().getPort() + "/");
    }

    private static String contentType(Path file) {
        String name = file.getFileName().toString().toLowerCase();
        if (name.endsWith(".ogg")) return "audio/ogg";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".m3u")) return "audio/x-mpegurl";
        if (name.endsWith(".pls")) return "audio/x-scpls";
        return "application/octet-stream";
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (file.startsWith(folder) && Files.isRegularFile(file)) {
            reply(exchange, 200, contentType(file), Files.readAllBytes(file));
        } else {
            reply(exchange, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The audio files the stream loops, in name order. */
    private List<Path> tracks() throws IOException {
        try (Stream<Path> files = Files.walk(folder)) {
            return files.filter(file -> file.toString().matches(".*\\.(ogg|mp3)")).sorted().collect(Collectors.toList());
        }
    }

    /** Which of the tracks is on air now, by the station's clock. */
    private int onAir(List<Path> tracks) throws IOException {
        long total = 0;
        for (Path track : tracks) total += Files.size(track);
        long at = (System.nanoTime() - onAirSince) / 1_000_000 * BITRATE / 8 % Math.max(total, 1);
        int index = 0;
        while (index < tracks.size() - 1 && at >= Files.size(tracks.get(index))) {
            at -= Files.size(tracks.get(index++));
        }
        return index;
    }

    private void stream(HttpExchange exchange) throws IOException {
        List<Path> tracks = tracks();
        InetAddress client = exchange.getRemoteAddress().getAddress();
        synchronized (this) {
            if (tracks.isEmpty() || listeners.size() >= MAX_LISTENERS) client = null;
            else listeners.add(client);
            peak = Math.max(peak, listeners.size());
        }
        if (client == null) {
            reply(exchange, 503, "text/plain", "No stream to join\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int bytesPerSecond = BITRATE * 1000 / 8;
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", contentType(tracks.get(0)));
            exchange.sendResponseHeaders(200, 0);
            long start = System.nanoTime();
            long sent = 0;
            // The listener joins at the start of the track on air, where a player can begin decoding.
            for (int index = onAir(tracks); ; index = (index + 1) % tracks.size()) {
                byte[] audio = Files.readAllBytes(tracks.get(index));
                for (int offset = 0; offset < audio.length; offset += bytesPerSecond / 4) {
                    int length = Math.min(bytesPerSecond / 4, audio.length - offset);
                    out.write(audio, offset, length);
                    out.flush();
                    sent += length;
                    long ahead = sent * 1000 / bytesPerSecond - (System.nanoTime() - start) / 1_000_000;
                    if (ahead > 0) Thread.sleep(ahead);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The listener closed the stream.
        } finally {
            synchronized (this) {
                listeners.remove(client);
            }
        }
    }

    /**
     * This status page answers every client whatever its User-Agent, whereas the stream server
     * that the status line imitates, like the server in TrackInfoLoadersTest, answers only browser
     * agents and refuses the rest.
     */
    private void status(HttpExchange exchange) throws IOException {
        List<Path> tracks = tracks();
        String line;
        synchronized (this) {
            line = listeners.size() + "," + (tracks.isEmpty() ? 0 : 1) + "," + peak + "," + MAX_LISTENERS + ","
                    + new HashSet<>(listeners).size() + "," + BITRATE + ","
                    + (tracks.isEmpty() ? "" : tracks.get(onAir(tracks)).getFileName());
        }
        reply(exchange, 200, "text/html; charset=UTF-8",
                ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }
}
