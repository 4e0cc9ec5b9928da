/*
 * An AsyncTask that takes one path, deletes that file on a worker thread and passes the boolean
 * result to a FileDeleteCallback.
 */
package com.teldelor.rapmoslim;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached file off the main thread; its callback then finishes the bookkeeping on the
 * main thread.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    private final FileDeleteCallback callback;

    FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. File.delete returns false for a missing file as well as for
        // one it could not remove.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs on the main thread, so the callback may touch the cache service directly.
        callback.onFileDeleted(deleted);
    }
}
