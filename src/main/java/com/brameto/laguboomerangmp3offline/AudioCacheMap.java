/*
 * Keeps per-track cache entries in insertion order, bounded by capacity. Every write goes through
 * obtain, which creates a missing entry and then lets trim evict the oldest entries until the size
 * fits, deleting each evicted file in a FileDeleteTask. Reads never create entries and fall back
 * to empty values: NONE, an empty item or an empty name. Both listeners are transient, so a map
 * read back from a file has none until its holder sets them.
 */
package com.brameto.laguboomerangmp3offline;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache entries of the tracks, by track URI, oldest first. AudioCacheSaver writes it to a file
 * with java.io serialization and AudioCacheLoader reads it back; the listeners belong to the
 * service holding the map and are not saved. The methods are synchronized because the saver and the
 * screen's update task reach the map from their own threads.
 */
public class AudioCacheMap implements Serializable {
    /**
     * A fixed serialVersionUID lets earlier saved files still deserialize while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    public interface CacheDeleteListener {
        void onDeleteResult(String key, String info, boolean success);
    }

    public static final AudioCacheMap emptyCache = new AudioCacheMap(0, null);

    public transient AudioCacheApi.StatusListener statusListener;
    public transient CacheDeleteListener deleteListener;
    private final int capacity;
    /**
     * Insertion order, not access order: updating an existing key keeps its place, so "oldest"
     * means created first. Example: with capacity 2 and keys A and B, obtain(C) appends C and trim
     * evicts A.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Copies the items of other into this map; where both hold a key, other's item wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // The copy is taken under other's lock and merged under this one, never holding both at
        // once, so two maps merging into each other cannot deadlock. Only the map is copied: both
        // maps then share the same CacheItem objects.
        synchronized (other) {
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            // A key already present keeps its position and takes other's item; new keys are
            // appended in other's order before trim evicts from the front.
            items.putAll(copy);
            trim();
        }
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        // Never null, and nothing is inserted for an unknown key.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheItemStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.status : CacheItem.CacheItemStatus.NONE;
    }

    public synchronized void setStatus(String key, CacheItem.CacheItemStatus status) {
        CacheItem item = obtain(key);
        // Setting the same status again notifies nobody. The listener is called while this map's
        // lock is held, so it must not wait on another thread that needs the map.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setCached(String key, boolean isCached) {
        obtain(key).cached = isCached;
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.cached;
    }

    /**
     * The path of key's file. A name of a file in the cache directory, such as an item's fileName,
     * resolves to its path as well.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // Without an item the key itself is taken as the file name. Example: an item with fileName
        // "audio_7" gives "<files>/audio_cache/audio_7", and so does the key "audio_7" with no
        // item.
        String name = (item != null) ? item.fileName : key;
        // An item whose file name is null or empty has no file, so the result is "".
        if (name == null || name.length() == 0)
            return "";
        return new File(getCacheDirectory(), name).getPath();
    }

    public synchronized void setFilePath(String key, String path) {
        // Only the last path segment is stored; getFilePath rebuilds the path inside the cache
        // directory, so a file elsewhere would not be found again. Example:
        // ".../audio_cache/audio_9" stores "audio_9".
        obtain(key).fileName = new File(path).getName();
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.fileName : "";
    }

    /**
     * A name no other download has, so a new download never lands on an older file.
     */
    public String getTempFileName(String key) {
        // The key plays no part in the name, and no map state is touched, so no lock is taken.
        return "audio_" + UUID.randomUUID();
    }

    public String getCacheDirectory() {
        // Built under the app's private files directory; this method does not create the
        // directory.
        return new File(NetworkUtils.getContext().getFilesDir(), "audio_cache").getPath();
    }

    public synchronized void updateProgress(String key, int newPercent) {
        obtain(key).progress = newPercent;
    }

    public synchronized void updateProgressStatus(String key, int newPercent, CacheItem.CacheItemStatus status) {
        obtain(key).progress = newPercent;
        // setStatus re-enters this map's lock, which Java monitors allow on the same thread.
        setStatus(key, status);
    }

    public synchronized void setPlaybackPosition(String key, int millis) {
        obtain(key).position = millis;
    }

    /**
     * Called only with the lock held. Creating an entry can evict older ones in the same call.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    /**
     * Drops the oldest items past the capacity and deletes their files.
     */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // The size is checked before each step, so eviction stops as soon as the map fits the
        // capacity.
        while (items.size() > capacity && it.hasNext()) {
            Map.Entry<String, CacheItem> entry = it.next();
            it.remove();
            final String key = entry.getKey();
            final String path = new File(getCacheDirectory(), entry.getValue().fileName).getPath();
            // Files are only deleted for entries that name one and where it still exists.
            if (entry.getValue().fileName.length() > 0 && new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                    @Override
                    public void onFileDeleted(boolean success) {
                        // deleteListener is read when the deletion finishes, so the listener
                        // current at that moment hears it.
                        if (deleteListener != null)
                            deleteListener.onDeleteResult(key, path, success);
                    }
                }).execute(path);
            }
        }
    }

    /**
     * Holding the lock while the fields are written keeps other threads from changing items
     * mid-write; defaultWriteObject writes capacity and items and skips the transient listeners.
     */
    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
}
