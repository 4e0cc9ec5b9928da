/*
 * Runs on the IntentService worker thread, one intent at a time: it opens the app-private file
 * named by the EXTRA_FILENAME extra, parses it with AudioCacheMap.read and broadcasts the result
 * with that same file name attached, so a receiver can tell which file the reply belongs to.
 */
package com.teldelor.rapmoslim;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a screen's cache map for AudioCacheService from the app-private file FILENAME and hands
 * it back in the LOADED broadcast, or broadcasts ERROR. A file not written yet loads as an empty
 * map, so that the service takes the name on and later saves to it.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.teldelor.rapmoslim.AudioCacheLoader.broadcast.";
    private static final String AUDIO_CACHE = "com.teldelor.rapmoslim.extra.AUDIO_CACHE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        Intent result = new Intent(BROADCAST + "LOADED");
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
            result.putExtra(AUDIO_CACHE, AudioCacheMap.read(in));
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before IOException, its superclass; in the other
            // order a missing file would be reported as ERROR instead of as an empty map.
            result.putExtra(AUDIO_CACHE, new AudioCacheMap());
        } catch (IOException e) {
            // Only the action changes here; a failure inside read comes before putExtra, so such
            // an ERROR broadcast carries no map.
            result.setAction(BROADCAST + "ERROR");
        }
        sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, fileName));
    }
}
