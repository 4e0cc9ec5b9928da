/*
 * Runs on the IntentService worker thread: it takes the parcelled map and the file name from the
 * intent, replaces that app-private file with the output of map.write, and reports the outcome in
 * a broadcast carrying the same file name.
 */
package com.teldelor.rapmoslim;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map AUDIO_CACHE of AudioCacheService to the app-private file FILENAME and
 * broadcasts SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "com.teldelor.rapmoslim.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The key is the same string that AudioCacheLoader uses for its map extra.
        AudioCacheMap map = intent.getParcelableExtra("com.teldelor.rapmoslim.extra.AUDIO_CACHE");
        String action = "SAVED";
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                openFileOutput(fileName, MODE_PRIVATE)))) {
            map.write(out);
        } catch (IOException e) {
            // try-with-resources closes the stream inside the try, so a failure while flushing on
            // close also ends in ERROR.
            action = "ERROR";
        }
        sendBroadcast(new Intent(BROADCAST + action).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, fileName));
    }
}
