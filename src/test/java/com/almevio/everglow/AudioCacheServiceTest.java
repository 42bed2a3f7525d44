/*
 * Robolectric tests for AudioCacheService, which downloads tracks into the app's cache directory,
 * keeps an index of cache items for each selected file, and saves, loads and deletes entries on
 * command. Each test creates the service and sends it actions through start, each with a new start
 * id. It then waits with until for the service's local broadcasts, clearing what was received so
 * that the next wait sees only new ones. setUp points java.io.tmpdir at the app's cache dir and
 * serves a binary track and an HTML page. tearDown undoes each of these steps.
 */
package com.almevio.everglow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes to which the tests add action, broadcast and extra names.
     */
    static final String ACTION = "com.almevio.everglow.AudioCache.action.";
    static final String BROADCAST = "com.almevio.everglow.AudioCache.broadcast.";
    static final String EXTRA = "com.almevio.everglow.extra.";
    /**
     * 50,000 zero bytes; the download test compares the cached file with these byte for byte.
     */
    static final byte[] TRACK = new byte[50000];

    Application app;
    String tmpdir;
    TestServer server;
    Broadcasts broadcasts;
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    /**
     * Raised before each command, so every startCommand gets a new id, as the system would give.
     */
    int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Android points java.io.tmpdir at the app's cache directory when it starts the app.
        tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // /page.mp3 has an audio file name but an HTML content type; keepsNoPageAndNoMissingTrack
        // expects it to be refused just like a path that is not served.
        server = new TestServer(0).serve("/track.mp3", "audio/mpeg", TRACK, 0).serve("/page.mp3", "text/html; charset=utf-8", "<html/>");
        broadcasts = new Broadcasts(new AppHost(), BROADCAST + "DOWNLOADED", BROADCAST + "ERROR", BROADCAST + "SAVED", BROADCAST + "DELETED",
                "com.almevio.everglow.AudioCacheLoader.broadcast.LOADED");
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        // The receiver is registered with the application's LocalBroadcastManager, so destroying
        // the service does not remove it.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(broadcasts);
        server.close();
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    void start(String action, String extra, String value) {
        // No start flags are passed; the action and one string extra fully describe the command.
        controller.withIntent(new Intent(ACTION + action, null, app, AudioCacheService.class).putExtra(EXTRA + extra, value))
                .startCommand(0, ++startId);
    }

    /** Lets the app and the services it starts run until action is broadcast; forgets what came. */
    Intent until(String action) {
        Intent intent = broadcasts.await(action);
        // After clearing, a later wait for the same action in the same test, as in
        // savesAChangeThatCameDuringASave, needs a broadcast of its own.
        broadcasts.received.clear();
        return intent;
    }

    String download() throws Exception {
        start("DOWNLOAD", "FROM_URI", server.url("/track.mp3"));
        // The path of the cached file comes back in the TO_PATH extra of DOWNLOADED.
        return until(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
    }

    @Test
    public void downloadsARemoteTrackIntoTheCache() throws Exception {
        String path = download();
        // Downloads go into an audio folder inside the cache dir.
        assertEquals(new File(app.getCacheDir(), "audio"), new File(path).getParentFile());
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        CacheItem item = service.getCacheItem(server.url("/track.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // A finished download is pinned and listed as DOWNLOADED under its source URL.
        assertTrue(item.pinned);
        assertEquals(path, service.getCachePath(server.url("/track.mp3")));
    }

    @Test
    public void keepsNoPageAndNoMissingTrack() throws Exception {
        // Both an HTML page and a missing file must end in ERROR. The message starts with the URL,
        // and nothing is left at the item's cache path.
        for (String url : new String[] {server.url("/page.mp3"), server.url("/missing.mp3")}) {
            start("DOWNLOAD", "FROM_URI", url);
            Intent error = until(BROADCAST + "ERROR");
            assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
            assertTrue(url, error.getStringExtra(EXTRA + "ERROR_MESSAGE").startsWith(url));
            assertEquals(url, CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
            assertFalse(url, new File(service.getCachePath(url)).exists());
        }
    }

    @Test
    public void savesAndLoadsTheIndex() throws Exception {
        String path = download();
        start("SAVE_CACHE", "FILENAME", "audio_cache.dat");
        until(BROADCAST + "SAVED");
        AudioCacheService.putCache("audio_cache.dat", null); // only the file holds the index now
        start("LOAD_CACHE", "FILENAME", "audio_cache.dat");
        until("com.almevio.everglow.AudioCacheLoader.broadcast.LOADED");
        // The map is read back from the cache held in memory, which the LOAD_CACHE command filled
        // from the file.
        AudioCacheMap loaded = AudioCacheService.getCache("audio_cache.dat");
        CacheItem item = loaded.getItem(server.url("/track.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertEquals(path, loaded.getPath(server.url("/track.mp3")));
    }

    @Test
    public void deletesACachedTrack() throws Exception {
        String path = download();
        start("DELETE", "FROM_URI", server.url("/track.mp3"));
        // The DELETED broadcast reports the same path the download returned, and the entry stays
        // but is no longer pinned.
        assertEquals(path, until(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.getCacheItem(server.url("/track.mp3")).pinned);
    }

    @Test
    public void endsTheNotificationWhenNothingIsToDownload() throws Exception {
        download();
        start("DOWNLOAD", "FROM_URI", server.url("/track.mp3")); // already in the cache
        // An empty URI also leaves nothing to download. After both commands, no foreground
        // notification may be left.
        start("DOWNLOAD", "FROM_URI", "");
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void endsADownloadThatFailsAfterASwitchOfFile() throws Exception {
        // Two empty maps are registered, so select can switch files while the download runs.
        AudioCacheService.putCache("a.dat", new AudioCacheMap(null));
        AudioCacheService.putCache("b.dat", new AudioCacheMap(null));
        service.select("a.dat");
        start("DOWNLOAD", "FROM_URI", server.url("/page.mp3"));
        // The switch happens while the page download is still running. Its later error must still
        // clear the downloading flag and the notification.
        service.select("b.dat");
        until(BROADCAST + "ERROR");
        assertFalse(service.isDownloading(server.url("/page.mp3")));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void savesAChangeThatCameDuringASave() throws Exception {
        // Deleted first, so a length of zero means the saver has not written yet.
        File index = app.getFileStreamPath("c.dat");
        index.delete();
        AudioCacheService.putCache("c.dat", new AudioCacheMap(null));
        service.select("c.dat");
        start("SAVE_CACHE", "FILENAME", "c.dat");
        // SAVE_CACHE starts AudioCacheSaver as a separate service, which Robolectric only records.
        // The test builds that service from the recorded intent and starts it.
        Robolectric.buildService(AudioCacheSaver.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Until the saver has written the file; its reply then waits for the main looper.
        for (long end = System.currentTimeMillis() + 30000; index.length() == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        Thread.sleep(10); // the change comes on a later tick of the clock than the save's start
        // This change is newer than the save in progress, so the first SAVED must not mark the
        // index as up to date.
        service.setStatus("http://host/x.mp3", CacheItem.CacheState.DOWNLOADED);
        until(BROADCAST + "SAVED");
        // ONLY_IF_CHANGED makes the save conditional. It must still write here, because the change
        // came during the earlier save.
        controller.withIntent(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true)).startCommand(0, ++startId);
        until(BROADCAST + "SAVED");
        // Reads the file straight from disk, so the check does not depend on the map held in
        // memory.
        assertEquals(CacheItem.CacheState.DOWNLOADED, AudioCacheMap.read(index).getState("http://host/x.mp3"));
    }

    @Test
    public void carriesTheEntriesIntoTheFirstSelectedFile() throws Exception {
        String path = download();
        // No map is registered for d.dat, so selecting it must carry over the entries the service
        // held before any file was selected.
        service.select("d.dat");
        assertEquals(path, service.getCachePath(server.url("/track.mp3")));
    }
}
