/*
 * Robolectric tests for the Audio507528 screen, which has two tracks: a bundled one and a live
 * stream. The screen is launched once for each test instance. The tests check the initial views,
 * playback on a tap, and the track-info path on the live row. That path goes from a long press,
 * through the progress dialog (id 3), to the info dialog (id 2), whose status text is filled from
 * a TestServer page.
 */
package com.almevio.everglow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio507528Test {
    final AppHost host = new AppHost();
    /**
     * Launched in a field initializer; JUnit makes a new instance for each test, so every test
     * starts with a freshly launched screen.
     */
    final Audio507528 screen = host.<Audio507528>launch("Audio507528").get();

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    View row(int position) {
        // getChildAt indexes the children that are laid out, which covers both rows here.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    @Test
    public void opensFromItsLauncherEntryWithItsTracks() {
        assertEquals("Wind and Waves", screen.getTitle().toString());
        assertEquals(screen.getString(R.string.no_track), text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());
        assertEquals("Wind", text(row(0), android.R.id.text1));
        assertEquals("Waves live", text(row(1), android.R.id.text1));
    }

    @Test
    public void aTapOnATrackPlaysIt() {
        row(0).performClick();
        host.until(() -> screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals("Wind", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoOnTheLiveStreamShowsItsStatus() throws Exception {
        try (TestServer server = new TestServer()) {
            // Status fields as the assertions read them: 5 listeners, 4 unique, a bitrate of 96
            // kbps, and the title as the last field.
            server.serve("/7.html", "text/html", "<html><body>5,1,20,50,4,96,Gulls - Low Tide</body></html>");
            row(1).performLongClick();
            ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            int index = 0;
            // The loop has no bound of its own, so it relies on the Track info entry being in the
            // menu.
            while (!entries.getItemAtPosition(index).toString().equals(screen.getString(R.string.audio_context_menu_track_info))) {
                index++;
            }
            entries.performItemClick(entries.getAdapter().getView(index, null, entries), index, index);
            // The progress dialog must exist at once after the click; the lookup's result comes
            // later, so host.until waits for dialog 2.
            assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
            host.until(() -> shadowOf(screen).getLastShownDialogId() == 2);
            // A null result shows that dialog 3 was removed, not only dismissed.
            assertNull(shadowOf(screen).getDialogById(3));
            Dialog info = shadowOf(screen).getDialogById(2);
            assertTrue(info.isShowing());
            // Texts are read from the dialog's decor view, which also holds the title and status
            // views.
            assertTrue(text(info.getWindow().getDecorView(), R.id.title_text).endsWith("Gulls - Low Tide"));
            String status = text(info.getWindow().getDecorView(), R.id.shoutcast_text);
            assertTrue(status, status.contains("Listeners: 5 (4 unique)"));
            assertTrue(status, status.contains("Bitrate: 96 kbps"));
        }
    }
}
