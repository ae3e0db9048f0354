/*
 * Declares only the listener through which cache item changes are reported by key.
 */
package com.bridetix.apps;

/**
 * Keeper of the cache items of tracks (AudioCacheService).
 */
public interface CacheManager {
    /** Told of every change of a cache item (status, position or pin), with its status. */
    interface StatusListener {
        void setItemStatus(String key, CacheItem.CacheState status);
    }
}
