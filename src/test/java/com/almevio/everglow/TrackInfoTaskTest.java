/*
 * Tests three background tasks whose results reach their callbacks on the main looper.
 * HtmlMetadataTask reads a stream's status page from a TestServer, while AssetInfoTask and
 * StreamInfoTask read artist, album and year tags. The tags come from Robolectric's
 * MediaMetadataRetriever shadow, seeded per data source before the task runs. Every callback
 * appends to the one results list, and await runs the looper until the list reaches a given size.
 */
package com.almevio.everglow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /** What the screen's callback got, in order. */
    final List<Object> results = new CopyOnWriteArrayList<>();

    /**
     * Records metadata as given and a failure as the URL and code joined by a space, so both kinds
     * land in one ordered list.
     */
    final HtmlMetadataTask.MetadataCallback live = new HtmlMetadataTask.MetadataCallback() {
        @Override
        public void onTrackInfoLoaded(ShoutcastMetadata metadata) {
            results.add(metadata);
        }

        @Override
        public void onFetchFailed(String url, int code) {
            results.add(url + " " + code);
        }
    };

    /**
     * Records null info as the string null, which the last test compares against.
     */
    final TrackInfoCallback tags = info -> results.add(info == null ? "null" : info);

    /** Runs the main looper, where the task delivers its result, until the callback got count. */
    void await(int count) {
        new AppHost().until(() -> results.size() >= count);
    }

    /**
     * Returns the last entry because on failure the callback first gets the failure string and
     * then the empty record.
     */
    ShoutcastMetadata fetchStatus(String streamUrl) {
        results.clear();
        new HtmlMetadataTask(live).execute(new String[] {streamUrl});
        await(1);
        return (ShoutcastMetadata) results.get(results.size() - 1);
    }

    void registerTags(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    void assertTags(Object info) {
        assertEquals("The Artist", ((TrackInfo) info).artist);
        assertEquals("The Album", ((TrackInfo) info).album);
        assertEquals("1999", ((TrackInfo) info).year);
    }

    @Test
    public void readsALiveStreamsStatusPage() throws Exception {
        try (TestServer server = new TestServer(0)) {
            // Only /7.html is served although the task gets /stream on the same host. As asserted
            // below, the comma fields map to current listeners 12, status 1, peak 30, maximum 100,
            // unique 9 and bitrate 128, and the rest, commas included, to the title.
            server.serve("/7.html", "text/html", "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                    + "<body>12,1,30,100,9,128,Artist - Song, Live Mix</body></html>");
            ShoutcastMetadata metadata = fetchStatus(server.url("/stream"));
            assertEquals(1, results.size());
            assertEquals(1, metadata.status);
            assertEquals(12, metadata.currentListeners);
            assertEquals(9, metadata.uniqueListeners);
            assertEquals(30, metadata.peakListeners);
            assertEquals(100, metadata.maxListeners);
            assertEquals(128, metadata.bitrate);
            assertEquals("Artist - Song, Live Mix", metadata.getStreamTitle());
        }
    }

    @Test
    public void reportsAnUnreachableOrGarbledStatusPageThenTheEmptyRecord() throws Exception {
        // One server serves nothing; the other serves a page without the comma fields.
        try (TestServer missing = new TestServer(0); TestServer garbled = new TestServer(0)) {
            garbled.serve("/7.html", "text/html", "<html><body>Not found</body></html>");
            String url = missing.url("/stream");
            // The same shared empty record comes back in both cases; the codes are -1 for the
            // server with no page and -3 for the page without the fields.
            assertSame(ShoutcastMetadata.empty(), fetchStatus(url));
            assertEquals(url + " -1", results.get(0));
            url = garbled.url("/stream");
            assertSame(ShoutcastMetadata.empty(), fetchStatus(url));
            assertEquals(url + " -3", results.get(0));
        }
    }

    @Test
    public void readsTheTagsOfAnAssetTrack() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio507389/playlist_947936_495624_507389/dusk.wav");
        // The shadow matches by data source, so this one uses the same descriptor, offset and
        // length the task is given.
        registerTags(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
        new AssetInfoTask(tags).execute(new AssetFileDescriptor[] {afd});
        await(1);
        assertTags(results.get(0));
    }

    @Test
    public void readsTheTagsOfARemoteTrackAndNullForATrackWithout() {
        registerTags(DataSource.toDataSource("http://localhost:8765/tagged.mp3"));
        new StreamInfoTask(tags).execute(new String[] {"http://localhost:8765/tagged.mp3"});
        await(1);
        assertTags(results.get(0));
        new StreamInfoTask(tags).execute(new String[] {"http://localhost:8765/untagged.mp3"});
        // results is not cleared, so the second result sits at index 1; nothing is registered for
        // the untagged URL, so its result is null.
        await(2);
        assertEquals("null", results.get(1));
    }
}
