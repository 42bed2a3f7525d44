/*
 * Robolectric tests for the Audio507527 podcast screen. Its playlist comes from an RSS feed served
 * by a local TestServer, and it goes through a playlist manager that reports its progress by
 * broadcast. setUp serves the feed, listens for the manager's not-loaded and saved broadcasts,
 * launches the screen, and waits until the list has rows. tearDown runs the activity down to
 * destroy and then closes the server. The tests check the expanded rows, playback on a tap, and
 * restoring a track-info lookup that was still pending.
 */
package com.almevio.everglow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio507527Test {
    /**
     * Prefix of the manager's broadcast actions. The suffixes PLAYLIST_NOT_LOADED and
     * PLAYLIST_SAVED are added in setUp and in the test.
     */
    static final String MANAGER = "com.almevio.everglow.Audio507527.PlaylistManager.broadcast.";
    /**
     * Two items with audio enclosures: the first has a description and the second has none. The
     * screen shows a third row, Live show, that does not come from this feed.
     */
    static final String FEED = "<rss><channel><title>Podcasts</title>"
            + "<item><title>First episode</title><description>The start</description><enclosure url=\"http://localhost:8765/podcasts/1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Second episode</title><enclosure url=\"http://localhost:8765/podcasts/2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    TestServer server;
    AppHost host;
    Broadcasts broadcasts;
    ActivityController<Audio507527> controller;
    Audio507527 screen;

    @Before
    public void setUp() throws Exception {
        // Served before the launch, so the feed is already there for the screen's first load.
        server = new TestServer().serve("/podcasts/feed.xml", "application/rss+xml", FEED);
        host = new AppHost();
        // Registered before the launch so that broadcasts sent while the screen starts up are
        // caught.
        broadcasts = new Broadcasts(host, MANAGER + "PLAYLIST_NOT_LOADED", MANAGER + "PLAYLIST_SAVED");
        controller = host.launch("Audio507527");
        screen = controller.get();
        // The adapter may be missing or empty right after the launch, so the test waits for at
        // least one item.
        host.until(() -> rows().getAdapter() != null && rows().getAdapter().getItemCount() > 0);
    }

    @After
    public void tearDown() {
        // The controller drives pause, stop and destroy in that order, so the screen's teardown
        // finishes before the server is closed.
        controller.pause().stop().destroy();
        server.close();
    }

    RecyclerView rows() {
        return screen.findViewById(R.id.recycler);
    }

    String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsFeedExpandedThroughItsManager() {
        assertEquals("Podcasts", screen.getTitle().toString());
        assertNotNull(screen.findViewById(R.id.play));
        assertNotNull(screen.findViewById(R.id.seekbar));
        // No saved file yet: the manager's load fails, the feed is expanded and saved.
        assertNotNull(broadcasts.last(MANAGER + "PLAYLIST_NOT_LOADED"));
        // The saved file is checked only after the SAVED broadcast, because the save ends after
        // the not-loaded broadcast.
        broadcasts.await(MANAGER + "PLAYLIST_SAVED");
        assertTrue(host.app.getFileStreamPath("Audio507527_playlist.json").exists());
        // Three rows: the two feed items plus the Live show row.
        assertEquals(3, rows().getAdapter().getItemCount());
        assertEquals("First episode", text(rows().findViewHolderForAdapterPosition(0).itemView, android.R.id.text1));
        assertEquals("Second episode", text(rows().findViewHolderForAdapterPosition(1).itemView, android.R.id.text1));
        assertEquals("Live show", text(rows().findViewHolderForAdapterPosition(2).itemView, android.R.id.text1));
    }

    @Test
    public void aTapOnATrackPlaysIt() {
        rows().findViewHolderForAdapterPosition(1).itemView.performClick();
        host.until(() -> screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals("Second episode", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void anAssetsTrackInfoRestoredWhileThePlaylistLoadsShowsItsTitle() {
        // Recreated while an asset's lookup was pending: the playlist's load is not back yet when
        // the system shows the wait dialog again.
        Bundle saved = new Bundle();
        // The key and AudioItem match what the screen is expected to keep in its saved state while
        // an asset's info is being looked up.
        saved.putParcelable("GettingTrackInfo", new AudioItem("Chime", "A bell", "chime.wav", AudioItem.TrackType.ASSET));
        Audio507527 restored = Robolectric.buildActivity(Audio507527.class, new Intent(host.app, Audio507527.class)).setup(saved).get();
        // Dialog 3 is shown by hand, as the system does on restore, before the playlist's load has
        // come back.
        restored.showDialog(3);
        host.until(() -> Integer.valueOf(2).equals(shadowOf(restored).getLastShownDialogId()));
        // The title comes from the restored AudioItem, so it shows even though the playlist was
        // still loading.
        assertEquals("Chime", text(shadowOf(restored).getDialogById(2).findViewById(R.id.scrollview), R.id.title_text));
    }
}
