/*
 * An IntentService that downloads one cache file per queued intent. onStartCommand watches on the
 * main thread for a CANCEL naming the URI in flight and sets the shared volatile flag that the
 * copy loop checks. Each download broadcasts DOWNLOADING, then DOWNLOADED with the autoplay extra
 * passed on, CANCELLED, or ERROR with the exception message. A file cut short by a cancel or an
 * error is deleted.
 */
package com.teldelor.rapmoslim;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads files for AudioCacheService one at a time on its worker thread: FROM_URI into
 * TO_PATH, asking with the ACCEPT_HEADER it is given and refusing an answer whose type is one of
 * UNACCEPTABLE_MIME_TYPES (an error page). It broadcasts DOWNLOADING, then DOWNLOADED,
 * CANCELLED or ERROR; a file that is not complete is deleted. CANCEL is taken in onStartCommand,
 * on the main thread, because in the queue it would only come after the download it cancels.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.teldelor.rapmoslim.FileDownloader.action.CANCEL";
    /**
     * Result actions are this prefix plus a state name, for example the prefix followed by
     * DOWNLOADED.
     */
    private static final String BROADCAST = "com.teldelor.rapmoslim.FileDownloader.broadcast.";
    /**
     * Applies to the connect and to each read separately, 15 seconds apiece.
     */
    private static final int TIMEOUT_MILLISECS = 15000;

    /**
     * Written on the worker thread and read on the main thread, hence volatile; null between
     * downloads.
     */
    private volatile String downloadingUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            // A CANCEL only takes effect while its URI is the one downloading; one for a download
            // still queued is ignored.
            if (fromUri != null && fromUri.equals(downloadingUri)) {
                cancelled = true;
            }
        }
        // A CANCEL is queued too, where it does nothing, so that the service still stops once
        // its queue is done.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        File file = new File(toPath);
        // Reset before the URI is published, so a cancel meant for the previous download cannot
        // carry over.
        cancelled = false;
        downloadingUri = fromUri;
        sendBroadcast(result("DOWNLOADING", fromUri, toPath));
        try {
            download(intent, fromUri, file);
            // A cancel ends the copy early without an exception, so the partial file is removed
            // here.
            if (cancelled) {
                file.delete();
                sendBroadcast(result("CANCELLED", fromUri, toPath));
            } else {
                sendBroadcast(result("DOWNLOADED", fromUri, toPath).putExtra(
                        AudioCacheService.EXTRA_AUTOPLAY,
                        intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)));
            }
        } catch (IOException e) {
            file.delete();
            // String.valueOf turns a null exception message into the text "null" rather than a
            // missing extra.
            sendBroadcast(result("ERROR", fromUri, toPath).putExtra(
                    AudioCacheService.EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage())));
        } finally {
            downloadingUri = null;
        }
    }

    /**
     * Copies until the end of the answer or a cancel; nothing is written for a refused answer.
     */
    private void download(Intent intent, String fromUri, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLISECS);
        connection.setReadTimeout(TIMEOUT_MILLISECS);
        String accept = intent.getStringExtra("com.teldelor.rapmoslim.extra.ACCEPT_HEADER");
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        try {
            // Any status but 200, redirects included, becomes an IOException and so an ERROR
            // broadcast.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(fromUri + ": HTTP " + connection.getResponseCode());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                    "com.teldelor.rapmoslim.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the bare type is compared. For example, "text/HTML; charset=UTF-8" becomes
            // "text/html" before the lookup.
            if (type != null && unacceptable != null && unacceptable.contains(
                    type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException(fromUri + ": refused type " + type);
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                // The flag is checked before each read, so a cancel stops the copy within one
                // buffer.
                for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // Both streams are closed even when a read or write throws; the output is closed
                // first.
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static Intent result(String name, String fromUri, String toPath) {
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri)
                .putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
    }
}
