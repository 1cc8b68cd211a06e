package com.obdenix;

/**
 * One entry of an AudioCacheMap: what the cache knows about one track, keyed by its URL.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public String key;
    public CacheStatus status = CacheStatus.NONE;
    /**
     * Where the track's file is stored; "" when it has none.
     */
    public String filePath = "";
    /**
     * True while the file at filePath holds the whole track.
     */
    public boolean downloaded;
    /**
     * A pinned entry keeps its file; the sync pass only clears its downloaded flag when the file
     * is gone.
     */
    public boolean pinned;
    /**
     * The stored playback position in milliseconds.
     */
    public int progress;

    public CacheItem(String key) {
        this.key = key;
    }

    /**
     * A new entry with no key and status NONE, for lookups that find nothing.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
