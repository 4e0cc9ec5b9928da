/*
 * A test fixture that one test builds once and then drives through its view, tap, option and menu
 * helpers, each of which ends in run(). The constructor's order matters: the HTTP server and
 * proxy, the decode entry for every source the screen may open, and the cache service's bind
 * answer must all exist before the activity is set up, because setup already binds and starts
 * playing. run() drains the main looper and the started services in turns, since a service started
 * in one turn may post work or start another. close() must follow every test, because the proxy
 * selector it sets is process-wide.
 */
package com.teldelor.rapmoslim;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.ListActivity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does for a screen test what Android does for a screen: starts the activity from its manifest
 * entry, answers bindService for AudioService (AudioServiceHost) and AudioCacheService, runs the
 * intents started for them, for the PlaylistManagers and for the cache's own services until
 * nothing is left, and lets the player decode the screen's bundled tracks and the data's remote
 * files as a device would. The data's stand-in host http://localhost:8765/ is answered by a
 * server on 127.0.0.1 that the host starts: a remote playlist lists {@link #LISTED}, /7.html
 * gives {@link #STATUS}, any other path a few bytes of audio (the server is the proxy for that
 * address, so the data and the code keep it). Background tasks run on the thread that starts
 * them; their results arrive through the main looper, as on a device. StartApp opens a screen
 * through it too, with the data's host answered by stubs/AudioHost itself.
 */
final class ScreenHost {

    /**
     * The data's URIs begin with this; the proxy selector compares scheme and authority against
     * it, so it must stay without a trailing slash.
     */
    static final String HOST = "http://localhost:8765";
    static final String LISTED = HOST + "/audio/listed.ogg";
    /**
     * Served as the body of /7.html; the live-stream track info test expects its trailing text in
     * the dialog's title.
     */
    static final String STATUS = "4,1,9,32,3,128,Song of the stream";

    final Application app = RuntimeEnvironment.getApplication();
    final AudioServiceHost audioHost = new AudioServiceHost();
    /**
     * The service instance held inside audioHost, so tests read playback state straight from it.
     */
    final AudioService audio = audioHost.service;
    final AudioCacheService cache;
    ActivityController<? extends ListActivity> controller;
    ListActivity activity;

    /**
     * Controllers of the services that are not IntentServices, keyed by class name, so each such
     * service keeps one instance across every start; the cache service is put in first.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * The process-wide selector in place before this host, which close() puts back.
     */
    private final ProxySelector proxySelector = ProxySelector.getDefault();
    private final HttpServer server;
    /**
     * Counts every startCommand, so each start gets a new id, beginning at 1.
     */
    private int startId;

    ScreenHost(Class<? extends ListActivity> screen) throws IOException {
        // Port 0 lets the system pick a free port; the proxy routes the data's host to it, so port
        // 8765 itself never has to be free.
        this(screen, null, HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
    }

    /**
     * Opens the screen with the intent that starts it (null: from its manifest entry alone). The
     * data's host is answered by server, or by the one at that address (StartApp) when it is null.
     */
    ScreenHost(Class<? extends ListActivity> screen, Intent intent, HttpServer server)
            throws IOException {
        this.server = server;
        // With a null server nothing is served or proxied here, and the data's host must answer at
        // its own address.
        if (server != null) {
            serveData();
        }
        // AsyncTask work then runs on the thread that calls execute, so its result is already
        // posted when the main looper is next idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // External storage reads as mounted for any code in the screen or services that checks its
        // state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Every asset descriptor becomes the key "apk@" plus its start offset, so each bundled
        // track gets its own decode entry; for example an asset at offset 4096 is looked up as
        // "apk@4096".
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        // The screen's simple name is both its asset folder and the prefix of its resource arrays,
        // for example Audio72904_track_files.
        String folder = screen.getSimpleName();
        for (String name : app.getAssets().list(folder)) {
            AssetFileDescriptor fd = app.getAssets().openFd(folder + "/" + name);
            decodes("apk@" + fd.getStartOffset(), 1000);
            fd.close();
        }
        int files = app.getResources().getIdentifier(folder + "_track_files", "array",
                app.getPackageName());
        // Only files under HOST get a 2000 ms entry; LISTED is added on its own because it appears
        // only inside what a remote playlist lists.
        for (String uri : app.getResources().getStringArray(files)) {
            if (uri.startsWith(HOST)) {
                decodes(uri, 2000);
            }
        }
        decodes(LISTED, 2000);

        // Created before the activity and kept in running, so intents started for the cache reach
        // this same instance that the bind hands out.
        ServiceController<AudioCacheService> cacheController =
                Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        running.put(AudioCacheService.class.getName(), cacheController);
        // A screen binds the cache with an intent naming only the service; AudioServiceHost
        // answers every other bind.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));

        // setup() takes the activity through create, start and resume and makes it visible; run()
        // then handles what that already started or posted.
        controller = Robolectric.buildActivity(screen, intent).setup();
        activity = controller.get();
        run();
    }

    private void serveData() {
        // One handler serves every path: both playlist formats list /audio/listed.ogg, titled
        // Listed tone, which resolves to LISTED; every path other than those and /7.html gets the
        // same short audio body.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = path.endsWith(".m3u")
                    ? "#EXTM3U\n#EXTINF:2,Listed tone\n/audio/listed.ogg\n"
                    : path.endsWith(".pls")
                    ? "[playlist]\nFile1=/audio/listed.ogg\nTitle1=Listed tone\nLength1=2\n"
                            + "NumberOfEntries=1\n"
                    : path.equals("/7.html") ? "<html><body>" + STATUS + "</body></html>"
                    : "OggS audio";
            // The length counts chars; it equals the UTF-8 byte count only because every body here
            // is ASCII.
            exchange.sendResponseHeaders(200, body.length());
            exchange.getResponseBody().write(body.getBytes("UTF-8"));
            exchange.close();
        });
        server.start();
        final SocketAddress address = server.getAddress();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                boolean data = HOST.equals(uri.getScheme() + "://" + uri.getAuthority());
                return Collections.singletonList(
                        data ? new Proxy(Proxy.Type.HTTP, address) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
    }

    /**
     * Gives the shadow player a duration in ms for the source, for example 2000 for a remote file,
     * which a screen's seek bar then takes as its max.
     */
    private static void decodes(String source, int duration) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source),
                new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    void close() {
        // Left in place, the selector would send the next test's requests for HOST to a server
        // that is stopped.
        ProxySelector.setDefault(proxySelector);
        if (server != null) {
            server.stop(0);
        }
    }

    /** The data's host stops answering, as a server that is down does. */
    void hostDown() {
        server.stop(0);
    }

    /**
     * Runs the main looper and the started services until nothing is left; returns the intents
     * started for other services (SetRingtoneService), which it does not run.
     */
    List<Intent> run() {
        List<Intent> others = new ArrayList<>();
        while (true) {
            // Idling first delivers what services and tasks posted; only after that is a still
            // pending start treated as more work.
            shadowOf(Looper.getMainLooper()).idle();
            // Ends once the looper is idle and no start is pending; each turn may queue more
            // starts, hence the loop.
            if (shadowOf(app).peekNextStartedService() == null) {
                return others;
            }
            for (Intent started : audioHost.runStartedIntents()) {
                String name = started.getComponent().getClassName();
                // Intents for SetRingtoneService are handed back for the caller to inspect and are
                // never run.
                if (name.equals(SetRingtoneService.class.getName())) {
                    others.add(started);
                } else {
                    start(name, started);
                }
            }
        }
    }

    /**
     * An IntentService gets the intent on a new instance, handled at once (its worker's part);
     * another service on its running instance.
     */
    @SuppressWarnings("unchecked")
    private void start(String name, Intent started) {
        // The parcel round trip gives the service a separate Intent whose extras went through
        // their Parcelable code, as a start through the system does.
        Parcel parcel = Parcel.obtain();
        started.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Reading extras such as AudioItem from the copy needs a class loader that knows the app's
        // classes.
        intent.setExtrasClassLoader(getClass().getClassLoader());
        Class<? extends Service> type;
        try {
            // An unknown class name fails the test at once.
            type = (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if (IntentService.class.isAssignableFrom(type)) {
            ServiceController<? extends Service> controller =
                    Robolectric.buildService(type, intent).create();
            // onHandleIntent is protected, hence the reflective call; it runs synchronously on
            // this thread instead of on the service's worker thread, and the instance is destroyed
            // right after.
            ReflectionHelpers.callInstanceMethod(IntentService.class, controller.get(),
                    "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
            controller.destroy();
        } else {
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                running.put(name, controller);
            }
            // Flags are 0; ++startId gives 1 for the host's first start and 2 for the next.
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Recreates the screen as a configuration change does. Robolectric keeps managed dialogs out
     * of the saved state, so the host brings back the ones that were showing as Android does:
     * the new screen creates and prepares each again and shows it.
     */
    void recreate() {
        List<Integer> showing = new ArrayList<>();
        // Only dialog ids 0 to 3 are looked at; a showing dialog with any other id is not brought
        // back.
        for (int id = 0; id <= 3; id++) {
            android.app.Dialog dialog = shadowOf(activity).getDialogById(id);
            if (dialog != null && dialog.isShowing()) {
                showing.add(id);
                // Dismissed so the old activity's dialog is closed and not left showing.
                dialog.dismiss();
            }
        }
        controller.recreate();
        activity = controller.get();
        for (int id : showing) {
            // showDialog on the new screen runs its onCreateDialog and onPrepareDialog for the id
            // before showing it.
            activity.showDialog(id);
        }
        run();
    }

    @SuppressWarnings("unchecked")
    <V extends View> V view(int id) {
        return (V) activity.findViewById(id);
    }

    List<Intent> click(int id) {
        view(id).performClick();
        return run();
    }

    ListView list() {
        return activity.getListView();
    }

    /** Scrolls the list to the row, lays it out and returns the row's view. */
    View row(int position) {
        ListView list = list();
        // A ListView has child views only for laid-out rows, so the selection is followed by a
        // measure and a layout at the list's current size.
        list.setSelection(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // Child indices count from the first visible row: position 5 with row 3 first visible is
        // child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps the row of the list. */
    List<Intent> tap(int position) {
        // The position doubles as the row id passed with the click.
        list().performItemClick(row(position), position, position);
        return run();
    }

    /** Long-presses the row and picks the entry of the context menu that has this title. */
    List<Intent> contextItem(int position, int title) {
        pick(position, title);
        return run();
    }

    /** Picks the entry as contextItem does, but runs nothing of what it starts or posts. */
    void pick(int position, int title) {
        list().showContextMenuForChild(row(position));
        // Robolectric shows the context menu as an AlertDialog listing MenuItem entries; entries
        // are matched by title text, so of two entries with the same title the first is clicked.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getTitle().equals(activity.getString(title))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no context menu entry " + activity.getString(title));
    }

    /** Selects the item of the options menu as the window does. */
    List<Intent> option(int id) {
        // Going through the window's options panel makes the activity handle the id as a real menu
        // selection.
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
        return run();
    }

    /**
     * Selects an entry of a context-menu group as Android hands it over, the row as its item id
     * (groups 11 to 19 have no menu entries); runs nothing yet.
     */
    void select(int group, int row) {
        // The row goes in as the item id and the group as the group id, so the screen reads both
        // from the item alone.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    /** Selects the entry of the group for the row, then runs what follows (see run()). */
    List<Intent> contextGroup(int group, int row) {
        select(group, row);
        return run();
    }

    /** Whether the screen's PlaylistManager has sent a broadcast whose name begins so. */
    boolean managerBroadcast(String name) {
        // For example, with Audio72904 and name "X", any action beginning
        // com.teldelor.rapmoslim.Audio72904.PlaylistManager.broadcast.X counts.
        String prefix = "com.teldelor.rapmoslim." + activity.getClass().getSimpleName()
                + ".PlaylistManager.broadcast." + name;
        // Every broadcast sent since the test began is scanned, so one sent by an earlier step
        // still counts.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** The text of a view of the latest dialog, or null where the dialog does not show it. */
    String dialogText(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        // INVISIBLE and GONE both give null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    String toast() {
        // The latest toast of the whole test, even when an earlier step showed it.
        return ShadowToast.getTextOfLatestToast();
    }
}
