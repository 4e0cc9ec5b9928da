/*
 * Opens Audio72909 through ScreenHost in every test. The tests check refresh from an empty start
 * along with its action view, and the refusals of the ringtone, notification and alarm checks.
 * They also check the live stream's track info when its server is down or its lookup is cancelled.
 * Manager status is seeded before open(), and environment changes are made after it. refreshItem()
 * first opens the options menu, so the private refreshItem field exists before it is read.
 */
package com.teldelor.rapmoslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.actionbarsherlock.view.MenuItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * What only Audio72909 has, and its error paths; the jobs every screen shares are in
 * ScreenJobsTest. Rows: 0 and 1 bundled tones, 2 a remote file, 3 the live stream, 4 the tone the
 * remote playlist lists.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio72909Test {

    private ScreenHost host;
    private Audio72909 activity;

    private void open() throws Exception {
        host = new ScreenHost(Audio72909.class);
        activity = (Audio72909) host.activity;
    }

    @After
    public void close() {
        host.close();
    }

    /** The refresh item of the options menu, which the window creates on its first use. */
    private MenuItem refreshItem() {
        // Called only for its side effect of making the window build the menu.
        host.option(0);
        return ReflectionHelpers.getField(activity, "refreshItem");
    }

    @Test
    public void withoutAPlaylistTheControlsRefuseUntilRefreshExpandsIt() throws Exception {
        // The screen opens while its manager is still expanding: it asks for nothing and waits.
        RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.teldelor.rapmoslim.Audio72909.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        open();
        // While the manager is expanding, the refresh item shows its action view and the list is
        // empty.
        assertNotNull(refreshItem().getActionView());
        assertEquals(0, host.list().getCount());
        host.click(R.id.next);
        assertEquals(activity.getString(R.string.error_no_playlist), host.toast());
        ShadowToast.reset();
        host.click(R.id.prev);
        assertEquals(activity.getString(R.string.error_no_playlist), host.toast());
        ShadowToast.reset();
        // Group 4 on row 0 also refuses, and playback stays stopped.
        host.contextGroup(4, 0);
        assertEquals(activity.getString(R.string.error_no_playlist), host.toast());
        assertTrue(host.audio.isStopped());

        host.option(R.id.refresh);
        assertEquals(5, host.list().getCount());
        // After refresh the action view is gone; refreshItem() reopens the menu but reads the same
        // field.
        assertNull(refreshItem().getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio72909_PlaylistManager.readStatus(activity));
        // The first show's autoplay waited for the playlist.
        assertTrue(host.audio.isPlaying());
        assertEquals("Low tone", host.audio.getNowPlayingText());
    }

    @Test
    public void ringtoneChecksRefuseWithTheirToast() throws Exception {
        open();
        // Row 99 lies past the list, so groups 2 and 4 both toast the invalid-item error.
        host.contextGroup(2, 99);
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), host.toast());
        ShadowToast.reset();
        host.contextGroup(4, 99);
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), host.toast());

        // A device without a phone takes notification sounds, not ringtones.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Group 1 on row 0 refuses without a phone, while the notification-sound item on row 0
        // still returns one item.
        assertTrue(host.contextGroup(1, 0).isEmpty());
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), host.toast());
        assertEquals(1, host.contextItem(0, R.string.audio_context_menu_notification_sound).size());

        // With storage removed, the alarm-sound item returns nothing and toasts the storage error
        // naming the alarm sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertTrue(host.contextItem(0, R.string.audio_context_menu_alarm_sound).isEmpty());
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.alarm_sound)), host.toast());
    }

    @Test
    public void trackInfoOfAnUnreachableStreamServerShowsTheTitleOnly() throws Exception {
        open();
        // With the host down, row 3's track info still opens a dialog, but with no stream status.
        host.hostDown();
        host.contextItem(3, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Live radio", host.dialogText(R.id.title_text));
        assertNull(host.dialogText(R.id.shoutcast_text));
        assertEquals("The stream server's live stream.", host.dialogText(R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogDropsTheLookup() throws Exception {
        open();
        // The lookup waits, as a slow server makes it wait.
        List<Runnable> lookups = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        // Row 3's track info queues its lookup in the list while the progress dialog is showing.
        host.contextItem(3, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertNotNull(activity.infoTask);
        // Cancelling clears infoTask before the held lookup runs.
        progress.cancel();
        host.run();
        assertNull(activity.infoTask);
        lookups.forEach(Runnable::run);
        host.run();
        // After the late lookup, the progress dialog is still the latest dialog and
        // showingTrackInfo stays false.
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertFalse(activity.showingTrackInfo);
    }
}
