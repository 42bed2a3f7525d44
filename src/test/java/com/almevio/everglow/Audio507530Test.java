/*
 * Robolectric tests for the Audio507530 nature sounds screen. They check its title, seek bar, play
 * control and three rows on launch. They also check that a tap on a bundled clip starts
 * AudioService playing and swaps the play control for pause.
 */
package com.almevio.everglow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio507530Test {
    final AppHost host = new AppHost();

    /**
     * Takes the TextView itself, unlike the text(parent, id) helpers in the other test files.
     */
    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void opensWithItsTitleControlsAndTracks() {
        Audio507530 screen = host.<Audio507530>launch("Audio507530").get();
        assertEquals("Nature Sounds", screen.getTitle().toString());
        assertNotNull(screen.findViewById(R.id.seekbar));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(screen.getString(R.string.no_track), text(screen.findViewById(R.id.track_title)));
        RecyclerView list = screen.findViewById(R.id.recycler);
        String[] titles = screen.getResources().getStringArray(R.array.Audio507530_track_titles);
        // Three rows are expected, and the loop checks each against the titles resource.
        assertEquals(3, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(list.getChildAt(i).findViewById(android.R.id.text1)));
        }
    }

    @Test
    public void aTapOnABundledClipPlaysIt() {
        Audio507530 screen = host.<Audio507530>launch("Audio507530").get();
        // The service is taken before the tap, so the test can wait on the service's own playing
        // state instead of only on the views.
        AudioService service = host.service(AudioService.class);
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.getChildAt(1).performClick();
        // Playback starts asynchronously; once isPlaying is true, the views are checked for the
        // title and the swapped controls.
        host.until(service::isPlaying);
        assertEquals("Creek", text(screen.findViewById(R.id.track_title)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }
}
