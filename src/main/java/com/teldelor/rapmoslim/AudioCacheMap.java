/*
 * Holds a HashMap from URI to mutable CacheItem and serves the AudioCacheApi calls from it:
 * setters go through item(), which creates missing entries, while getters go through getItem(),
 * which never inserts. Every status change is passed on to the one registered CacheListener. The
 * same five fields per item are written in one fixed order to a DataOutputStream by write and to a
 * Parcel by writeToParcel, and read back in that order by read and CREATOR.
 */
package com.teldelor.rapmoslim;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * One screen's cache bookkeeping: a CacheItem per URI. A setter creates the item of a URI it
 * does not know yet; a getter answers such a URI with an empty item, "" or NONE. It travels as a
 * Parcelable to AudioCacheSaver and back from AudioCacheLoader (it must not be Serializable too,
 * or putExtra with it is ambiguous), and is kept in their file as write/read give it. The cache
 * sync tasks call it from their worker threads, hence the synchronized methods.
 */
public final class AudioCacheMap implements AudioCacheApi, Parcelable {

    /**
     * A shared empty map; AudioCacheService replaces it with its own in onCreate.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * At most one listener; setListener replaces it, and null stops notifications.
     */
    private CacheListener listener;

    /**
     * Not synchronized itself: its callers are the synchronized setters, or read and
     * createFromParcel working on a map no other thread can see yet.
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String fromUri) {
        // Does not insert, so asking about an unknown URI leaves hasItem false.
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized void setItemSize(String fromUri, int size) {
        item(fromUri).size = size;
    }

    @Override
    public synchronized void setItemState(String fromUri, int size, CacheState status) {
        item(fromUri).size = size;
        // setItemStatus is synchronized too; the re-entrant lock lets this nested call proceed,
        // and the listener then runs on the caller's thread while this map's monitor is held.
        setItemStatus(fromUri, status);
    }

    @Override
    public synchronized void setItemStatus(String fromUri, CacheState status) {
        item(fromUri).state = status;
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public synchronized void setItemPath(String fromUri, String path) {
        item(fromUri).path = path;
    }

    @Override
    public synchronized void setItemCached(String fromUri, boolean cached) {
        item(fromUri).cached = cached;
    }

    @Override
    public synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        // These three getters lock only inside getItem; for an unknown URI they read the fields of
        // CacheItem.empty().
        return getItem(fromUri).cached;
    }

    @Override
    public CacheState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    @Override
    public String getFileName(String fromUri) {
        // Keeps only the last name element of the stored path, so a path made by generatePath
        // yields the hash-plus-extension name without the folder.
        return new File(getPath(fromUri)).getName();
    }

    /**
     * The app's own folder on external storage, which it may write without a permission from
     * API 19 on. A map has no Context (it is made by its constructor or from a parcel).
     */
    @Override
    public String getCacheFolder() {
        return Environment.getExternalStorageDirectory()
                + "/Android/data/com.teldelor.rapmoslim/files/cache";
    }

    /**
     * One file a URI: the hash of the URI, then the extension of its last segment, e.g.
     * "1a2b3c4d.ogg".
     */
    @Override
    public String generatePath(String fromUri) {
        // getLastPathSegment is null when the URI has no path, and then no extension is added.
        String name = Uri.parse(fromUri).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        // Keeps the text from the last dot on and drops everything but dots, letters and digits:
        // last segment "song.o_gg" gives ".ogg", and "readme" gives "".
        String extension = dot >= 0 ? name.substring(dot).replaceAll("[^.A-Za-z0-9]", "") : "";
        // String.hashCode can be negative; toHexString prints it as an unsigned value of up to
        // eight hex digits, so the name never has a minus sign.
        return getCacheFolder() + "/" + Integer.toHexString(fromUri.hashCode()) + extension;
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * The file format of AudioCacheSaver and AudioCacheLoader: the count, then per item its
     * URI, path, size, state name and cached flag.
     */
    synchronized void write(DataOutputStream out) throws IOException {
        // Each writeUTF needs a non-null key and path, and name() a non-null state, or
        // NullPointerException stops the write partway through the file.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeInt(item.size);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.cached);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or below yields an empty map; a URI that appears twice reuses its item,
        // so the later record's fields win.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.item(in.readUTF());
            item.path = in.readUTF();
            item.size = in.readInt();
            // valueOf throws IllegalArgumentException for a name that CacheState does not have.
            item.state = CacheState.valueOf(in.readUTF());
            item.cached = in.readBoolean();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeInt(item.size);
            out.writeString(item.state.name());
            // The flag travels as 1 or 0, and createFromParcel turns any non-zero int back into
            // true.
            out.writeInt(item.cached ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            // Must read in exactly writeToParcel's order: the count, then key, path, size, state
            // name and flag for each item.
            AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readString());
                item.path = in.readString();
                item.size = in.readInt();
                item.state = CacheState.valueOf(in.readString());
                item.cached = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
