/*
 * Static helpers that the screens share for the action bar and the default options menu. Only the
 * home-as-up flag and the About item change anything; the theme arguments are accepted and ignored
 * throughout.
 */
package com.teldelor.rapmoslim;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * What every screen does alike with its action bar and the items of default_options_menu.
 */
final class MenuHelper {
    // Dialog 0 is the About dialog of every screen.
    private static final int DIALOG_ABOUT = 0;

    private MenuHelper() {
    }

    /**
     * The app's name, which a share text falls back to.
     */
    static String getAppTitle(Context context, int themeId) {
        // themeId is ignored, so every screen gets the same title.
        return context.getString(R.string.app_name);
    }

    /**
     * The app has one theme.
     */
    static int getThemeId(Context context) {
        // Always 0, a value the other helpers here ignore.
        return 0;
    }

    static void setupActionBar(ActionBar bar, boolean homeAsUp, int theme) {
        bar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    /**
     * The bar keeps the app theme's look.
     */
    static void applyTheme(Activity activity, ActionBar bar, int themeId) {
    }

    static void updateActionBar(ActionBar bar, int themeId) {
    }

    /**
     * Handles the items the screen leaves to it; false for any other.
     */
    static boolean handleOptionsItem(Activity activity, MenuItem item) {
        if (item.getItemId() == R.id.about) {
            // showDialog has the activity's own onCreateDialog build the dialog for id 0.
            activity.showDialog(DIALOG_ABOUT);
            return true;
        }
        // False tells the caller the item is still unhandled.
        return false;
    }
}
