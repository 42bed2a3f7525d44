/*
 * Robolectric tests that launch the Audio507525 screen through the shared AppHost, then read its
 * views by id to check the title, the track rows, the play and pause controls, and the results of
 * the context menu. Two helpers carry the common path. pick goes from a long press on a row to a
 * context menu entry. trackInfoOfLiveStream adds the step from the progress dialog (id 3) to the
 * info dialog (id 2). Tests that need the station's status page start a TestServer in
 * try-with-resources, so it is closed when the test ends.
 */
package com.almevio.everglow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio507525Test {
    /**
     * Live stream URL that aFailedStatusLookupTakesTheErrorPath expects the screen to record in
     * lastBadUrl.
     */
    static final String LIVE = "http://localhost:8765/radio/live";

    /**
     * JUnit builds a new instance for each test method, so each test gets its own AppHost and no
     * host state carries over.
     */
    final AppHost host = new AppHost();

    Audio507525 launch() {
        return host.<Audio507525>launch("Audio507525").get();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static RecyclerView list(Audio507525 screen) {
        return screen.findViewById(R.id.recycler);
    }

    /** Opens the row's context menu with a long press and picks the entry of that label. */
    static void pick(Audio507525 screen, int row, int label) {
        // The row index is a child position of the RecyclerView, so it counts only rows that are
        // laid out. The long press is expected to open an AlertDialog, which the cast on the next
        // line relies on.
        list(screen).getChildAt(row).performLongClick();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Entries are matched by the label's resource text rather than by position. If none
        // matches, the AssertionError below names the label that was missing.
        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getItemAtPosition(i).toString().equals(screen.getString(label))) {
                // performItemClick needs a view for the position, so one is built from the
                // adapter. The index is passed as both position and id.
                entries.performItemClick(entries.getAdapter().getView(i, null, entries), i, i);
                return;
            }
        }
        throw new AssertionError("no " + screen.getString(label));
    }

    /**
     * Track info on the live stream: dialog 3 shows while the status is looked up, then it is
     * removed and dialog 2 shows. Returns dialog 2's view.
     */
    View trackInfoOfLiveStream(Audio507525 screen) {
        pick(screen, 0, R.string.audio_context_menu_track_info);
        // Checked at once after the pick, before any lookup result is handled, so the progress
        // dialog must be the last one shown at this point.
        assertEquals(Integer.valueOf(3), shadowOf(screen).getLastShownDialogId());
        assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
        // The status lookup ends later, so the test hands host.until a condition on the last shown
        // dialog instead of asserting right away.
        host.until(() -> shadowOf(screen).getLastShownDialogId() == 2);
        // A null result confirms that dialog 3 was removed from the activity's managed dialogs,
        // not just hidden.
        assertNull(shadowOf(screen).getDialogById(3));
        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        return info.findViewById(R.id.scrollview);
    }

    @Test
    public void opensFromItsLauncherEntryWithItsTracks() {
        Audio507525 screen = launch();
        assertEquals("Radio Live", screen.getTitle().toString());
        assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        String[] titles = screen.getResources().getStringArray(R.array.Audio507525_track_titles);
        assertEquals(titles.length, list(screen).getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(list(screen).getChildAt(i), android.R.id.text1));
        }
    }

    @Test
    public void aTapOnATrackPlaysIt() {
        Audio507525 screen = launch();
        list(screen).getChildAt(2).performClick();
        host.until(() -> screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals("Station id", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoShowsTheLiveStreamsStatus() throws Exception {
        try (TestServer server = new TestServer()) {
            // The body is a comma-separated status line. The assertions below read the first field
            // (12) as listeners, the fifth (9) as unique listeners, the sixth (128) as the bitrate
            // in kbps, and the last as the song title.
            server.serve("/7.html", "text/html", "<html><body>12,1,30,100,9,128,Artist - Song</body></html>");
            View info = trackInfoOfLiveStream(launch());
            assertTrue(text(info, R.id.title_text).endsWith("Artist - Song"));
            String status = text(info, R.id.shoutcast_text);
            assertTrue(status, status.contains("Listeners: 12 (9 unique)"));
            assertTrue(status, status.contains("Bitrate: 128 kbps"));
        }
    }

    @Test
    public void aFailedStatusLookupTakesTheErrorPath() throws Exception {
        try (TestServer server = new TestServer()) {
            // No status page, then a page that is not one.
            for (int i = 0; i < 2; i++) {
                Audio507525 screen = launch();
                View info = trackInfoOfLiveStream(screen);
                // Both passes expect the same fallback: lastBadUrl holds the live URL, the title
                // falls back to the station name, and the status text is hidden.
                assertEquals(LIVE, screen.lastBadUrl);
                assertEquals("Radio live", text(info, R.id.title_text));
                assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
                // Served at the end of the loop body, so only the second launch sees this page.
                server.serve("/7.html", "text/html", "<html><body>Not Found</body></html>");
            }
        }
    }

    @Test
    public void ringtoneOnTheLiveStreamIsRefused() {
        // With storage marked mounted and write permission granted, the refusal below cannot come
        // from the storage state and must come from the live-stream check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio507525 screen = launch();
        pick(screen, 0, R.string.audio_context_menu_ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        // No service may have been started after the refusal; peekNextStartedService returns null
        // when none was.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }
}
