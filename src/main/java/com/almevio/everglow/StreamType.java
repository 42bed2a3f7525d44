package com.almevio.everglow;

/**
 * How the screens play podcast episodes: streamed as they are fetched.
 */
public enum StreamType {
    STREAM
}
