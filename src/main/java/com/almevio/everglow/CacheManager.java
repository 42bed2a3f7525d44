package com.almevio.everglow;

/**
 * What keeps the downloaded tracks (AudioCacheService). The screens hold one only as a field that
 * they clear on disconnect.
 */
public interface CacheManager {

    /** Told of every state set on a cached item, keyed by the track's URL. */
    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
