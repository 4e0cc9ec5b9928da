/*
 * Runs SetRingtoneService once per test through Robolectric's IntentService controller. It then
 * checks the one broadcast the service sends back, and what the service leaves in the ringtone
 * defaults and MediaStore. The helper run builds the intent, handles it synchronously and returns
 * the action of the first recorded broadcast. Robolectric gives each test a fresh application, so
 * no broadcast from an earlier test can be read first.
 */
package com.teldelor.rapmoslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;

/**
 * SetRingtoneService run as Android runs an IntentService, with the extras the screens' context
 * menus put in.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Robolectric's application for the current test: the context the intent targets, and the
     * receiver whose broadcasts are read back.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The item is an ASSET, so its path is read inside the folder given as AUDIO_FOLDER. With
     * Audio72901, "tone1.ogg" names src/main/assets/Audio72901/tone1.ogg, as the first test's size
     * check relies on.
     */
    private String run(String uri, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra("com.teldelor.rapmoslim.SetRingtoneService.AUDIO_ITEM",
                        new AudioItem(uri, "Low tone", "", TrackType.ASSET))
                .putExtra("com.teldelor.rapmoslim.SetRingtoneService.AUDIO_FOLDER", "Audio72901")
                .putExtra("com.teldelor.rapmoslim.SetRingtoneService.RINGTONE_TYPE", type);
        // create() followed by handleIntent() runs the service's handling on the test thread, so
        // it has finished and broadcast before the next line reads the recorded intents.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // Only the first recorded broadcast is read, and it must carry CATEGORY_DEFAULT; if
        // nothing was broadcast, get(0) throws instead of failing an assertion.
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.CATEGORY_DEFAULT, sent.getCategories().iterator().next());
        return sent.getAction();
    }

    @Test
    public void aBundledTrackBecomesTheNotificationSound() throws Exception {
        // TYPE_NOTIFICATION has to decide both the IS_NOTIFICATION flag and the notifications
        // folder that are checked below.
        assertEquals(SetRingtoneService.RINGTONE_SET_ACTION, run("tone1.ogg", RingtoneManager.TYPE_NOTIFICATION));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        InputStream in = app.getContentResolver().openInputStream(sound);
        // The size of the asset file on disk is compared with available() on the copied sound, so
        // the check relies on the resolver reporting the whole copied length at once.
        assertEquals(new File("src/main/assets/Audio72901/tone1.ogg").length(), in.available());
        in.close();
        Cursor row = app.getContentResolver().query(sound, null, null, null, null);
        row.moveToFirst();
        assertEquals("Low tone", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
        assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)));
        // IS_RINGTONE staying 0 shows the service sets only the flag of the requested type.
        assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
        assertTrue(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH))
                .startsWith(Environment.DIRECTORY_NOTIFICATIONS));
        row.close();
    }

    @Test
    public void aTrackThatCannotBeReadIsAnError() {
        // A missing asset must give ERROR_ACTION, and the alarm default must still be null
        // afterwards, so a failed read leaves no default behind.
        assertEquals(SetRingtoneService.ERROR_ACTION, run("missing.ogg", RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
