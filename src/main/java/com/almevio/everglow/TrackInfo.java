package com.almevio.everglow;

/**
 * The artist, album and year tags of a track, for the track info dialog. Each may be null.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
