package com.almevio.everglow;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the index file FILENAME from the app's private storage on a worker thread and registers it
 * with AudioCacheService.putCache, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * FILENAME and MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.almevio.everglow.extra.FILENAME");
        File file = getFileStreamPath(filename);
        String result = "LOADED";
        if(!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.putCache(filename, AudioCacheMap.read(file));
            } catch(IOException | JSONException e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.almevio.everglow.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.almevio.everglow.extra.FILENAME", filename);
        reply.putExtra("com.almevio.everglow.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.almevio.everglow.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
