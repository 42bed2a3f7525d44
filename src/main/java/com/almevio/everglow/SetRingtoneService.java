package com.almevio.everglow;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: it copies the track, a
 * bundled asset or a remote file, to the shared folder for that kind of sound, adds the copy to
 * the MediaStore and sets it. The screens start it once they have checked the track and the
 * permissions.
 */
public class SetRingtoneService extends IntentService {

    static final String BASE_INTENT_NAME = "com.almevio.everglow.SetRingtoneService.";

    public static final String AUDIO_ITEM_EXTRA = BASE_INTENT_NAME + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER_EXTRA = BASE_INTENT_NAME + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String RINGTONE_TYPE_EXTRA = BASE_INTENT_NAME + "RINGTONE_TYPE";

    public static final String RINGTONE_SET_BROADCAST = BASE_INTENT_NAME + "RINGTONE_SET";
    public static final String ERROR_BROADCAST = BASE_INTENT_NAME + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM_EXTRA);
        String folder = intent.getStringExtra(AUDIO_FOLDER_EXTRA);
        int type = intent.getIntExtra(RINGTONE_TYPE_EXTRA, RingtoneManager.TYPE_RINGTONE);
        String action = ERROR_BROADCAST;
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder == null || folder.length() == 0 ? item.url : folder + "/" + item.url)
                : new URL(item.url).openStream()) {
            Uri uri = save(in, item, type);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = RINGTONE_SET_BROADCAST;
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies the track, under its own file name, into the shared folder for the type and adds it
     * to the MediaStore as a sound of that type. The MediaStore names the file itself and the copy is
     * written through it.
     */
    private Uri save(InputStream in, AudioItem item, int type) throws IOException {
        String dir = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.url).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream output = getContentResolver().openOutputStream(uri)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                output.write(buffer, 0, count);
            }
        }
        return uri;
    }
}
