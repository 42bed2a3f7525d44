/*
 * Starts SetRingtoneService with an audio item, its asset folder and a RingtoneManager type, and
 * waits for the set or error broadcast. It then reads that type's default URI and checks the
 * stored sound through the ContentResolver. In one case an asset track becomes the alarm, and in
 * another a track downloaded from a local TestServer becomes the notification sound. In the last,
 * a missing asset leaves the alarm default unset.
 */
package com.almevio.everglow;

import static com.almevio.everglow.SetRingtoneService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Asset folder sent with each item; asset file names resolve under it, as the byte comparison
     * of dusk.wav relies on.
     */
    static final String FOLDER = "Audio507389/playlist_947936_495624_507389";

    Context context;
    ContentResolver resolver;
    Broadcasts broadcasts;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        broadcasts = new Broadcasts(new AppHost(), RINGTONE_SET_BROADCAST, ERROR_BROADCAST);
    }

    /** Starts the service with the extras a screen's context menu sends. */
    void start(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(AUDIO_ITEM_EXTRA, item);
        intent.putExtra(AUDIO_FOLDER_EXTRA, FOLDER);
        intent.putExtra(RINGTONE_TYPE_EXTRA, type);
        // Builds a new service with the intent on each call, then creates and starts it with flags
        // 0 and start id 1.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Reads the stream to its end and closes it, even when the read throws.
     */
    static byte[] read(InputStream in) throws Exception {
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }

    @Test
    public void setsABundledTrackAsAlarm() throws Exception {
        start(new AudioItem("Dusk", null, "dusk.wav", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_ALARM);
        broadcasts.await(RINGTONE_SET_BROADCAST);

        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        // Columns 0, 1 and 2 are the file path, the title and the alarm flag, in the order
        // requested.
        try (Cursor entry = resolver.query(alarm, new String[] {MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.TITLE, MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null)) {
            assertTrue(entry.moveToFirst());
            // The MediaStore names the copy (Robolectric's adds a number) in the shared Alarms folder.
            assertEquals(Environment.DIRECTORY_ALARMS, new File(entry.getString(0)).getParentFile().getName());
            assertEquals("Dusk", entry.getString(1));
            assertEquals(1, entry.getInt(2));
        }
        // The stored alarm holds exactly the bytes of the bundled asset.
        assertArrayEquals(read(context.getAssets().open(FOLDER + "/dusk.wav")), read(resolver.openInputStream(alarm)));
    }

    @Test
    public void setsARemoteFileAsNotificationSound() throws Exception {
        byte[] chime = {1, 2, 3, 4};
        // Port 0 takes a free port, and server.url puts that port into the item's location; the
        // reply has no delay.
        try (TestServer server = new TestServer(0).serve("/chime.mp3", "audio/mpeg", chime, 0)) {
            start(new AudioItem("Chime", null, server.url("/chime.mp3"), AudioItem.TrackType.FILE),
                    RingtoneManager.TYPE_NOTIFICATION);
            broadcasts.await(RINGTONE_SET_BROADCAST);
        }

        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        assertArrayEquals(chime, read(resolver.openInputStream(sound)));
    }

    @Test
    public void aTrackThatCannotBeReadChangesNoDefault() {
        start(new AudioItem("Gone", null, "missing.wav", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_ALARM);
        broadcasts.await(ERROR_BROADCAST);

        // The service reported an error without setting the alarm default, so the URI is still
        // null in this fresh environment.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
