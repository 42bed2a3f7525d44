/*
 * Drives the Audio507390 screen, whose playlist is an RSS feed that its playlist manager expands,
 * with a TestServer serving that feed. feed builds the RSS. open launches the screen through
 * AppHost and waits in real time until the list holds exactly the expected count: the feed's
 * episodes plus the Welcome track. Most tests close the server once the list is loaded; later
 * steps use the loaded tracks. The @After step tears down the field controller, which each test
 * sets, either through open or by building it.
 */
package com.almevio.everglow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio507390Test {
    static final String FEED = "/talks/feed.xml";
    /**
     * The manager's action prefix plus "broadcast."; names such as PLAYLIST_EXPANDED are appended
     * to it.
     */
    static final String BROADCAST = Audio507390_PlaylistManager.getActionPrefix() + "broadcast.";

    final AppHost host = new AppHost();
    ActivityController<Audio507390> controller;
    Audio507390 screen;
    RecyclerView list;

    /** The feed the track arrays point at, with its episodes "Talk 1".. */
    static String feed(int episodes) {
        // feed(2) yields the items "Talk 1"/"Episode 1" and "Talk 2"/"Episode 2", with enclosures
        // ending in /talks/1.mp3 and /talks/2.mp3.
        StringBuilder feed = new StringBuilder("<rss><channel><title>Talks</title>");
        for (int i = 1; i <= episodes; i++) {
            feed.append("<item><title>Talk ").append(i).append("</title><description>Episode ").append(i)
                    .append("</description><enclosure url=\"http://localhost:8765/talks/").append(i).append(".mp3\"/></item>");
        }
        return feed.append("</channel></rss>").toString();
    }

    /** Launches the screen and waits for its tracks: the feed's episodes, then Welcome. */
    void open(int tracks) {
        controller = host.launch("Audio507390");
        screen = controller.get();
        list = screen.findViewById(R.id.recycler);
        // An exact count, so a list that is still partly loaded, or from an older feed, does not
        // end the wait.
        host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == tracks);
    }

    /** The app's broadcast manager outlives the test: the screen stops listening to it. */
    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /** The row at the position, scrolled to and laid out. */
    View row(int position) {
        // scrollToPosition only asks for the scroll; a row off screen has no view holder until a
        // layout pass has run.
        list.scrollToPosition(position);
        layOut();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Lets the frame that lays out the list come. */
    void layOut() {
        // Moving the looper clock 100 ms lets the pending frame run, which lays out the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void opensWithItsTitleControlsAndTheFeedItsManagerExpands() throws Exception {
        // Registered before launching, so the answers to the first load and the expansion are
        // caught.
        Broadcasts broadcasts = new Broadcasts(host, BROADCAST + "PLAYLIST_NOT_LOADED", BROADCAST + "PLAYLIST_EXPANDED");
        try (TestServer server = new TestServer().serve(FEED, "application/rss+xml", feed(2))) {
            open(3);
        }
        assertEquals("Morning Talks", screen.getTitle().toString());
        assertNotNull(screen.findViewById(R.id.music_controls));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // No saved file: the load finds none and the feed is expanded and saved.
        assertEquals(PlaylistStatus.NOT_FOUND.name(), broadcasts.last(BROADCAST + "PLAYLIST_NOT_LOADED")
                .getStringExtra("com.almevio.everglow.PlaylistManager.extra.STATUS"));
        assertNotNull(broadcasts.last(BROADCAST + "PLAYLIST_EXPANDED"));
        // The file is written asynchronously, so its existence is awaited rather than checked
        // once.
        host.until(() -> screen.getFileStreamPath("Audio507390_playlist.json").exists());
        assertEquals("Talk 1", text(row(0).findViewById(android.R.id.text1)));
        // text1 holds the episode's title and text2 its description.
        assertEquals("Episode 2", text(row(1).findViewById(android.R.id.text2)));
        assertEquals("Welcome", text(row(2).findViewById(android.R.id.text1)));
    }

    @Test
    public void aTapOnATrackPlaysIt() throws Exception {
        try (TestServer server = new TestServer().serve(FEED, "application/rss+xml", feed(2))) {
            open(3);
        }
        row(1).performClick();
        host.until(() -> host.service(AudioService.class).isPlaying());
        assertEquals("Talk 2", text(screen.findViewById(R.id.track_title)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void refreshExpandsTheFeedAgainWithTheSpinner() throws Exception {
        try (TestServer server = new TestServer().serve(FEED, "application/rss+xml", feed(2))) {
            open(3);
            // The refresh item's action view is expanded while the refresh runs; it starts
            // collapsed.
            MenuItem refresh = ((ActionMenuItemView) screen.findViewById(R.id.refresh)).getItemData();
            assertFalse(refresh.isActionViewExpanded());
            // Replaces the feed with four episodes, so the list must grow to 4 + Welcome = 5.
            server.server.removeContext(FEED);
            server.serve(FEED, "application/rss+xml", feed(4));
            shadowOf(screen).clickMenuItem(R.id.refresh);
            // The action view expands right at the click and collapses once the expanded feed has
            // been listed.
            assertTrue(refresh.isActionViewExpanded());
            host.until(() -> list.getAdapter().getItemCount() == 5);
            assertFalse(refresh.isActionViewExpanded());
        }
        assertEquals("Talk 4", text(row(3).findViewById(android.R.id.text1)));
    }

    @Test
    public void goToCurrentTrackScrollsToThePlayingRow() throws Exception {
        // Thirty episodes make the list longer than the screen, so row 25 is off screen when the
        // list is at the top.
        try (TestServer server = new TestServer().serve(FEED, "application/rss+xml", feed(30))) {
            open(31);
        }
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // Before any track plays, the menu item only shows a toast.
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

        row(25).performClick();
        host.until(() -> host.service(AudioService.class).isPlaying());
        // Scrolling back to the top lays out the first rows, so row 25 no longer has a view
        // holder.
        row(0);
        assertNull(list.findViewHolderForAdapterPosition(25));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        layOut();
        // After the menu item and a layout pass, the playing row has a view holder again.
        assertNotNull(list.findViewHolderForAdapterPosition(25));
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTags() throws Exception {
        try (TestServer server = new TestServer().serve(FEED, "application/rss+xml", feed(2))) {
            open(3);
        }
        // The retriever's tags are keyed by the URL string, the one the Welcome row's lookup
        // reads; no album tag is added.
        DataSource welcome = DataSource.toDataSource("http://localhost:8765/talks/welcome.wav");
        ShadowMediaMetadataRetriever.addMetadata(welcome, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Hosts");
        ShadowMediaMetadataRetriever.addMetadata(welcome, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        assertTrue(row(2).performLongClick());
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Track info", menu.getAdapter().getItem(0).toString());
        shadowOf(menu).performItemClick(0);

        // Dialog 3, the ProgressDialog, shows while the lookup runs; once dialog 2 appears, dialog
        // 3 is gone.
        Dialog wait = shadowOf(screen).getDialogById(3);
        assertTrue(wait instanceof ProgressDialog && wait.isShowing());
        host.until(() -> shadowOf(screen).getDialogById(2) != null);
        assertNull(shadowOf(screen).getDialogById(3));
        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Welcome", text(info.findViewById(R.id.title_text)));
        assertEquals("The Hosts", text(info.findViewById(R.id.artist_text)));
        assertEquals("2024", text(info.findViewById(R.id.year_text)));
        // A tag it lacks is left out, its heading with it.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
        assertEquals("A word from the hosts", text(info.findViewById(R.id.description_text)));
    }

    @Test
    public void anAssetsTrackInfoRestoredWhileThePlaylistLoadsShowsItsTitle() {
        // Recreated while an asset's lookup was pending: the system shows the wait dialog again
        // before the playlist's load is back.
        Bundle saved = new Bundle();
        saved.putParcelable("GettingTrackInfo", new AudioItem("Chime", "A bell", "chime.wav", AudioItem.TrackType.ASSET));
        host.service(AudioService.class);
        controller = Robolectric.buildActivity(Audio507390.class, new Intent(host.app, Audio507390.class)).setup(saved);
        screen = controller.get();
        // Stands in for the system showing the wait dialog again; the track info dialog then
        // follows with the saved item's title.
        screen.showDialog(3);
        host.until(() -> shadowOf(screen).getDialogById(2) != null);
        assertEquals("Chime", text(shadowOf(screen).getDialogById(2).findViewById(R.id.title_text)));
    }
}
