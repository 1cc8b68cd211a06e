package com.obdenix;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by track URL. The savers and loaders read and write it
 * on their own threads, so the entries are held in a ConcurrentHashMap (which takes no null key:
 * a null key finds nothing and is not stored).
 */
public class AudioCacheMap {

    /**
     * Told when the map deletes a file.
     */
    public interface CacheListener {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * A shared map with no listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public CacheListener cacheListener;
    public AudioCacheApi.StatusCallback statusCallback;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(CacheListener cacheListener) {
        this.cacheListener = cacheListener;
    }

    private CacheItem find(String key) {
        return (key != null) ? items.get(key) : null;
    }

    /**
     * The entry for key, made (with status NONE) when there is none yet.
     */
    private CacheItem obtain(String key) {
        CacheItem item = find(key);
        if (item == null && key != null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public boolean contains(String key) {
        return find(key) != null;
    }

    /**
     * True when the entry is marked downloaded; whether its file still exists is not checked.
     */
    public boolean isCached(String key) {
        CacheItem item = find(key);
        return item != null && item.downloaded;
    }

    /**
     * The entry itself, or CacheItem.empty() when there is none.
     */
    public CacheItem getItem(String key) {
        CacheItem item = find(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Makes the entry when needed. statusCallback is told only when the status really changes.
     */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = obtain(key);
        if (item != null && item.status != status) {
            item.status = status;
            if (statusCallback != null) {
                statusCallback.onStatusChange(key, status);
            }
        }
    }

    public void setDownloaded(String key, boolean downloaded) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.downloaded = downloaded;
        }
    }

    public void setProgress(String key, int progress) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    public void setPath(String key, String path) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.filePath = path;
        }
    }

    /**
     * The entry's file path. A key with no entry is taken to be a stored path already and comes
     * back as it is, so a CacheItem's filePath can be looked up too; null gives "".
     */
    public String getPath(String key) {
        CacheItem item = find(key);
        if (item != null) {
            return item.filePath;
        }
        return (key != null) ? key : "";
    }

    /**
     * A path in getDirectory() for the URL: the URL's hash in hex, '_', then the last segment of
     * its path with every character but letters, digits, '.', '-' and '_' replaced by '_'. For
     * example "http://localhost/a b.mp3?x=1" gives ".../<hash>_a_b.mp3".
     */
    public String makePath(String url) {
        String name = url;
        int end = name.indexOf('?');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_" + name).getPath();
    }

    /**
     * The app's own folder on external storage, where downloads go.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.obdenix/files/audio_cache").getPath();
    }

    /**
     * Takes the other map's entries into this one. A key only in the other map is taken over as
     * it is. For a key in both, this map's entry stays when it is downloaded and is replaced
     * otherwise. When both are downloaded to different files, the other's file is a duplicate: it
     * is deleted and cacheListener told.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (CacheItem theirs : other.items.values()) {
            CacheItem mine = items.get(theirs.key);
            if (mine == null || !mine.downloaded) {
                items.put(theirs.key, theirs);
            } else if (theirs.downloaded && !mine.filePath.equals(theirs.filePath)) {
                boolean success = new File(theirs.filePath).delete();
                if (cacheListener != null) {
                    cacheListener.onDelete(theirs.key, theirs.filePath, success);
                }
            }
        }
    }

    /**
     * Writes the number of entries, then each entry's key, status, path, downloaded and pinned
     * flags and progress.
     */
    public void write(DataOutputStream out) throws IOException {
        List<CacheItem> list = new ArrayList<CacheItem>(items.values());
        out.writeInt(list.size());
        for (CacheItem item : list) {
            out.writeUTF(item.key);
            out.writeUTF(item.status.name());
            out.writeUTF(item.filePath);
            out.writeBoolean(item.downloaded);
            out.writeBoolean(item.pinned);
            out.writeInt(item.progress);
        }
    }

    /**
     * Reads what write wrote. An unknown status name throws IllegalArgumentException.
     */
    public void read(DataInputStream in) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem(in.readUTF());
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            item.filePath = in.readUTF();
            item.downloaded = in.readBoolean();
            item.pinned = in.readBoolean();
            item.progress = in.readInt();
            items.put(item.key, item);
        }
    }
}
