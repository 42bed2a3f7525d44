package com.almevio.everglow;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache index: one CacheItem per track URL. The files live in getDirectory(), in the app's
 * cache (the system points java.io.tmpdir there). Written to and read from an index file as JSON.
 */
public class AudioCacheMap {

    /** Told how deleting a cached file ended. */
    public interface DeleteListener {
        void onDelete(String key, String path, boolean result);
    }

    /** The map a service holds before it has one of its own. */
    public static final AudioCacheMap emptyMap = new AudioCacheMap(null);

    public CacheManager.StatusCallback statusListener;
    public DeleteListener deleteListener;

    // Read and written on the main thread, and written to its file by a saver's worker thread.
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if(item == null) {
            item = CacheItem.createEmpty();
            items.put(key, item);
        }
        return item;
    }

    /** Entries of other replace those of this map under the same key. */
    public void mergeFrom(AudioCacheMap other) {
        items.putAll(other.items);
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setState(String key, CacheItem.CacheState state) {
        item(key).state = state;
        if(statusListener != null) statusListener.onStatusChanged(key, state);
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.createEmpty();
    }

    /** Whether the map has an entry for the key. */
    public boolean isLoaded(String key) {
        return items.containsKey(key);
    }

    /** Whether the key has a file in the cache. */
    public boolean contains(String key) {
        return getItem(key).fileName.length() > 0;
    }

    /**
     * The path of the key's file, or "" if it has none. The screens pass an item's fileName
     * instead of a key: a name that is no key is taken as a file in the cache directory.
     */
    public String getPath(String key) {
        String name = isLoaded(key) ? getItem(key).fileName : key;
        return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    public void setPath(String key, String path) {
        item(key).fileName = new File(path).getName();
    }

    public void setPinned(String key, boolean pinned) {
        item(key).pinned = pinned;
    }

    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /** Where a download of the key is written: its last path segment, made unique by its hash. */
    public String getTempPath(String key) {
        String name = Integer.toHexString(key.hashCode()) + "_" + key.substring(key.lastIndexOf('/') + 1);
        return new File(getDirectory(), name).getPath();
    }

    /** Reads an index file written by write. */
    static AudioCacheMap read(File file) throws IOException, JSONException {
        byte[] data = new byte[(int) file.length()];
        try(DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
        AudioCacheMap map = new AudioCacheMap(null);
        for(Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = map.item(key);
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.pinned = entry.getBoolean("pinned");
            item.fileName = entry.getString("fileName");
            item.progress = entry.getInt("progress");
        }
        return map;
    }

    /** Writes the index as a JSON object of the items by key. */
    void write(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("state", item.state.name()).put("pinned", item.pinned)
                    .put("fileName", item.fileName).put("progress", item.progress));
        }
        try(OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
