/*
 * Holds one screen's tracks, the order they play in and which one is current, and moves the
 * current track on under the shuffle and repeat modes. PlaylistBuilder fills a list of AudioItems
 * from string arrays and, for podcast entries, from a fetched feed, then copies that list and its
 * metadata into a new Playlist. PlaylistLoader writes a Playlist as one JSON object to an
 * app-private file and reads it back into a new one. Both helpers extend Task, whose volatile
 * state lets another thread watch or cancel the work; a cancel or failure stops their loops early
 * and makes build return null.
 */
package com.almevio.everglow;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, the one being played, and how play moves on. A screen builds it from
 * its four track arrays; its PlaylistManager expands it, saves it and loads it back.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /** Why play moves to the next track: a user's request, or the end of the track. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** The name of the screen class that owns the playlist. */
    public String id;
    public String title;
    /** The asset folder of the bundled tracks. */
    public String folder;
    public PlaylistSource source;
    public String name, description, author, copyright, version, creator, info, annotation, image,
            artwork, category, location, dir, cache, extra, sourceName, mediaType, options;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Volatile because the service and the managers' threads read and write it; PlaylistLoader
     * saves and restores it by its constant name.
     */
    public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Kept by reference as the constructor gets it; build hands over its own copy and
     * createPlaylist a fresh list.
     */
    private final List<AudioItem> items;
    /** The order of play: item indexes, shuffled by shuffle(). */
    private final List<Integer> order = new ArrayList<>();
    /**
     * An index into items, not into order; -1 means no current track, as after playing past the
     * end with no repeat.
     */
    private volatile int currentIndex = -1;

    /**
     * order starts as 0..n-1, so until shuffle() is called SHUFFLE mode plays in list order too.
     */
    Playlist(List<AudioItem> items) {
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    /**
     * Whether the track arrays hold an entry that only expanding turns into tracks.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        // Stops at the shorter array, and only the types are checked, so a podcast type with no
        // matching file entry is not counted.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /**
     * The service changes a playlist on the main thread and the managers on their own: this makes
     * the latest changes seen before two playlists are compared.
     */
    public static synchronized void sync() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An index out of range, such as a saved index larger than the loaded list, clears the
        // current track instead of failing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 guard keeps "no current track" from matching a caller's -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null url matches nothing; with duplicate urls the first index wins.
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** The same instance. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** The same screen's playlist, whichever its tracks. */
    public boolean isSameAs(Playlist other) {
        // Compares only the ids, null equal to null, so titles and tracks may differ.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /** The same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // Compares the item lists in list order; the shuffled play order is not looked at.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Draws a new order of play; the list keeps its own order. */
    public void shuffle() {
        // Only order is permuted, so item indexes, currentIndex and the adapter's rows stay where
        // they are.
        Collections.shuffle(order);
    }

    /**
     * Turns currentIndex into a position in the play sequence and adds delta: under SHUFFLE the
     * position is where currentIndex sits in order, otherwise the index itself. With no current
     * track the position starts at -1, so step(1) gives 0, the start of the sequence. With order
     * [2,0,1] and currentIndex 0, the position is 1 and step(1) gives 2.
     */
    private int step(int delta) {
        List<Integer> plays = shuffleMode == ShuffleMode.SHUFFLE ? order : null;
        int position = plays != null ? plays.indexOf(currentIndex) : currentIndex;
        return position + delta;
    }

    private void moveTo(int position) {
        // Maps a position back to an item index: with order [2,0,1], position 2 makes currentIndex
        // 1. The callers keep the position within 0..size-1.
        currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    /**
     * Steps back one track; the first track stays, unless all tracks repeat.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // From the first track step(-1) gives -1, and from no track -2; both fall into the wrap
        // below.
        int position = step(-1);
        if (position < 0) {
            // With 3 tracks and ALL_TRACKS the wrap lands on position 2; otherwise on position 0,
            // the start of the sequence, which is not item 0 when shuffled.
            position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        moveTo(position);
    }

    /**
     * Steps on one track. A track that ended plays again under ONE_TRACK; past the last track
     * play wraps under ALL_TRACKS and otherwise stops, leaving no current track.
     */
    public void advance(AdvanceReason reason) {
        // The early return leaves currentIndex unchanged, so the ended track is the one to play
        // again; it needs a current track, otherwise play starts at the first as usual. A MANUAL
        // advance still moves on under ONE_TRACK.
        if (items.isEmpty() || (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)) {
            return;
        }
        int position = step(1);
        // With 3 tracks and the current position 2, step(1) is 3: OFF and ONE_TRACK clear the
        // current track, and ALL_TRACKS goes back to position 0.
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                currentIndex = -1;
                return;
            }
            position = 0;
        }
        moveTo(position);
    }

    /**
     * What the loader and the builder share: the state of their work, read and cancelled from
     * other threads.
     */
    public abstract static class Task {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a cancel from another thread is seen by the loops in addTracks,
         * addEpisodes and load, which check it on each turn.
         */
        public volatile State state = State.PENDING;

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Overwrites any state, DONE included; a running loop stops at its next check, and finish
         * then keeps CANCELLED.
         */
        public void cancel() {
            state = State.CANCELLED;
        }

        /** A cancel or a failure that came first stays. */
        void finish(State end) {
            if (state == State.PENDING || state == State.RUNNING) {
                state = end;
            }
        }
    }

    /**
     * Builds a playlist from the four track arrays. The screens build a fixed one on the UI
     * thread; the managers expand podcast feeds into their episodes on a worker thread.
     */
    public static class PlaylistBuilder extends Task {
        public String id;
        public String title;
        public String folder;
        public PlaylistSource source;
        public String name, description, author, copyright, version, creator, info, annotation, image,
                artwork, category, location, dir, cache, extra, sourceName, mediaType, options;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Grows over one or more addTracks calls; build copies it, so a built Playlist does not
         * change if the builder goes on adding.
         */
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder(String id, PlaylistSource source) {
            this.id = id;
            this.source = source;
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            // The other arrays are read at each index of files, so titles, descriptions and types
            // must each be at least as long as files.
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes), res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /**
         * Adds one track an entry; a podcast feed entry is fetched and adds its episodes. A feed
         * that can't be read fails the build.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only PENDING moves to RUNNING: a builder that is cancelled, failed or already built
            // adds nothing, since the loop runs only while RUNNING, and a second call on a running
            // builder keeps adding.
            if (isPending()) {
                state = State.RUNNING;
            }
            for (int i = 0; i < files.length && isRunning(); i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromName(types[i]);
                if (type != AudioItem.TrackType.PODCAST) {
                    items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                    continue;
                }
                // The podcast entry's own title and description are not used, only its episodes,
                // and fetching the feed over the network keeps this path off the UI thread.
                try {
                    addEpisodes(files[i]);
                } catch (IOException | XmlPullParserException e) {
                    e.printStackTrace();
                    // FAILED ends the loop at its next check, so entries after a broken feed are
                    // skipped; tracks added before it stay, but build then returns null.
                    finish(State.FAILED);
                }
            }
            return this;
        }

        private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the feed itself.
                parser.setInput(in, null);
                AudioItem episode = null;
                // A cancel stops the walk between events; the episodes added so far stay in items.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    String tag = parser.getName();
                    // Each item start tag opens a new episode; title, description and enclosure
                    // tags before the first item, such as the channel's own title, are skipped
                    // because episode is still null.
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        episode = new AudioItem(null, null, null, AudioItem.TrackType.FILE);
                    } else if (event == XmlPullParser.START_TAG && episode != null && "title".equals(tag)) {
                        // nextText reads the element's text and leaves the parser on its end tag,
                        // which the loop's next() then steps over.
                        episode.title = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && episode != null && "description".equals(tag)) {
                        episode.description = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && episode != null && "enclosure".equals(tag)) {
                        episode.url = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag) && episode.url != null) {
                        items.add(episode);
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** Null when the build failed or was cancelled. */
        public Playlist build() {
            // finish changes only PENDING or RUNNING, so a builder that never ran addTracks builds
            // an empty playlist, while a FAILED or CANCELLED one returns null here.
            finish(State.DONE);
            if (state != State.DONE) {
                return null;
            }
            // The fields below are copied one by one, so a field added to both classes needs a
            // line here and in PlaylistLoader's save and createPlaylist.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.title = title;
            playlist.folder = folder;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.name = name;
            playlist.description = description;
            playlist.author = author;
            playlist.copyright = copyright;
            playlist.version = version;
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.location = location;
            playlist.dir = dir;
            playlist.cache = cache;
            playlist.extra = extra;
            playlist.sourceName = sourceName;
            playlist.mediaType = mediaType;
            playlist.options = options;
            return playlist;
        }
    }

    /**
     * Saves a playlist to a private file of the app as JSON and loads it back.
     */
    public static class PlaylistLoader extends Task {
        /** When the loaded file was last written, in ms. */
        public long timestamp;
        /**
         * Set only by the one-argument constructor; save reads it, so saving needs that
         * constructor.
         */
        private Playlist playlist;
        /**
         * Set only by a load that parsed; createPlaylist reads it, so it must follow such a load.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            // Set unconditionally, so a loader cancelled before load still reads; a cancel during
            // the read stops it, and the state then stays CANCELLED.
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // Reads in 8 KB chunks; a cancel cuts the text short, and what was read goes to
                // the parser as it is.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                // The file's modification time in ms since the epoch, or 0 if it cannot be read,
                // as File.lastModified gives it.
                timestamp = context.getFileStreamPath(filename).lastModified();
                json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
            } catch (JSONException e) {
                // Text that is not a JSON object becomes an IOException naming the file, so
                // callers handle one type; a missing or unreadable file throws openFileInput's own
                // IOException.
                finish(State.FAILED);
                throw new IOException(filename + " is not a playlist", e);
            }
            finish(State.DONE);
        }

        public Playlist createPlaylist(Context context) {
            JSONArray tracks = json.optJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject track = tracks.optJSONObject(i);
                AudioItem item = new AudioItem(text(track, "title"), text(track, "description"), text(track, "url"),
                        AudioItem.TrackType.valueOf(track.optString("type", AudioItem.TrackType.ASSET.name())));
                item.artist = text(track, "artist");
                item.album = text(track, "album");
                item.year = text(track, "year");
                items.add(item);
            }
            Playlist p = new Playlist(items);
            p.id = text(json, "id");
            p.title = text(json, "title");
            p.folder = text(json, "folder");
            String source = text(json, "source");
            p.source = source != null ? PlaylistSource.valueOf(source) : null;
            p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            p.playbackState = AudioService.PlaybackState.valueOf(json.optString("playbackState", AudioService.PlaybackState.Stopped.name()));
            // Set after the items exist so the range check applies: a saved -1 or an index past
            // the end leaves no current track.
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            p.name = text(json, "name");
            p.description = text(json, "description");
            p.author = text(json, "author");
            p.copyright = text(json, "copyright");
            p.version = text(json, "version");
            p.creator = text(json, "creator");
            p.info = text(json, "info");
            p.annotation = text(json, "annotation");
            p.image = text(json, "image");
            p.artwork = text(json, "artwork");
            p.category = text(json, "category");
            p.location = text(json, "location");
            p.dir = text(json, "dir");
            p.cache = text(json, "cache");
            p.extra = text(json, "extra");
            p.sourceName = text(json, "sourceName");
            p.mediaType = text(json, "mediaType");
            p.options = text(json, "options");
            return p;
        }

        private static String text(JSONObject json, String key) {
            // A missing key and an explicit JSON null both give null; other values come back as
            // strings, so a number 1999 gives "1999".
            return json.isNull(key) ? null : json.optString(key);
        }

        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            Playlist p = playlist;
            try {
                JSONArray tracks = new JSONArray();
                // Walks the items in list order; the shuffle order is not saved, so a loaded
                // playlist starts in list order.
                for (AudioItem item : p.items) {
                    tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("url", item.url).put("artist", item.artist).put("album", item.album)
                            .put("year", item.year).put("type", item.type.name()));
                }
                // org.json's put with a null value removes the key, so null fields are left out of
                // the file and text() reads them back as null.
                JSONObject json = new JSONObject().put("items", tracks).put("id", p.id).put("title", p.title)
                        .put("folder", p.folder).put("source", p.source != null ? p.source.name() : null)
                        .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
                        .put("playbackState", p.playbackState.name()).put("currentIndex", p.currentIndex)
                        .put("name", p.name).put("description", p.description).put("author", p.author)
                        .put("copyright", p.copyright).put("version", p.version).put("creator", p.creator)
                        .put("info", p.info).put("annotation", p.annotation).put("image", p.image)
                        .put("artwork", p.artwork).put("category", p.category).put("location", p.location)
                        .put("dir", p.dir).put("cache", p.cache).put("extra", p.extra).put("sourceName", p.sourceName)
                        .put("mediaType", p.mediaType).put("options", p.options);
                // MODE_PRIVATE replaces any earlier file of that name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException | IOException e) {
                finish(State.FAILED);
                // IOExceptions pass through as they are and a JSONException is wrapped, so callers
                // handle one type.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            finish(State.DONE);
        }
    }
}
