/*
 * A mutable record of one track's cache state, file name, playback position and pin flag. Every
 * field is public and changes in place without checks.
 */
package com.bridetix.apps;

/**
 * One entry of an AudioCacheMap: the cache state of a track, keyed in the map by the track's uri.
 */
public class CacheItem {
    /**
     * Download states and playback states share one enum, so a single value shows where a track
     * stands.
     */
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    /** True while a downloaded copy of the track is kept in the cache. */
    public boolean pinned;
    /** Name of the track's file in the cache directory, or null before a download. */
    public String fileName;
    public CacheState state = CacheState.NONE;
    /** Playback position in milliseconds. */
    public int value;

    /** An item with no file, no position and state NONE. */
    public static CacheItem createEmpty() {
        return new CacheItem();
    }
}
