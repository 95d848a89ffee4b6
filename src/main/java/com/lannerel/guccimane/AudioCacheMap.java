/*
 * Every mutator goes through update or edit. Each takes the map's monitor and gets the entry
 * through obtain, which may create it and trim old entries. Dropped entries are collected in a
 * list, and the lock is released before their files are deleted and any listener is called.
 * Readers return copies or single fields, so no caller holds a live entry outside the lock.
 * writeFile and readFile move the whole map to and from disk under FILE_LOCK. mergeFrom folds
 * another map, such as one just read from disk, into this one.
 */
package com.lannerel.guccimane;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The audio cache: CacheItems keyed by their remote URI, oldest first. When a new entry takes the
 * map over its capacity, the oldest entries that are not queued or downloading are dropped and
 * their files deleted, and each deletion is reported to deleteListener. Every status change is
 * reported to statusListener. All methods are safe to call from any thread; listeners are called
 * outside the map's lock.
 *
 * On disk (see writeFile) the map is a UTF-8 JSON object:
 * {"version":1,"items":[{"uri":..,"localPath":..,"status":"DOWNLOADED","progress":0,
 * "complete":true,"keepOffline":false}, ..]}, items oldest first.
 */
public class AudioCacheMap {

    /**
     * Told when the map deletes the file of an entry it dropped. deleted is false if the file
     * could not be deleted. Called on the main thread.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * Sentinel for "no cache". It has no capacity limit and should not be filled.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /**
     * Name of the folder in the app's files directory that holds the downloaded files.
     */
    static final String DIRECTORY_NAME = "audio_cache";

    /**
     * Held while a cache file is written, and by anyone doing a read-modify-write of one, so two
     * writers never interleave.
     */
    static final Object FILE_LOCK = new Object();

    /**
     * Written as "version"; readFile does not check it.
     */
    private static final int FILE_VERSION = 1;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Each listener is read once into a local variable before it is called, so a concurrent change
     * cannot null it between the check and the call.
     */
    public volatile CacheService.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final int capacity;
    /**
     * The insertion order is the age order. Only a status change re-inserts an entry; progress,
     * path and completion edits leave its place unchanged.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    /**
     * A capacity below 1 means no limit.
     */
    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * NONE when there is no entry.
     */
    public CacheItem.Status getStatus(String key) {
        synchronized (this) {
            CacheItem item = (key != null) ? items.get(key) : null;
            return (item != null) ? item.status : CacheItem.Status.NONE;
        }
    }

    /**
     * The folder "audio_cache" in the app's files directory, or "" before the application has
     * started. The folder is not created here.
     */
    public String getDirectory() {
        Context context = AndromoApplication.getAppContext();
        if (context == null) {
            return "";
        }
        return new File(context.getFilesDir(), DIRECTORY_NAME).getAbsolutePath();
    }

    /**
     * Creates the entry if needed. A change of status moves the entry to the newest place and is
     * reported to statusListener; setting the same status again reports nothing.
     */
    public void setStatus(String key, CacheItem.Status status) {
        update(key, null, status);
    }

    /**
     * Creates the entry if needed.
     */
    public void setProgress(String key, int progress) {
        edit(key, item -> item.progress = progress);
    }

    /**
     * setProgress and setStatus in one step.
     */
    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        update(key, progress, status);
    }

    /**
     * Sets the status, and the progress unless it is null.
     */
    private void update(String key, Integer progress, CacheItem.Status status) {
        // A null key or status does nothing and creates no entry.
        if (key == null || status == null) {
            return;
        }
        boolean changed;
        List<CacheItem> dropped;
        synchronized (this) {
            // Drops are only collected under the lock. Their files are deleted after unlocking, so
            // disk work never runs while the map is locked.
            dropped = new ArrayList<>();
            CacheItem item = obtain(key, dropped);
            if (progress != null) {
                item.progress = progress;
            }
            // For example, setStatus(k, QUEUED) twice in a row moves and reports the entry the
            // first time and does nothing the second time.
            changed = (item.status != status);
            if (changed) {
                item.status = status;
                // A plain put on an existing key keeps its old place in a LinkedHashMap. Removing
                // it first makes it the newest, so trim reaches it last.
                items.remove(key);
                items.put(key, item);
            }
        }
        deleteFiles(dropped);
        if (changed) {
            CacheService.StatusListener listener = statusListener;
            if (listener != null) {
                // Called outside the lock, so a slow listener does not block other threads using
                // the map.
                listener.onStatusChanged(key, status);
            }
        }
    }

    /**
     * Marks whether the entry's file is completely downloaded. Creates the entry if needed.
     */
    public void setComplete(String key, boolean complete) {
        edit(key, item -> item.complete = complete);
    }

    /**
     * Sets the local file of the entry. Creates the entry if needed.
     */
    public void setPath(String key, String path) {
        // A null path is stored as "", so getPath returns "" rather than null for it.
        edit(key, item -> item.localPath = (path != null) ? path : "");
    }

    /** A change to one entry's fields other than its status. */
    private interface Edit {
        void apply(CacheItem item);
    }

    /**
     * Applies the change to the entry, creating it if needed, and deletes the files of the
     * entries that this pushed out.
     */
    private void edit(String key, Edit edit) {
        if (key == null) {
            return;
        }
        List<CacheItem> dropped;
        synchronized (this) {
            dropped = new ArrayList<>();
            // The edit runs under the lock and must only touch the given entry.
            edit.apply(obtain(key, dropped));
        }
        deleteFiles(dropped);
    }

    /**
     * A copy of the entry, or CacheItem.empty() when there is none.
     */
    public CacheItem getItem(String key) {
        synchronized (this) {
            CacheItem item = (key != null) ? items.get(key) : null;
            // A copy, so callers cannot change the stored entry without holding the lock.
            return (item != null) ? new CacheItem(item) : CacheItem.empty();
        }
    }

    public boolean hasEntry(String key) {
        synchronized (this) {
            return key != null && items.containsKey(key);
        }
    }

    /**
     * True when the entry is marked complete, that is, its file was downloaded.
     */
    public boolean isCached(String key) {
        synchronized (this) {
            CacheItem item = (key != null) ? items.get(key) : null;
            return item != null && item.complete;
        }
    }

    /**
     * The entry's local path, or "" when there is no entry or no path.
     */
    public String getPath(String key) {
        synchronized (this) {
            CacheItem item = (key != null) ? items.get(key) : null;
            return (item != null) ? item.localPath : "";
        }
    }

    /**
     * The entry's URI, or "" when there is no entry.
     */
    public String getUri(String key) {
        synchronized (this) {
            CacheItem item = (key != null) ? items.get(key) : null;
            return (item != null) ? item.uri : "";
        }
    }

    /**
     * Copies the entries of other into this map. An entry of other replaces this map's entry for
     * the same key, unless it is blank (status NONE and not complete) and this map has one.
     * Listeners are not told.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // The snapshot is taken before this map's lock is taken. The two maps' locks are never
        // held together, so two maps merging into each other cannot deadlock.
        List<CacheItem> incoming = other.snapshot();
        List<CacheItem> dropped = new ArrayList<>();
        synchronized (this) {
            for (CacheItem item : incoming) {
                CacheItem existing = items.get(item.uri);
                // For example, if this map holds k as DOWNLOADED and complete and other has k as
                // NONE and not complete, this map's entry is kept. If other has k as QUEUED, it
                // replaces it. A replaced key keeps its old place; a new key is added as newest,
                // in other's order.
                if (existing == null || item.status != CacheItem.Status.NONE || item.complete) {
                    items.put(item.uri, item);
                }
            }
            // A null keep means any entry that is not QUEUED or DOWNLOADING may be dropped,
            // including ones just merged in.
            trim(null, dropped);
        }
        deleteFiles(dropped);
    }

    /**
     * A path inside getDirectory() for the file of uri. The name is the last segment of the URI
     * reduced to safe characters, prefixed with the URI's hash, so a URI always gets the same
     * path and different URIs with the same file name do not collide.
     */
    public String createPath(String uri) {
        String source = (uri != null) ? uri : "";
        String name = source;
        int end = name.indexOf('?');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        end = name.indexOf('#');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        StringBuilder safe = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '-' || c == '_') {
                safe.append(c);
            }
            else {
                safe.append('_');
            }
        }
        // The last 64 characters are kept, so the file extension survives a long name.
        if (safe.length() > 64) {
            safe.delete(0, safe.length() - 64);
        }
        // A URI that is empty or ends in '/' leaves no name, so "audio" is used.
        if (safe.length() == 0) {
            safe.append("audio");
        }
        // %08x prints the int hash as at least eight hex digits, two's complement for negative
        // values. For example, a hash of 255 gives "000000ff_My_Song.mp3".
        String filename = String.format("%08x_%s", source.hashCode(), safe);
        String directory = getDirectory();
        // Before the application has started, getDirectory is "" and only the bare file name is
        // returned.
        return (directory.length() > 0) ? directory + File.separator + filename : filename;
    }

    /**
     * Copies of all entries, oldest first.
     */
    synchronized List<CacheItem> snapshot() {
        List<CacheItem> result = new ArrayList<>(items.size());
        for (CacheItem item : items.values()) {
            result.add(new CacheItem(item));
        }
        return result;
    }

    /**
     * Writes the map to file as JSON: first to file + ".tmp", which is then renamed over file.
     */
    void writeFile(File file) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // The JSON is built from a snapshot, so the map's lock is not held while writing. The file
        // reflects the map as it was when the snapshot was taken.
        for (CacheItem item : snapshot()) {
            JSONObject entry = new JSONObject();
            entry.put("uri", item.uri);
            entry.put("localPath", item.localPath);
            entry.put("status", item.status.name());
            entry.put("progress", item.progress);
            entry.put("complete", item.complete);
            entry.put("keepOffline", item.keepOffline);
            array.put(entry);
        }
        JSONObject root = new JSONObject();
        root.put("version", FILE_VERSION);
        root.put("items", array);
        // Encoded before taking FILE_LOCK, so the lock covers only the file I/O.
        byte[] bytes = root.toString().getBytes(UTF_8);

        synchronized (FILE_LOCK) {
            // Writing to a temporary file and then renaming it means the target is replaced in one
            // step rather than overwritten in place.
            File temp = new File(file.getPath() + ".tmp");
            OutputStream out = new FileOutputStream(temp);
            try {
                out.write(bytes);
            }
            finally {
                out.close();
            }
            // If the rename fails, the target is deleted and the rename tried again. If that fails
            // too, the temporary file is removed and an IOException is thrown, and by then the
            // target is already gone.
            if (!temp.renameTo(file)) {
                file.delete();
                if (!temp.renameTo(file)) {
                    temp.delete();
                    throw new IOException("Unable to rename " + temp + " to " + file);
                }
            }
        }
    }

    /**
     * Reads a map written by writeFile. An entry saved while DOWNLOADING comes back QUEUED,
     * since no download is running for it any more; an unknown status comes back NONE. The new
     * map has no listeners.
     */
    static AudioCacheMap readFile(File file, int capacity) throws IOException, JSONException {
        byte[] bytes;
        // Only the raw read happens under FILE_LOCK, so it never overlaps a write or rename;
        // parsing happens after the lock is released.
        synchronized (FILE_LOCK) {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int count;
                while ((count = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, count);
                }
                bytes = buffer.toByteArray();
            }
            finally {
                in.close();
            }
        }
        // Text that is not a JSON object throws JSONException here, and that propagates to the
        // caller.
        JSONObject root = new JSONObject(new String(bytes, UTF_8));
        // A missing "items" array gives an empty map.
        JSONArray array = root.optJSONArray("items");
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.optJSONObject(i);
                String uri = (entry != null) ? entry.optString("uri", "") : "";
                // Array elements that are not objects, or have no uri, are skipped.
                if (uri.length() == 0) {
                    continue;
                }
                CacheItem item = new CacheItem(uri);
                item.localPath = entry.optString("localPath", "");
                try {
                    item.status = CacheItem.Status.valueOf(entry.optString("status", "NONE"));
                }
                catch (IllegalArgumentException e) {
                    item.status = CacheItem.Status.NONE;
                }
                if (item.status == CacheItem.Status.DOWNLOADING) {
                    item.status = CacheItem.Status.QUEUED;
                }
                item.progress = entry.optInt("progress", 0);
                item.complete = entry.optBoolean("complete", false);
                item.keepOffline = entry.optBoolean("keepOffline", false);
                // Entries are put directly, with no trim and no listener call. A file holding more
                // entries than the capacity loads in full, and trim only runs when obtain creates
                // an entry or mergeFrom runs.
                map.items.put(uri, item);
            }
        }
        return map;
    }

    /**
     * The entry for key, created as newest if absent; creating one may drop old entries into
     * dropped. Caller holds the lock.
     */
    private CacheItem obtain(String key, List<CacheItem> dropped) {
        // An existing entry is returned as it is, and its place does not change.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
            // The new key is passed as keep because trim walks from the oldest entry. For example,
            // with capacity 2 and entries A QUEUED and B DOWNLOADING, adding C skips A and B and
            // would reach C. With C protected, the map stays at 3.
            trim(key, dropped);
        }
        return item;
    }

    /**
     * Removes the oldest entries that are not QUEUED or DOWNLOADING, and not keep, until the map
     * is within capacity, adding them to dropped. Caller holds the lock.
     */
    private void trim(String keep, List<CacheItem> dropped) {
        if (capacity < 1) {
            return;
        }
        Iterator<CacheItem> iterator = items.values().iterator();
        // The loop stops once the map is within capacity or there are no entries left to check.
        // For example, with capacity 2, A DOWNLOADED, B QUEUED and a new C, only A is removed.
        while (items.size() > capacity && iterator.hasNext()) {
            CacheItem item = iterator.next();
            if (item.uri.equals(keep) || item.status == CacheItem.Status.QUEUED
                    || item.status == CacheItem.Status.DOWNLOADING) {
                continue;
            }
            // Removing through the iterator keeps the loop valid while the map shrinks.
            iterator.remove();
            dropped.add(item);
        }
    }

    /**
     * Deletes the files of dropped entries off the main thread and reports each to the
     * deleteListener current at that time. Entries without a file are dropped silently.
     */
    private void deleteFiles(List<CacheItem> dropped) {
        for (CacheItem item : dropped) {
            final String key = item.uri;
            final String path = item.localPath;
            // Existence is checked on the calling thread, and only files that exist get a delete
            // task.
            if (path != null && path.length() > 0 && new File(path).exists()) {
                new FileDeleteTask((boolean deleted) -> {
                    // The listener is read when the task finishes, not when the entry was dropped.
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(key, path, deleted);
                    }
                }).execute(path);
            }
        }
    }
}
