package com.mivorio.dev850235.app1034170;

/**
 * The download cache's switches. The app has no settings screen for them, so they keep these
 * values: caching is on, and a track left queued (a download a restart cut short) is downloaded
 * again when a screen syncs its list with the cache.
 */
final class CacheSettings {
    /**
     * No instances; the switches are read statically.
     */
    private CacheSettings() {
    }

    static boolean isCacheEnabled() {
        return true;
    }

    static boolean isAutoDownloadEnabled() {
        return true;
    }
}
