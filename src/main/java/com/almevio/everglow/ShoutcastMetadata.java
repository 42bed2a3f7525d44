package com.almevio.everglow;

/**
 * A live stream's status, as its Shoutcast server's status page gives it.
 */
public class ShoutcastMetadata {
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    /** Non-zero while the stream is on the air. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String streamTitle = "";

    /**
     * The record of a stream whose status is unknown. The screens compare it by identity, so it is
     * always the same object.
     */
    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /** The song on the air now; "" when unknown. */
    public String getStreamTitle() {
        return streamTitle;
    }
}
