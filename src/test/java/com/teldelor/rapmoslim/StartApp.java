/*
 * Drives the app end to end on the JVM. A child JVM runs AudioHost, and its first printed line
 * signals that it is ready. The launcher is then built and set up, a row click is simulated, and
 * the activity it asked to start is handed to ScreenHost. The finally block closes the host and
 * destroys the server even when a step throws, so a failed run leaves no server process holding
 * the port.
 */
package com.teldelor.rapmoslim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Starts the app here, Robolectric being its host (not a test; run by name, see the README's
 * Start): starts the stand-in server stubs/AudioHost.java on localhost:8765, opens the app's
 * launch activity, taps the row of the screen that -Dscreen names (default Audio72901), opens the
 * screen with the intent the tap started, through ScreenHost, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The value must equal one of the strings in R.array.launcher_screens exactly, because
        // indexOf compares them case-sensitively.
        String screen = System.getProperty("screen", "Audio72901");
        // Runs the server's source file with the same Java installation as this JVM, resolved
        // against the working directory. Error output is merged into standard output, so a startup
        // error becomes the line read below.
        Process server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/AudioHost.java").redirectErrorStream(true).start();
        ScreenHost host = null;
        try {
            // Blocks until the server prints its first line. A server that exits without printing
            // gives null, and an error line fails the prefix check; both end the run.
            String started = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            if (started == null || !started.startsWith("AudioHost serving")) {
                throw new IllegalStateException("stubs/AudioHost.java did not start: " + started);
            }
            // A device decodes what the stand-in's playlists list; the screen's own tracks
            // ScreenHost registers.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));

            Application app = RuntimeEnvironment.getApplication();
            Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // setup() takes the launcher through create, start, resume and visible, so its list
            // and adapter exist before the click.
            ListActivity launcher = Robolectric.buildActivity(activity(main), main).setup().get();
            // The row index is the screen's position in launcher_screens, which assumes the
            // launcher lists its rows in that array's order.
            int row = Arrays.asList(launcher.getResources().getStringArray(R.array.launcher_screens))
                    .indexOf(screen);
            if (row < 0) {
                throw new IllegalArgumentException("no screen " + screen + " in the launcher");
            }
            // The click goes through the list's item-click listener, so the launcher itself
            // chooses the intent. getNextStartedActivity then returns that intent, or null if
            // nothing was started.
            shadowOf(launcher.getListView()).performItemClick(row);
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            host = new ScreenHost(activity(intent), intent, null);
            print(host.activity);
        } finally {
            if (host != null) {
                host.close();
            }
            server.destroy();
        }
    }

    /** The activity that the intent names, as Android resolves it. */
    private static Class<? extends ListActivity> activity(Intent intent) throws ClassNotFoundException {
        // Needs an explicit component: getComponent() is null for an implicit intent, and this
        // line then throws. asSubclass throws ClassCastException for an activity that is not a
        // ListActivity.
        return Class.forName(intent.getComponent().getClassName()).asSubclass(ListActivity.class);
    }

    /**
     * Prints the title, then one line per adapter row with "> " marking an activated row, then the
     * controls line. Rows are built fresh through getView with no recycled view, so their state
     * comes from the adapter.
     */
    private static void print(ListActivity activity) {
        System.out.println(activity.getTitle());
        ListAdapter rows = activity.getListAdapter();
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            View row = rows.getView(i, null, activity.getListView());
            System.out.println((row.isActivated() ? "> " : "  ") + texts(row));
        }
        // The controls are taken to be everything inside track_title's parent, printed on one
        // line. Whether the pause button is shown decides between [playing] and [paused].
        View controls = (View) activity.findViewById(R.id.track_title).getParent();
        System.out.println(texts(controls) + (activity.findViewById(R.id.pause).isShown()
                ? "  [playing]" : "  [paused]"));
    }

    /** The texts that the view shows, in their order. */
    private static String texts(View view) {
        // An invisible or gone view contributes nothing, and neither do its children, because the
        // walk stops here.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Button and the other TextView subclasses end here too, so button labels appear among the
        // texts.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder shown = new StringBuilder();
        // Walks the children depth-first in their order and skips empty texts so no doubled
        // separators appear; children "A", "" and "B" give "A  B".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            if (!text.isEmpty()) {
                shown.append(shown.length() > 0 ? "  " : "").append(text);
            }
        }
        return shown.toString();
    }
}
