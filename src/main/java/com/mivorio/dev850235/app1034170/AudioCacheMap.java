package com.mivorio.dev850235.app1034170;

import java.io.File;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's records: one CacheItem a track URI. AudioCacheSaver keeps a map in a file in
 * the app's files folder by serializing it, and AudioCacheLoader reads it back; the listeners are
 * not saved, the service holding the map sets them. Records keep only the file's name inside the
 * cache directory, so a saved map stays right when the app's data folder moves.
 */
public class AudioCacheMap implements Serializable {
    /**
     * Saved files carry this number. readObject fails with an IOException on a file whose number
     * differs, which the loader reports as ERROR.
     */
    private static final long serialVersionUID = 1L;

    /** Told when the map deletes a file that its record no longer points at. */
    public interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    /** Stands for "no map". It is shared, so nothing may be written into it. */
    public static final AudioCacheMap NULL_MAP = new AudioCacheMap(null);

    /** Where downloads are written; AudioCacheService sets it when it is created. */
    static String directory = "";
    /**
     * Static, so the count runs on across all maps in the process.
     */
    private static int tempCount;

    /**
     * Transient: after a map is read back these are null until the service sets them, and every
     * use checks for null.
     */
    transient DeleteListener deleteListener;
    transient MetadataRequest.StatusListener statusListener;

    // Concurrent, because screens' sync tasks, the saver and the updater use maps off the main
    // thread.
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem find(String key) {
        // ConcurrentHashMap rejects null keys, so a null key is answered here as absent.
        return (key != null ? items.get(key) : null);
    }

    /** The key's record, made when there is none yet. */
    private CacheItem record(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // putIfAbsent settles a race. When another thread added a record first, that record is
            // used and the new one dropped.
            CacheItem other = items.putIfAbsent(key, item);
            if (other != null)
                item = other;
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        if (statusListener != null)
            statusListener.onStatusChanged(key, item.state);
    }

    public boolean contains(String key) {
        return (find(key) != null);
    }

    /** The key's record, or an empty one when the map has none. */
    public CacheItem getItem(String key) {
        CacheItem item = find(key);
        return (item != null ? item : CacheItem.empty());
    }

    public CacheItem.CacheState getState(String key) {
        CacheItem item = find(key);
        return (item != null ? item.state : CacheItem.CacheState.NONE);
    }

    /** True when the key's file has been downloaded in full. */
    public boolean isInCache(String key) {
        CacheItem item = find(key);
        // A record marked downloaded but with no file name still counts as not cached.
        return (item != null && item.downloaded && item.path.length() > 0);
    }

    public String getDirectory() {
        return directory;
    }

    /** The full path of the key's file, or "" when it has none. */
    public String getPath(String key) {
        CacheItem item = find(key);
        if (item == null || item.path.length() == 0)
            return ("");
        // Only the name is stored, and the path is rebuilt on the current directory: name
        // "1f_rs_3" under "/x/cache" gives "/x/cache/1f_rs_3".
        return (new File(directory, item.path).getPath());
    }

    /**
     * A new path in the cache directory for a download of the key. The name is new at each call,
     * so a download never writes over a file that another record still points at.
     */
    public String getTempPath(String key) {
        // The count keeps names apart within one millisecond (and on a host whose clock stands).
        String name = Integer.toHexString(key.hashCode()) + "_" +
                Long.toString(System.currentTimeMillis(), 36) + "_" + (++tempCount);
        return (new File(directory, name).getPath());
    }

    /**
     * Points the record at another file. The new file is not downloaded yet, and the old one,
     * which nothing points at any more, is deleted and the delete listener told.
     */
    public void setPath(String key, String path) {
        CacheItem item = record(key);
        // Only the name is kept, so a path outside the directory is later looked up inside it.
        String name = new File(path).getName();
        // The same name again changes nothing: no file is deleted and downloaded keeps its value.
        if (!name.equals(item.path)) {
            File old = (item.path.length() > 0 ? new File(directory, item.path) : null);
            item.path = name;
            item.downloaded = false;
            // Listeners hear of the change before the old file is deleted.
            changed(key, item);
            if (old != null && old.exists()) {
                boolean success = old.delete();
                if (deleteListener != null)
                    deleteListener.onDelete(key, old.getPath(), success);
            }
        }
    }

    public void setProgress(String key, int progress) {
        CacheItem item = record(key);
        // Listeners are told only on a real change, so a repeated progress value sends nothing.
        if (item.progress != progress) {
            item.progress = progress;
            changed(key, item);
        }
    }

    public void setDownloaded(String key, boolean downloaded) {
        CacheItem item = record(key);
        if (item.downloaded != downloaded) {
            item.downloaded = downloaded;
            changed(key, item);
        }
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        CacheItem item = record(key);
        if (item.state != state) {
            item.state = state;
            changed(key, item);
        }
    }

    /**
     * Takes in the other map's records, which are the newer ones. Only a record without a file
     * does not replace one with a file, it just passes on its state: a state noted before a load
     * ended must not hide a download.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Records only in this map are kept, and this map's listeners stay.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            CacheItem theirs = entry.getValue();
            // Records are shared, not copied: after the merge both maps hold the same CacheItem
            // objects.
            if (mine != null && theirs.path.length() == 0 && mine.path.length() > 0)
                mine.state = theirs.state;
            else
                items.put(entry.getKey(), theirs);
        }
    }
}
