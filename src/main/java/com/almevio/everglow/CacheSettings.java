package com.almevio.everglow;

/** The app's cache settings. This app has no screen to change them, so they are fixed. */
public class CacheSettings {

    /** Whether tracks may be downloaded into the cache and deleted from it. */
    public static boolean isAllowed() {
        return true;
    }

    /** Whether a cached file counts as present for its track. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Whether QUEUED downloads are started as soon as a screen sees them. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
