/*
 * Keeps an in-memory audio cache map and drives three helper services around it: FileDownloader
 * fetches files, AudioCacheSaver writes the map to a file and AudioCacheLoader reads one back.
 * Requests arrive as start commands or as direct calls through the bound interface. Each helper
 * reports back by broadcast to one of three receivers registered in onCreate, which update item
 * state in the map and rebroadcast under this service's own AudioCache actions. The saving and
 * loading file-name fields are shared by the request methods and the receivers, so only replies
 * for the file currently in progress are acted on. switchCache relies on this order: the current
 * map is saved first, and the saver receiver then starts the pending load.
 */
package com.teldelor.rapmoslim;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 *  A Service that manages an audio cache
 *
 */

public class AudioCacheService extends Service implements AudioCacheApi {


    /**
     * File the current map was loaded from, set only when a LOADED broadcast is accepted. Empty
     * means no file is known yet, so switchCache loads directly, and onDestroy's save does nothing
     * because saveCache skips empty names.
     */
    String cacheFileName = "";

    /**
     * Every interface method and request method checks this for null, because onDestroy clears it;
     * the loader receiver replaces it with each loaded map.
     */
    AudioCacheApi cache = new AudioCacheMap();
    CacheListener listener;

    /**
     * Name of the load or save in progress, empty when idle. Receivers ignore broadcasts for any
     * other name, and loadCache and saveCache refuse to start a second request under the same
     * name.
     */
    String loadingFileName;
    String savingFileName;

    boolean loading;
    boolean saving;

    /**
     * Set by switchCache and consumed when the current save ends, whatever the outcome, or when a
     * load of that name starts or finishes.
     */
    String pendingLoadFileName = "";

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder built around this service instance.
        return new ServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // after all have unbound.
        return true;
    }

    public AudioCacheService() {
        super();
    }

    private final Handler handler = new Handler();

    @Override
    public void onCreate() {

        // A map assigned in the field initialiser is kept; only a missing map or the shared EMPTY
        // instance is replaced.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Each map loaded later gets a fresh listener of the same kind (see the loader receiver),
        // because the loaded map replaces this one.
        cache.setListener(new ServiceCacheListener(this));

        // The null checks keep a receiver from being registered twice; onDestroy unregisters each
        // one and sets it back to null.
        if (downloaderReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.teldelor.rapmoslim.FileDownloader.broadcast.DOWNLOADED");
            broadcastFilter.addAction ("com.teldelor.rapmoslim.FileDownloader.broadcast.DOWNLOADING");
            broadcastFilter.addAction ("com.teldelor.rapmoslim.FileDownloader.broadcast.CANCELLED");
            broadcastFilter.addAction ("com.teldelor.rapmoslim.FileDownloader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, broadcastFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.teldelor.rapmoslim.AudioCacheSaver.broadcast.SAVED");
            broadcastFilter.addAction ("com.teldelor.rapmoslim.AudioCacheSaver.broadcast.CANCELLED");
            broadcastFilter.addAction ("com.teldelor.rapmoslim.AudioCacheSaver.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, broadcastFilter);
                // Saving state is reset only when its receiver is registered, so state never
                // refers to a reply that nobody would receive.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.teldelor.rapmoslim.AudioCacheLoader.broadcast.LOADED");
            broadcastFilter.addAction ("com.teldelor.rapmoslim.AudioCacheLoader.broadcast.CANCELLED");
            broadcastFilter.addAction ("com.teldelor.rapmoslim.AudioCacheLoader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, broadcastFilter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * From Android 13 the call takes an export flag; RECEIVER_NOT_EXPORTED means only broadcasts
     * sent from within this app reach the receiver.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    public class FileDownloaderReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void  onReceive(Context context, Intent intent) {

            // Only URIs already present in the map are updated; broadcasts for unknown or empty
            // URIs are dropped without any rebroadcast.
            String action = intent.getAction();

            // This test is a separate if, not part of the else-if chain below, but an action can
            // match only one string, so at most one branch runs.
            if ("com.teldelor.rapmoslim.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        cache.setItemStatus(fromUri, CacheState.DOWNLOADING);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.teldelor.rapmoslim.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // The cached flag is set before the status, so the item is already marked
                        // cached by the time its status reads DOWNLOADED.
                        cache.setItemCached(fromUri, true);
                        cache.setItemStatus(fromUri, CacheState.DOWNLOADED);

                        // The autoplay flag makes a round trip: enqueueDownload puts it on the
                        // downloader request, the downloader echoes it, and it is passed on here
                        // to clients.
                        boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        broadcastDownloaded(fromUri, toPath, autoPlay);
                    }
                }
            } else if ("com.teldelor.rapmoslim.FileDownloader.broadcast.CANCELLED".equals(action)) {

                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.hasItem(fromUri)) {
                        // Cancellation only updates the item's status; no cancelled broadcast goes
                        // out to clients for downloads.
                        cache.setItemStatus(fromUri, CacheState.CANCELLED);
                    }
                }

            } else if ("com.teldelor.rapmoslim.FileDownloader.broadcast.ERROR".equals(action)) {

                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.hasItem(fromUri)) {

                        cache.setItemStatus(fromUri, CacheState.ERROR);

                        // A non-empty message picks the detailed error broadcast, for example file
                        // "u" with message "timeout"; a missing or empty message sends the plain
                        // error with an empty file extra.
                        final String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(fromUri, message);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void  onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.teldelor.rapmoslim.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Replies for any name but the one being saved are ignored; for example, while
                // "a.dat" is saving, a SAVED reply for "b.dat" changes nothing.
                if (fileName != null && fileName.equals(this.service.savingFileName)) {

                    broadcastSaved(fileName);

                    this.service.saving = false;
                    this.service.savingFileName = "";

                    // A pending switch runs as soon as the save ends. Pending is cleared after the
                    // call even if loadCache declined, for example because that file was already
                    // loading.
                    if (this.service.pendingLoadFileName != null && this.service.pendingLoadFileName.length() > 0) {
                        this.service.loadCache(this.service.pendingLoadFileName);
                        this.service.pendingLoadFileName = "";
                    }
                }
            } else if ("com.teldelor.rapmoslim.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(this.service.savingFileName)) {

                    // Cancelled and failed saves still start the pending load, the same as a
                    // successful one.
                    broadcastCancelled(fileName);

                    this.service.saving = false;
                    this.service.savingFileName = "";

                    if (this.service.pendingLoadFileName != null && this.service.pendingLoadFileName.length() > 0) {
                        this.service.loadCache(this.service.pendingLoadFileName);
                        this.service.pendingLoadFileName = "";
                    }
                }
            } else if ("com.teldelor.rapmoslim.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(this.service.savingFileName)) {

                    // The plain error broadcast carries an empty file extra, not the name of the
                    // file that failed to save.
                    broadcastError();

                    this.service.saving = false;
                    this.service.savingFileName = "";

                    if (this.service.pendingLoadFileName != null && this.service.pendingLoadFileName.length() > 0) {
                        this.service.loadCache(this.service.pendingLoadFileName);
                        this.service.pendingLoadFileName = "";
                    }
                }
            }
        }
    }


    private AudioCacheLoaderReceiver loaderReceiver;

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.teldelor.rapmoslim.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(this.service.loadingFileName)) {

                    // Recording the file lets later switches and onDestroy save the map back under
                    // the same name.
                    this.service.cacheFileName = fileName;

                    // The loaded map replaces the previous one outright; items in the old map are
                    // not merged in.
                    this.service.cache = (AudioCacheMap) intent.getParcelableExtra("com.teldelor.rapmoslim.extra.AUDIO_CACHE");

                    // This reaches the outer service's field directly; it is the same object as
                    // service, since onCreate passes this.
                    if (fileName.equals(pendingLoadFileName)) {
                        pendingLoadFileName = "";
                    }

                    this.service.cache.setListener(new ServiceCacheListener(this.service));

                    broadcastLoaded(fileName);

                    this.service.loading = false;
                    this.service.loadingFileName = "";
                }
            } else if ("com.teldelor.rapmoslim.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(this.service.loadingFileName)) {

                    // A cancelled or failed load keeps the previous map and cacheFileName
                    // unchanged.
                    broadcastCancelled(fileName);

                    this.service.loading = false;
                    this.service.loadingFileName = "";
                }
            } else if ("com.teldelor.rapmoslim.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(this.service.loadingFileName)) {

                    broadcastError();

                    this.service.loading = false;
                    this.service.loadingFileName = "";
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Unknown actions, ACTION_START and ACTION_SET_ITEM do nothing beyond keeping the service
        // started.
        final String action = intent.getAction();

        if (AudioCacheService.ACTION_START.equals(action)) {
            // nothing to do
        } else if (AudioCacheService.ACTION_SAVE_CACHE.equals(action)) {
            String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                // A missing or empty file name falls back to this fixed default, and the load
                // branch below does the same, so save and load meet on the same file.
                fileName = "com.teldelor.rapmoslim_cache.dat";
            }
            saveCache(fileName);

        } else if (AudioCacheService.ACTION_LOAD_CACHE.equals(action)) {
            String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.teldelor.rapmoslim_cache.dat";
            }
            loadCache(fileName);

        } else if (AudioCacheService.ACTION_SET_ITEM.equals(action)) {
            // nothing to do
        } else if (AudioCacheService.ACTION_DOWNLOAD.equals(action)) {
            final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            final boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
            final boolean autoPlay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);

            // Missing overwrite and autoplay extras default to false; an empty or missing URI
            // makes enqueueDownload return false and do nothing.
            enqueueDownload (fromUri, overwrite, autoPlay);

        } else if (AudioCacheService.ACTION_DELETE.equals(action)) {
            final String fromUri = intent.getStringExtra (AudioCacheService.EXTRA_FROM_URI);
            deleteCachedFile (fromUri);
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered before the final save is started, so the SAVED, CANCELLED or
        // ERROR reply for that save is not handled here.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // Clearing savingFileName here means the saveCache call below is not blocked by an
            // earlier save under the same name.
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // The map must still be non-null at this point, or saveCache would skip the save; it is
        // cleared only afterwards.
        saveCache(cacheFileName);

        if (cache != null) {
            // The listener is detached before the reference is dropped. Afterwards every interface
            // method returns its default or does nothing.
            cache.setListener(null);
        }

        cache = null;
    }

    /**
     * Each broadcast helper sends one AudioCache action with the default category, and only the
     * extras differ between them.
     */
    void broadcastSaved(String fileName) {

        final Intent intent = new Intent();

        intent.setAction (ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra (EXTRA_FILENAME, fileName);

        sendBroadcast (intent);
    }

    void broadcastLoaded(String fileName) {

        final Intent intent = new Intent();

        intent.setAction (ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra (EXTRA_FILENAME, fileName);

        sendBroadcast (intent);
    }

    void broadcastCancelled(String fileName) {

        final Intent intent = new Intent();

        intent.setAction (ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra (EXTRA_FILENAME, fileName);

        sendBroadcast (intent);
    }

    /**
     * The file extra is always present, even if empty, so receivers can read it without a presence
     * check.
     */
    void broadcastError() {

        final Intent intent = new Intent();

        intent.setAction (ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra (EXTRA_FILE, "");

        sendBroadcast (intent);
    }

    void broadcastErrorFile(String file) {

        final Intent intent = new Intent();

        intent.setAction (ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILE, file);

        sendBroadcast (intent);
    }

    void broadcastErrorMessage(String file, String message) {

        final Intent intent = new Intent();

        intent.setAction (ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, file);

        sendBroadcast (intent);
    }

    void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {

        final Intent intent = new Intent();

        intent.setAction (ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra (EXTRA_FROM_URI, fromUri);
        intent.putExtra (EXTRA_TO_PATH, toPath);
        intent.putExtra (EXTRA_AUTOPLAY, autoPlay);

        sendBroadcast (intent);
    }

    void broadcastDownloading(String fromUri, String toPath) {

        final Intent intent = new Intent();

        intent.setAction (ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra (EXTRA_FROM_URI, fromUri);
        intent.putExtra (EXTRA_TO_PATH, toPath);

        sendBroadcast (intent);
    }

    void broadcastDeleted(String fromUri, String toPath) {

        final Intent intent = new Intent();

        intent.setAction (ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra (EXTRA_FROM_URI, fromUri);
        intent.putExtra (EXTRA_TO_PATH, toPath);

        sendBroadcast (intent);
    }

    /**
     * The state travels as its enum name, for example "DOWNLOADED", so a receiver can turn it back
     * with CacheState.valueOf.
     */
    void broadcastStatusChange(String file, CacheState state) {

        final Intent intent = new Intent();

        intent.setAction (ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra (EXTRA_STATUS, state.name());
        intent.putExtra (EXTRA_FILE, file);

        sendBroadcast (intent);
    }

    /**
     * Only an exact repeat of the in-flight name is refused. Starting "b" while "a" is loading
     * overwrites loadingFileName, so the later LOADED reply for "a" is ignored and only "b" is
     * adopted.
     */
    void loadCache (String fileName) {

        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFileName)) {

            final Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra(EXTRA_FILENAME, fileName);

            loading = true;
            loadingFileName = fileName;

            startService(intent);

            // Starting the pending file's load fulfils the switch, so the request is not repeated
            // after a save ends.
            if (fileName.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * The cast holds because the only values ever assigned to cache are AudioCacheMap instances or
     * null, and null is excluded by the check.
     */
    private void saveCache (String fileName) {

        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {

            final Intent intent = new Intent(this, AudioCacheSaver.class);

            intent.putExtra("com.teldelor.rapmoslim.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra(EXTRA_FILENAME, fileName);

            // The saving state is set before the service starts, so a reply that arrives early is
            // matched against the right name.
            saving = true;
            savingFileName = fileName;

            startService(intent);
        }
    }

    /**
     * Example: if no file is known, switchCache("x") loads "x" at once. If "a" is current, it
     * records "x" as pending and saves "a", and the saver receiver loads "x" afterwards. If "x" is
     * already current, it only clears any pending switch.
     */
    public void switchCache(String fileName) {

        if (fileName != null && fileName.length() > 0) {
            if (cacheFileName == null || cacheFileName.length() == 0) {
                loadCache(fileName);
            } else if (!fileName.equals(cacheFileName)) {

                // the current cache is saved first; the new one is loaded once saving has finished
                pendingLoadFileName = fileName;
                // If "a" is already saving, saveCache declines, but pending is still set, so the
                // running save's reply starts the load.
                saveCache(cacheFileName);
            } else {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * Only a DOWNLOADING item sends a cancel request; the item's status changes later, when the
     * downloader's CANCELLED broadcast arrives. QUEUED and other states are left as they are.
     */
    public void cancelDownload (String fromUri) {

        if (cache != null && fromUri != null && fromUri.length() != 0) {

            CacheState status = cache.getStatus(fromUri);
            if (status == CacheState.QUEUED) {
                // a queued download is not cancelled here
            } else if (status == CacheState.DOWNLOADING) {

                Intent intent = new Intent("com.teldelor.rapmoslim.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                startService(intent);
            }
        }
    }

    /**
     * Returns true when the file is already present or a download was started. Returns false when
     * there is no map, the URI is empty, or caching is disabled.
     */
    public boolean enqueueDownload (String fromUri, boolean overwrite, boolean autoPlay) {

        if (cache != null && fromUri != null && fromUri.length()>0) {

            // An item marked cached whose file is gone falls through and is downloaded again;
            // overwrite skips this check entirely.
            if (!overwrite && cache.isCached (fromUri)) {
                String toPath = cache.getPath (fromUri);
                if ((new File (toPath)).exists()) {

                    cache.setItemStatus(fromUri, CacheState.READY);

                    final Intent intent = new Intent();

                    intent.setAction (ACTION_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    intent.putExtra (EXTRA_FROM_URI, fromUri);
                    intent.putExtra (EXTRA_TO_PATH, toPath);
                    intent.putExtra (EXTRA_AUTOPLAY, autoPlay);

                    sendBroadcast (intent);

                    return true;
                }
            }

            // When caching is disabled, a file already in the cache is still reported by the
            // branch above, but nothing new is queued.
            if (CacheSettings.isCacheEnabled()) {

                cache.setItemStatus(fromUri, CacheState.QUEUED);

                (new File (cache.getCacheFolder())).mkdirs();

                String toPath = cache.generatePath(fromUri);

                // The generated path is stored first and then read back for the request, so the
                // downloader writes exactly where the map points.
                cache.setItemPath(fromUri, toPath);

                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
                intent.putExtra("com.teldelor.rapmoslim.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                intent.putExtra(EXTRA_OVERWRITE, false);

                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");

                intent.putStringArrayListExtra("com.teldelor.rapmoslim.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                startService(intent);

                return true;
            }
        }

        return false;
    }

    /**
     * Returns true for any cached item, even when its stored path is empty and nothing is done. An
     * existing file is deleted in the background with a callback; for a missing file the item is
     * marked not cached and READY directly.
     */
    public boolean deleteCachedFile (final String fromUri) {

        if (cache != null && fromUri != null && fromUri.length()>0) {

            if (CacheSettings.isCacheEnabled()) {
                if (cache.isCached (fromUri)) {

                    String toPath = cache.getPath(fromUri);

                    if (toPath != null && toPath.length() > 0) {

                        File file = new File(toPath);
                        if (file.exists()) {
                            new FileDeleteTask(new FileDeleteCallback(this, fromUri, toPath)).execute(toPath);
                        } else {
                            cache.setItemCached(fromUri, false);
                            cache.setItemStatus(fromUri, CacheState.READY);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    // AudioCacheApi interface implementation

    @Override
    public CacheItem getItem(String fromUri) {

        // After onDestroy, getItem returns CacheItem.empty() instead of null.
        return cache != null ? cache.getItem (fromUri) : CacheItem.empty();

    }

    /**
     * These setters forward to the current map and silently do nothing once onDestroy has cleared
     * it.
     */
    @Override
    public void setItemSize(String fromUri, int size) {

        if (cache != null) {
            cache.setItemSize(fromUri, size);
        }

    }

    @Override
    public void setItemState(String fromUri, int size, CacheState status) {

        if (cache != null ) {
            cache.setItemState(fromUri, size, status);
        }
    }

    @Override
    public void setItemStatus(String fromUri, CacheState status) {

        if (cache != null ) {
            cache.setItemStatus(fromUri, status);
        }
    }

    @Override
    public void setItemPath(String fromUri, String path) {

        if (cache != null ) {
            cache.setItemPath(fromUri, path);
        }
    }

    @Override
    public void setItemCached(String fromUri, boolean cached) {

        if (cache != null ) {
            cache.setItemCached(fromUri, cached);
        }
    }

    /**
     * These queries return false, NONE or an empty string when no map is present.
     */
    @Override
    public boolean hasItem(String fromUri) {

        return cache != null ? cache.hasItem(fromUri) : false;
    }

    @Override
    public boolean isCached(String fromUri) {

        return cache != null ? cache.isCached(fromUri) : false;
    }

    @Override
    public CacheState getStatus(String fromUri) {

        return cache != null ? cache.getStatus(fromUri) : CacheState.NONE;
    }

    @Override
    public String getPath(String fromUri) {

        return cache != null ? cache.getPath(fromUri) : "";
    }

    @Override
    public String getFileName(String fromUri) {

        return cache != null ? cache.getFileName(fromUri) : "";
    }

    @Override
    public String getCacheFolder() {

        return cache != null ? cache.getCacheFolder() : "";
    }

    @Override
    public String generatePath (String fromUri) {

        return cache != null ? cache.generatePath(fromUri) : "";
    }

    /**
     * The listener is kept on the service only; the map keeps the listener attached in onCreate or
     * by the loader receiver.
     */
    @Override
    public void setListener (CacheListener listener) {
        this.listener = listener;
    }

    /**
     * Actions accepted by onStartCommand.
     */
    public static final String ACTION_SAVE_CACHE = "com.teldelor.rapmoslim.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.teldelor.rapmoslim.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.teldelor.rapmoslim.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.teldelor.rapmoslim.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.teldelor.rapmoslim.AudioCache.action.DELETE";
    public static final String ACTION_START = "com.teldelor.rapmoslim.AudioCache.action.START";

    /**
     * Actions this service broadcasts to clients. They differ from the FileDownloader,
     * AudioCacheSaver and AudioCacheLoader actions its receivers listen for.
     */
    public static final String ACTION_STATUS_CHANGE = "com.teldelor.rapmoslim.AudioCache.broadcast.STATUS_CHANGE";
    public static final String ACTION_ALREADY_IN_CACHE = "com.teldelor.rapmoslim.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_DOWNLOADING = "com.teldelor.rapmoslim.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED = "com.teldelor.rapmoslim.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_DELETED = "com.teldelor.rapmoslim.AudioCache.broadcast.DELETED";

    public static final String ACTION_ERROR = "com.teldelor.rapmoslim.AudioCache.broadcast.ERROR";
    public static final String ACTION_CANCELLED = "com.teldelor.rapmoslim.AudioCache.broadcast.CANCELLED";
    public static final String ACTION_SAVED = "com.teldelor.rapmoslim.AudioCache.broadcast.SAVED";
    public static final String ACTION_LOADED = "com.teldelor.rapmoslim.AudioCache.broadcast.LOADED";

    /**
     * Extra keys shared by start requests, the helper services' broadcasts and the rebroadcasts,
     * so each hop reads and writes the same names.
     */
    public static final String EXTRA_FROM_URI = "com.teldelor.rapmoslim.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE = "com.teldelor.rapmoslim.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.teldelor.rapmoslim.extra.AUTOPLAY";
    public static final String EXTRA_TO_PATH = "com.teldelor.rapmoslim.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.teldelor.rapmoslim.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILENAME = "com.teldelor.rapmoslim.extra.FILENAME";
    public static final String EXTRA_FILE = "com.teldelor.rapmoslim.extra.FILE";
    public static final String EXTRA_STATUS = "com.teldelor.rapmoslim.extra.STATUS";

}
