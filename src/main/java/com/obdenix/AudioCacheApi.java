package com.obdenix;

/**
 * What the audio cache offers its clients. AudioCacheService implements it.
 */
public interface AudioCacheApi {

    /**
     * Told the new status whenever a cache entry's status changes.
     */
    interface StatusCallback {
        void onStatusChange(String key, CacheItem.CacheStatus status);
    }
}
