/*
 * An access-ordered LinkedHashMap from track uri to CacheItem serves as an LRU cache. Reads
 * through get() refresh an entry, and inserting past capacity evicts the eldest entry and starts a
 * FileDeleteTask for its file, which reports to mapListener. Mutators change items under the map's
 * own lock and tell statusListener after releasing it. writeTo and readFrom convert the items to
 * and from the JSON array kept in cache files.
 */
package com.bridetix.apps;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items of tracks, keyed by track uri. It holds at most capacity items; past that the
 * least recently used item is dropped and its file deleted. Downloaded files live in the
 * "audio_cache" folder of the app's cache directory. Its methods may be called from any thread.
 */
public class AudioCacheMap {
    /** Told when the map deletes an item's file itself. */
    public interface MapListener {
        void onFileDeleted(String uri, String path, boolean success);
    }

    /** The app's cache directory; AudioCacheService sets it in onCreate. */
    static File cacheDir;

    /** Stands for "no map". */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Read into a local before use, so the null check and the call see the same listener.
     */
    CacheManager.StatusListener statusListener;
    MapListener mapListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, MapListener listener) {
        mapListener = listener;
        // The true argument selects access order, so get() moves an entry to the end and the head
        // is always the least recently used. With capacity 2, putting a third key makes size 3, so
        // the eldest is dropped and its file deleted. With capacity 0, as in EMPTY, every new
        // entry is dropped at once.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /**
     * Items without a file name, or whose file no longer exists, delete nothing and tell no
     * listener.
     */
    private void deleteFile(final String uri, CacheItem item) {
        final File file = new File(getCacheDirectory(), item.fileName == null ? "" : item.fileName);
        if (item.fileName != null && file.exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleted(boolean deleted) {
                    MapListener listener = mapListener;
                    if (listener != null) {
                        listener.onFileDeleted(uri, file.getPath(), deleted);
                    }
                }
            }).execute(file.getPath());
        }
    }

    /** The item for the key, created if missing. */
    private CacheItem item(String key) {
        // Uses get(), so a lookup also refreshes the entry's LRU place. A missing key gets a new
        // empty item, whose insertion may push out the eldest entry.
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.createEmpty();
            items.put(key, item);
        }
        return item;
    }

    /** Copies the other map's items into this one; they replace items with the same key. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // The other map is copied under its own lock and merged under this one, so the two locks
        // are never held together. The copy shares the same CacheItem objects, and putting them
        // may evict entries past this map's capacity.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    public synchronized boolean hasItem(String key) {
        // containsKey does not count as an access, so checking does not change the LRU order.
        return items.containsKey(key);
    }

    /** Sets the status, adding the item if missing, and tells statusListener. */
    public void setItemStatus(String key, CacheItem.CacheState status) {
        synchronized (this) {
            item(key).state = status;
        }
        // Called after the lock is released, so the listener does not run while this map is
        // locked.
        changed(key, status);
    }

    /** Tells statusListener of a change to the item, so that it counts as unsaved. */
    private void changed(String key, CacheItem.CacheState status) {
        CacheManager.StatusListener listener = statusListener;
        if (listener != null) {
            listener.setItemStatus(key, status);
        }
    }

    public synchronized CacheItem.CacheState getItemStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** Sets whether a downloaded copy is kept (CacheItem.pinned), and tells statusListener. */
    public void setItemFlag(String key, boolean flag) {
        synchronized (this) {
            item(key).pinned = flag;
        }
        // Passes the item's current status, since only the flag changed.
        changed(key, getItemStatus(key));
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    /** Sets the playback position, and tells statusListener. */
    public void setItemValue(String key, int value) {
        synchronized (this) {
            item(key).value = value;
        }
        changed(key, getItemStatus(key));
    }

    public void setItemValueAndStatus(String key, int value, CacheItem.CacheState status) {
        setItemValue(key, value);
        setItemStatus(key, status);
    }

    /** The item itself, or an empty item if the key is missing. */
    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gives a new empty item that is not stored, so changing it leaves the map
        // as it was.
        return item != null ? item : CacheItem.createEmpty();
    }

    /** Stores the file of the item; only its name is kept, as files live in the cache directory. */
    public synchronized void setItemPath(String key, String path) {
        // Keeping only the name makes getFilePath rebuild the path under getCacheDirectory();
        // "/x/y/abc.mp3" is stored as "abc.mp3".
        item(key).fileName = new File(path).getName();
    }

    /**
     * The path of the item's file, or "" if it has none. A name that is not a key (such as
     * CacheItem.fileName) is taken as a file name in the cache directory.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;
        return name == null || name.isEmpty() ? "" : new File(getCacheDirectory(), name).getPath();
    }

    /** The name of the item's file, or "". */
    public synchronized String getCacheName(String key) {
        CacheItem item = items.get(key);
        return item != null && item.fileName != null ? item.fileName : "";
    }

    /** A path in the cache directory named after the key, keeping the extension of its file. */
    public String getTempFilePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        // nameUUIDFromBytes gives the same name for the same key every time, so repeated calls
        // return the same path. A key ending in "song.mp3" keeps ".mp3"; a last segment without a
        // dot, or no segment, gives the bare UUID.
        String file = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)) + (dot >= 0 ? name.substring(dot) : "");
        return new File(getCacheDirectory(), file).getPath();
    }

    /** The "audio_cache" folder of the app's cache directory. */
    public String getCacheDirectory() {
        return new File(cacheDir, "audio_cache").getPath();
    }

    /** Writes the items as a JSON array of {uri, state, pinned, file, value}. */
    synchronized void writeTo(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // Entries are written in LRU order, and readFrom puts them back in that order,
                // which restores it. A null file name leaves "file" out, and optString then reads
                // it back as null.
                array.put(new JSONObject().put("uri", entry.getKey()).put("state", item.state.name())
                        .put("pinned", item.pinned).put("file", item.fileName).put("value", item.value));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.write(array.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Adds the items written by writeTo. */
    void readFrom(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The whole stream is read before parsing and before the lock is taken, so slow input
        // never holds the map's lock.
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    CacheItem item = CacheItem.createEmpty();
                    // An unknown state name makes valueOf throw IllegalArgumentException, which
                    // becomes an IOException like a missing field; entries before the bad one stay
                    // added.
                    item.state = CacheItem.CacheState.valueOf(o.getString("state"));
                    item.pinned = o.getBoolean("pinned");
                    item.fileName = o.optString("file", null);
                    item.value = o.getInt("value");
                    items.put(o.getString("uri"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
