package com.almevio.everglow;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * How podcast episodes are played, as kept in the app's preferences.
 */
public class PodcastPreferences {
    public static StreamType getStreamType(Context context) {
        return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("stream_type", StreamType.STREAM.name()));
    }
}
