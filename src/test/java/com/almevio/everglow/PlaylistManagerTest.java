/*
 * Drives the playlist manager service under Robolectric by starting it with load, save, expand and
 * cancel intents. It then checks the local broadcasts the service sends, the status readStatus
 * returns and the static current playlist. setUp gives each test a created service and a
 * Broadcasts receiver for the five broadcast actions, and tearDown unregisters the receiver and
 * destroys the service. The feed tests serve FEED from a TestServer on its default port 8765.
 */
package com.almevio.everglow;

import static com.almevio.everglow.Audio507389_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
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

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Name of the playlist file in the app's private files folder; load and save intents pass it,
     * and the tests reach it through getFileStreamPath.
     */
    static final String FILE = "Audio507389_playlist.json";
    /**
     * Feed with two episodes whose enclosures are audio URLs; only the first episode has a
     * description.
     */
    static final String FEED = "<rss><channel><title>Talks</title>"
            + "<item><title>First talk</title><description>About mornings</description><enclosure url=\"http://localhost:8765/talks/1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Second talk</title><enclosure url=\"http://localhost:8765/talks/2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    Context context;
    Broadcasts broadcasts;
    ServiceController<Audio507389_PlaylistManager> manager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Listens only for the actions these tests await; its await runs the app through AppHost
        // until an intent of the action has been recorded.
        broadcasts = new Broadcasts(new AppHost(), PLAYLIST_LOADED_BROADCAST, PLAYLIST_NOT_LOADED_BROADCAST,
                PLAYLIST_EXPANDED_BROADCAST, PLAYLIST_SAVED_BROADCAST, ERROR_BROADCAST);
        manager = Robolectric.buildService(Audio507389_PlaylistManager.class).create();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcasts);
        manager.destroy();
    }

    void start(Intent intent) {
        // Each call delivers its intent, with flags 0 and start id 1, to the one service instance
        // created in setUp.
        manager.withIntent(intent).startCommand(0, 1);
    }

    /**
     * The tests pass one day, 86400000 ms, so a file last modified two days ago counts as stale;
     * they also pass 0, which loads that stale file anyway.
     */
    Intent load(long maxAge) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Audio507389_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, FILE);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, maxAge);
        return intent;
    }

    /**
     * Names the Audio507390 resource arrays and asks the service to save to filename once
     * expanded, which is why the expand tests then await a saved broadcast.
     */
    Intent expand(String filename) {
        Intent intent = new Intent(EXPAND_ACTION, null, context, Audio507389_PlaylistManager.class);
        intent.putExtra(FILES_RES_ID_EXTRA, R.array.Audio507390_track_files);
        intent.putExtra(TITLES_RES_ID_EXTRA, R.array.Audio507390_track_titles);
        intent.putExtra(DESCRIPTIONS_RES_ID_EXTRA, R.array.Audio507390_track_descriptions);
        intent.putExtra(TRACK_TYPES_RES_ID_EXTRA, R.array.Audio507390_track_types);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(SAVE_AFTER_EXPANDING_EXTRA, true);
        return intent;
    }

    /**
     * Playlist with only the Audio507390 id and folder set, made current before an expand; the
     * expand broadcasts carry this id.
     */
    static Playlist template() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.id = "com.almevio.everglow.Audio507390";
        builder.folder = "Audio507390/playlist_947936_495624_507390";
        return builder.build();
    }

    /**
     * Writes the playlist to FILE with PlaylistLoader directly, without the service, and returns
     * it so the tests can compare what loads back against these field values.
     */
    Playlist saved() throws Exception {
        Playlist playlist = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication())
                .fromResources(context, R.array.Audio507389_track_files, R.array.Audio507389_track_titles,
                        R.array.Audio507389_track_descriptions, R.array.Audio507389_track_types).build();
        playlist.id = "com.almevio.everglow.Audio507389";
        playlist.folder = "Audio507389/playlist_947936_495624_507389";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Index 2 is the third track, which the save test expects to be the asset titled Nightfall
        // after reading the file back.
        playlist.setCurrentIndex(2);
        new Playlist.PlaylistLoader(playlist).save(context, FILE);
        return playlist;
    }

    @Test
    public void loadsASavedFileAndTellsMissingAndStaleOnes() throws Exception {
        start(load(86400000L));
        // No file exists yet, so the load ends in a not-loaded broadcast with status NOT_FOUND.
        assertEquals(PlaylistStatus.NOT_FOUND.name(), broadcasts.await(PLAYLIST_NOT_LOADED_BROADCAST).getStringExtra(STATUS_EXTRA));

        saved();
        // Cleared before a new start because await returns as soon as any intent of the action is
        // recorded, so an earlier broadcast would satisfy it at once.
        broadcasts.received.clear();
        start(load(86400000L));
        Intent loaded = broadcasts.await(PLAYLIST_LOADED_BROADCAST);
        assertEquals("com.almevio.everglow.Audio507389", loaded.getStringExtra(PLAYLIST_ID_EXTRA));
        assertEquals(PlaylistStatus.FRESH, readStatus(RuntimeEnvironment.getApplication()));
        // The loaded playlist becomes the current one, holding the three tracks of the Audio507389
        // arrays.
        assertEquals(3, getCurrentPlaylist().size());

        File file = context.getFileStreamPath(FILE);
        // Two days back is older than the one-day maximum age passed next, so the same file now
        // yields STALE.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        broadcasts.received.clear();
        start(load(86400000L));
        assertEquals(PlaylistStatus.STALE.name(), broadcasts.await(PLAYLIST_NOT_LOADED_BROADCAST).getStringExtra(STATUS_EXTRA));
        // The list was cleared after the earlier loaded broadcast, so this await needs a new one
        // from the load with maximum age 0.
        start(load(0L));
        broadcasts.await(PLAYLIST_LOADED_BROADCAST);
    }

    @Test
    public void savesAPlaylistThatLoadsBackWhole() throws Exception {
        Playlist playlist = saved();
        setCurrentPlaylist(playlist);
        // Removing the file written by saved() makes the file read below come from the service's
        // save.
        context.deleteFile(FILE);
        Intent save = new Intent(SAVE_ACTION, null, context, Audio507389_PlaylistManager.class);
        save.putExtra(FILENAME_EXTRA, FILE);
        start(save);
        assertEquals(FILE, broadcasts.await(PLAYLIST_SAVED_BROADCAST).getStringExtra(FILENAME_EXTRA));
        assertEquals(PlaylistStatus.SAVED, readStatus(RuntimeEnvironment.getApplication()));

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, FILE);
        Playlist back = loader.createPlaylist(context);
        // Content and order are both checked because shuffle mode is on and the order must survive
        // the round trip.
        assertTrue(back.isSameAs(playlist));
        assertTrue(back.hasSameOrder(playlist));
        assertEquals(playlist.folder, back.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, back.shuffleMode);
        assertEquals(2, back.getCurrentIndex());
        assertEquals("Nightfall", back.getCurrentItem().title);
        assertTrue(back.getCurrentItem().isAsset());
    }

    @Test
    public void expandsAPodcastFeedIntoItsEpisodesAndSavesThem() throws Exception {
        try (TestServer server = new TestServer().serve("/talks/feed.xml", "application/rss+xml", FEED)) {
            setCurrentPlaylist(template());
            start(expand(FILE));
            assertEquals("com.almevio.everglow.Audio507390", broadcasts.await(PLAYLIST_EXPANDED_BROADCAST).getStringExtra(PLAYLIST_ID_EXTRA));
            broadcasts.await(PLAYLIST_SAVED_BROADCAST);
        }
        Playlist expanded = getCurrentPlaylist();
        // The feed's two episodes come first, then the array track titled Welcome.
        assertEquals(3, expanded.size());
        assertEquals("First talk", expanded.getItem(0).title);
        assertEquals("About mornings", expanded.getItem(0).description);
        assertEquals("http://localhost:8765/talks/2.mp3", expanded.getUrl(1));
        assertTrue(expanded.getItem(1).isRemote());
        assertEquals("Welcome", expanded.getItem(2).title);
        assertEquals(PlaylistStatus.SAVED, readStatus(RuntimeEnvironment.getApplication()));
        assertTrue(context.getFileStreamPath(FILE).exists());
    }

    @Test
    public void reportsErrorsWithTheirStatus() {
        Intent noName = load(0L);
        // An empty file name makes the load fail with ERROR_LOADING rather than NOT_FOUND.
        noName.putExtra(FILENAME_EXTRA, "");
        start(noName);
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), broadcasts.await(ERROR_BROADCAST).getStringExtra(STATUS_EXTRA));

        broadcasts.received.clear();
        // With no current playlist the error carries ERROR_EXPANDING and no playlist id.
        setCurrentPlaylist(null);
        start(expand(FILE));
        Intent error = broadcasts.await(ERROR_BROADCAST);
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), error.getStringExtra(STATUS_EXTRA));
        assertNull(error.getStringExtra(PLAYLIST_ID_EXTRA));

        // A feed that can't be fetched fails the expansion.
        broadcasts.received.clear();
        // No server is running in this test, yet the error still names the template's id.
        setCurrentPlaylist(template());
        start(expand(FILE));
        error = broadcasts.await(ERROR_BROADCAST);
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), error.getStringExtra(STATUS_EXTRA));
        assertEquals("com.almevio.everglow.Audio507390", error.getStringExtra(PLAYLIST_ID_EXTRA));
    }

    @Test
    public void cancelStopsAnExpansionUnderWay() throws Exception {
        // The feed reply is held back 1500 ms, so the expansion is still waiting on it when the
        // cancel arrives.
        try (TestServer server = new TestServer().serve("/talks/feed.xml", "application/rss+xml", FEED.getBytes(), 1500)) {
            setCurrentPlaylist(template());
            start(expand(FILE));
            // Gives the expansion 300 ms to send its feed request before the cancel intent.
            Thread.sleep(300);
            start(new Intent(CANCEL_ACTION, null, context, Audio507389_PlaylistManager.class));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), broadcasts.await(ERROR_BROADCAST).getStringExtra(STATUS_EXTRA));
        }
        // The cancel must also keep the expanded broadcast from ever being sent.
        assertFalse(broadcasts.received.stream().anyMatch(i -> PLAYLIST_EXPANDED_BROADCAST.equals(i.getAction())));
    }
}
