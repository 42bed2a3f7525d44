package com.almevio.everglow;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that index file in the
 * app's private storage on a worker thread, then broadcasts SAVED, or CANCELLED when no map is
 * registered, or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /** The notification of the cache's foreground services, on AudioCacheService's channel and id. */
    static Notification getNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_download_notification, getNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.almevio.everglow.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "SAVED";
        if(map == null) {
            result = "CANCELLED";
        } else {
            try {
                map.write(getFileStreamPath(filename));
            } catch(IOException | JSONException e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.almevio.everglow.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.almevio.everglow.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
