package com.bridetix.apps;

/**
 * Keeper of the cache items of tracks (AudioCacheService).
 */
public interface CacheManager {
    /** Told of every status change of a cache item. */
    interface StatusListener {
        void setItemStatus(String key, CacheItem.CacheState status);
    }
}
