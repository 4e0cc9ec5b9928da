/*
 * Maps a style name to its id through Resources.getIdentifier, searching only the app's own
 * package and only the "style" type.
 */
package com.teldelor.rapmoslim;

import android.content.Context;

/**
 * Turns a theme name into its style resource.
 */
final class ThemeHelper {

    /**
     * @return the style's resource id, 0 when the app has no style of that name
     */
    int resolveTheme(Context context, String name) {
        return context.getResources().getIdentifier(name, "style", context.getPackageName());
    }
}
