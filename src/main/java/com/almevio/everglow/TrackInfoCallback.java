package com.almevio.everglow;

/**
 * Receives a track's tags from AssetInfoTask or StreamInfoTask, on the main thread: null when the
 * track can't be read or has no tags.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
