package com.almevio.everglow;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records in the index file AUDIO_CACHE_FILENAME, which is not the one
 * AudioCacheService has selected, that KEY was downloaded to PATH, on a worker thread. Broadcasts
 * SAVED with every extra it was given, or ERROR with the KEY. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_download_notification, AudioCacheSaver.getNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.almevio.everglow.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.almevio.everglow.extra.KEY");
        Intent reply = new Intent("com.almevio.everglow.AudioCacheUpdater.broadcast.SAVED");
        try {
            // The registered map if there is one, else the file's, else a new one.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            File file = getFileStreamPath(filename);
            if(map == null) map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            map.setPath(key, intent.getStringExtra("com.almevio.everglow.extra.PATH"));
            map.setPinned(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.write(file);
            reply.putExtras(intent);
        } catch(IOException | JSONException e) {
            reply.setAction("com.almevio.everglow.AudioCacheUpdater.broadcast.ERROR");
            reply.putExtra("com.almevio.everglow.extra.KEY", key);
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
