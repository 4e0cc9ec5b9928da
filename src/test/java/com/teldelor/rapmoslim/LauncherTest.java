package com.teldelor.rapmoslim;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void listsTheScreensByTitleAndOpensTheOneTapped() {
        Object[][] screens = {
                {Audio72901.class, R.string.audio72901_label},
                {Audio72904.class, R.string.audio72904_label},
                {Audio72905.class, R.string.audio72905_label},
                {Audio72906.class, R.string.audio72906_label},
                {Audio72907.class, R.string.audio72907_label},
                {Audio72908.class, R.string.audio72908_label},
                {Audio72909.class, R.string.audio72909_label},
                {Audio72910.class, R.string.audio72910_label},
        };
        Application app = RuntimeEnvironment.getApplication();
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Launcher.class.getName(), main.getComponent().getClassName());
        Launcher launcher = Robolectric.buildActivity(Launcher.class, main).setup().get();
        ListView list = launcher.getListView();
        assertEquals(screens.length, list.getCount());
        for (int i = 0; i < screens.length; i++) {
            assertEquals(app.getString((Integer) screens[i][1]), list.getItemAtPosition(i));
            shadowOf(list).performItemClick(i);
            Intent started = shadowOf(launcher).getNextStartedActivity();
            assertEquals(((Class<?>) screens[i][0]).getName(), started.getComponent().getClassName());
        }
    }
}
