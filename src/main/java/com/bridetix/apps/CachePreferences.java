/*
 * Both answers are constant true, so callers' checks for a disabled cache or manual downloads
 * always take the enabled path.
 */
package com.bridetix.apps;

/**
 * The app's cache settings. The app has no screen to change them, so they are fixed.
 */
public final class CachePreferences {
    private CachePreferences() { }

    /** Downloaded tracks are kept in the cache. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Queued downloads are started without being asked again. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
