/*
 * Holds per-URL download state for the audio cache in insertion order, bounded by a capacity.
 * Adding a key beyond that capacity evicts the oldest entry and deletes its audio file on a
 * background task. Setters create a missing entry and getters never do, and setStatus also
 * notifies the status listener. The map can be written to a JSON array file, read back from one,
 * and merged with a second map.
 */
package com.garsario.hariharan.audiosongs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Audio URL -> cache item, oldest first. Synchronized, since the saver and the updater use a map
 * on their worker threads.
 */
class AudioCacheMap {

    /**
     * Told on the main thread, once an evicted entry's file deletion has run, which key and path
     * were involved and whether the delete succeeded.
     */
    interface DeleteListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /**
     * With capacity 0 every added key is evicted at once, so this map always stays empty and every
     * read gives defaults.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    StatusListener statusListener;
    DeleteListener deleteListener;

    private final int capacity;
    /**
     * The no-argument LinkedHashMap keeps insertion order, and updating an existing key does not
     * move it, so the eldest entry is the first key added.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Runs after each new key is put: with capacity 2, adding a third key makes size 3, so
            // the first key is removed and its file deleted.
            if (size() <= capacity) {
                return false;
            }
            deleteFile(eldest.getKey(), eldest.getValue().path);
            return true;
        }
    };

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    private void deleteFile(final String key, final String path) {
        // An item with no file has path "", and a file already gone needs no task; the listener is
        // read when the task reports, not when the entry was evicted.
        if (path.length() > 0 && new File(path).exists()) {
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onResult(boolean deleted) {
                    if (deleteListener != null) {
                        deleteListener.onDeleteResult(key, path, deleted);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * Creates and inserts a default item for an unknown key, which may evict the eldest entry.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem get(String key) {
        CacheItem item = items.get(key);
        // The default returned for an unknown key is not stored, so changing it has no effect on
        // the map.
        return (item != null ? item : CacheItem.empty());
    }

    synchronized void setStatus(String key, CacheItem.CacheStatus status) {
        item(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    synchronized boolean isCached(String key) {
        return get(key).cached;
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * Progress is set before setStatus, so the listener already sees the new progress.
     */
    synchronized void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        item(key).progress = progress;
        setStatus(key, status);
    }

    /**
     * Android points java.io.tmpdir at the app's cache directory (under Robolectric it is the
     * JVM's temporary directory), so this is private and writable without a Context.
     */
    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();
    }

    /**
     * Makes a new empty file with a unique name in getDirectory() and returns its path, or "" if
     * it could not be made.
     */
    String createCacheFile(String key) {
        try {
            return File.createTempFile("audio", null, new File(getDirectory())).getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    synchronized void setCacheFile(String key, String path) {
        item(key).path = path;
    }

    synchronized String getFilePath(String key) {
        return get(key).path;
    }

    synchronized String getFileName(String key) {
        return new File(get(key).path).getName();
    }

    /**
     * Where both maps have a key, this map's entry is kept; the other entries are put as the same
     * CacheItem objects, so later changes through either map show in both.
     */
    synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    synchronized void read(File file) throws IOException, JSONException {
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        JSONArray array = new JSONArray(new String(bytes, "UTF-8"));
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            // Entries from the file update existing items in place, and keys present here but
            // absent from the file are left unchanged; a status that is not a CacheStatus name
            // makes valueOf throw.
            CacheItem item = item(object.getString("key"));
            item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
            item.cached = object.getBoolean("cached");
            item.progress = object.getInt("progress");
            item.path = object.getString("path");
        }
    }

    /**
     * Replaces the file's contents with one JSON object per entry in map order, in the layout
     * read() expects, so a written file reads back to the same items.
     */
    synchronized void write(File file) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("key", entry.getKey()).put("status", item.status.name())
                    .put("cached", item.cached).put("progress", item.progress).put("path", item.path));
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }
}
