/*
 * Robolectric tests for the Audio507529 talk station screen, launched once for each test instance.
 * They check the title, controls and rows against the Audio507529_track_titles resource, and
 * playback on a tap. They also follow the track-info path on the live row: a long press, the Track
 * info entry, the progress dialog (id 3), then the info dialog (id 2). That dialog is filled with
 * a status line served by a TestServer and with the station's description.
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
public class Audio507529Test {
    final AppHost host = new AppHost();
    final Audio507529 screen = host.<Audio507529>launch("Audio507529").get();

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    @Test
    public void opensFromItsLauncherEntryWithItsTracks() {
        assertEquals("Talk Radio", screen.getTitle().toString());
        assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Rows are compared with the resource array, so the test follows any change to the track
        // list rather than fixed titles.
        String[] titles = screen.getResources().getStringArray(R.array.Audio507529_track_titles);
        assertEquals(titles.length, list().getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(list().getChildAt(i), android.R.id.text1));
        }
    }

    @Test
    public void aTapOnATrackPlaysIt() {
        // Row 1 is the News track, which the title check below expects to see after the tap.
        list().getChildAt(1).performClick();
        host.until(() -> screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals("News", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoShowsTheLiveStreamsStatus() throws Exception {
        try (TestServer server = new TestServer()) {
            // Status fields as read below: 7 listeners, 5 unique, a bitrate of 64 kbps, and the
            // song title as the last field.
            server.serve("/7.html", "text/html", "<html><body>7,1,20,50,5,64,Caller - Topic</body></html>");
            // The live stream's context menu, from a long press on its row: Track info.
            list().getChildAt(0).performLongClick();
            ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            int i = 0;
            // The loop has no bound of its own, so it relies on the Track info entry being in the
            // menu.
            while (!entries.getItemAtPosition(i).toString().equals(screen.getString(R.string.audio_context_menu_track_info))) {
                i++;
            }
            entries.performItemClick(entries.getAdapter().getView(i, null, entries), i, i);
            assertEquals(Integer.valueOf(3), shadowOf(screen).getLastShownDialogId());
            assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
            host.until(() -> shadowOf(screen).getLastShownDialogId() == 2);
            assertNull(shadowOf(screen).getDialogById(3));
            Dialog dialog = shadowOf(screen).getDialogById(2);
            assertTrue(dialog.isShowing());
            View info = dialog.findViewById(R.id.scrollview);
            // The title starts with the station name and ends with the song from the status page.
            assertTrue(text(info, R.id.title_text).startsWith("Talk radio"));
            assertTrue(text(info, R.id.title_text).endsWith("Caller - Topic"));
            String status = text(info, R.id.shoutcast_text);
            assertTrue(status, status.contains("Listeners: 7 (5 unique)"));
            assertTrue(status, status.contains("Bitrate: 64 kbps"));
            // The description stays the station's own text and does not come from the status page.
            assertEquals("The talk station, as it airs", text(info, R.id.description_text));
        }
    }
}
