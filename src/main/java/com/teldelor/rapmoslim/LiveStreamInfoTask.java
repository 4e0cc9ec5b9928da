/*
 * An AsyncTask that fetches the /7.html page from the stream's host and parses its comma-separated
 * line into ShoutcastMetadata. Any failure yields the shared empty instance. The result reaches
 * the LookupCallback only if the task was not cancelled; onCancelled also drops the callback.
 */
package com.teldelor.rapmoslim;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's /7.html page and delivers it unless cancelled
 * first. The page holds one line: current listeners, status, peak, max, unique listeners,
 * bitrate, song title.
 */
final class LiveStreamInfoTask extends AsyncTask<String, Void, ShoutcastMetadata> implements LoadTask {
    /**
     * Not final, because onCancelled clears it so that no result can reach it.
     */
    private LookupCallback listener;

    LiveStreamInfoTask(LookupCallback listener) {
        this.listener = listener;
    }

    @Override
    protected final ShoutcastMetadata doInBackground(String... streamUrls) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrls[0]);
            // Keeps protocol, host and port and swaps the path. A URL with no port gives -1, which
            // means the protocol's default.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // The server answers this page only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Ten seconds each for the connect and for every read.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                page.write(buffer, 0, n);
            }
            in.close();
            // The title is the last field and may itself hold commas.
            String[] fields = page.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
            // Numbers are passed in page order. A field that is not a number, or fewer than seven
            // fields, throws and ends in the empty result.
            return new ShoutcastMetadata(Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (Exception e) {
            // Unreachable server, error page or a line of another form.
            return ShoutcastMetadata.empty();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    protected final void onCancelled() {
        listener = null;
    }

    @Override
    protected final void onPostExecute(ShoutcastMetadata metadata) {
        // Both checks are needed: a cancelled task gets no result, and a cleared listener is never
        // called.
        if (!isCancelled() && listener != null) {
            listener.onMetadataReceived(metadata);
        }
    }
}
