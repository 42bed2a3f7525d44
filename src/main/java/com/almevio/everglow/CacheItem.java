package com.almevio.everglow;

/** One track's entry in the download cache, keyed by its URL in AudioCacheMap. */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** Set while the downloaded file is kept for playing. */
    public boolean pinned;
    /** The file's name in the cache directory, "" before a download is started. */
    public String fileName = "";
    /** Where playing the track was left. */
    public int progress;

    public static CacheItem createEmpty() {
        return new CacheItem();
    }
}
