/*
 * Handles one request at a time on IntentService's worker thread. It reads the track, its asset
 * folder and the sound type from the extras, writes the bytes through the media store, and makes
 * the new entry the default for that type. The result is reported only by broadcast, so a caller
 * learns the outcome from the action it receives.
 */
package com.teldelor.rapmoslim;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it (a bundled
 * asset or a remote file) into the public folder for that kind of sound, adds it to the media
 * store as such a sound and sets it. Broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM = "com.teldelor.rapmoslim.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.teldelor.rapmoslim.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.teldelor.rapmoslim.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Actions of the result broadcast, sent with CATEGORY_DEFAULT and no extras.
     */
    static final String RINGTONE_SET_ACTION = "com.teldelor.rapmoslim.SetRingtoneService.RINGTONE_SET";
    static final String ERROR_ACTION = "com.teldelor.rapmoslim.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as the error action and becomes RINGTONE_SET_ACTION only after the last step, so
        // any exception leads to the error broadcast.
        String action = ERROR_ACTION;
        try {
            // A request without an item fails at getUri below and so also ends in ERROR.
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // A missing type counts as a ringtone.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            String uri = item.getUri();

            // Notifications go to the notifications folder and alarms to the alarms folder. Every
            // other value, ringtone or not, goes to the ringtones folder.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : Environment.DIRECTORY_RINGTONES;
            String name = uri.substring(uri.lastIndexOf('/') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
            // Exactly one flag is true for the three known types; any other type sets all three to
            // false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            File file = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store makes the file in the public folder and hands it out to write.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                // Before Q, the file is written directly into the public folder and its path is
                // given to the media store as DATA. If the folder can't be made, opening the file
                // fails and the request ends in ERROR.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            // The source is opened before anything is inserted, so an unreadable track adds no
            // media store row. An asset is read from folder/uri when a folder is given; any other
            // item is read from its URL.
            InputStream in = !item.isAsset() ? new URL(uri).openStream()
                    : getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + uri : uri);
            Uri sound;
            try {
                // On Q the insert creates the file, and the stream is then opened on the returned
                // row. Before Q, the row points at the file written next.
                sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                OutputStream out = file != null ? new FileOutputStream(file)
                        : getContentResolver().openOutputStream(sound);
                try {
                    byte[] buffer = new byte[8192];
                    // Copies until read reports the end of the stream.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    // The output is closed before the input, and each is closed even if the copy
                    // fails.
                    out.close();
                }
            } finally {
                in.close();
            }
            // Makes the new entry the default for this type. If the setting is refused, the
            // exception also ends in ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            action = RINGTONE_SET_ACTION;
        } catch (Exception e) {
            // Any failure, an unreadable track as much as a refused setting, is an ERROR.
        }
        // Sent exactly once per request, whatever the outcome.
        sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
