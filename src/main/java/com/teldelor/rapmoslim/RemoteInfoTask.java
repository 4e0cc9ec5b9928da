/*
 * Runs off the main thread to read the tags at one URI. It delivers them to the listener on the
 * main thread only if the task was not cancelled. Any failure to reach or decode the track yields
 * TrackInfo.empty() rather than an error.
 */
package com.teldelor.rapmoslim;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of a remote track, as MetadataLoader does for a bundled one, and delivers them
 * unless cancelled first.
 */
final class RemoteInfoTask extends AsyncTask<String, Void, TrackInfo> implements LoadTask {
    /**
     * Not final, because onCancelled clears it.
     */
    private TrackInfoCallback2 listener;

    RemoteInfoTask(TrackInfoCallback2 listener) {
        this.listener = listener;
    }

    @Override
    protected final TrackInfo doInBackground(String... uris) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The retriever fetches only what it needs of the track over HTTP.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return MetadataLoader.readTags(retriever);
        } catch (RuntimeException e) {
            // An unreachable or undecodable track gives the empty result.
            return TrackInfo.empty();
        } finally {
            // Released whether reading succeeded or not; an error while releasing is ignored so
            // the result stands.
            try { retriever.release(); } catch (java.io.IOException ignored) { }
        }
    }

    @Override
    protected final void onCancelled() {
        // With the listener gone, nothing can be delivered even if a result arrives.
        listener = null;
    }

    @Override
    protected final void onPostExecute(TrackInfo info) {
        // Checks both the framework's cancel flag and the cleared listener before calling back.
        if (!isCancelled() && listener != null) {
            listener.onMetadataLoaded(info);
        }
    }
}
