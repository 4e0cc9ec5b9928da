/*
 * Robolectric test that builds the about dialog against the test application and shows it so its
 * views exist. It then checks that the version label reads "Version 1.0" and that the analytics
 * notice is GONE.
 */
package com.teldelor.rapmoslim;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutDialogFactoryTest {

    @Test
    public void showsTheAppsVersion() {
        AlertDialog dialog = AboutDialogFactory.createDialog(RuntimeEnvironment.getApplication());
        dialog.show();
        assertEquals("Version 1.0", ((TextView) dialog.findViewById(R.id.app_version)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.analytics_notice).getVisibility());
    }
}
