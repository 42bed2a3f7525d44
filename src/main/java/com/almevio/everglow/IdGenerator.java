package com.almevio.everglow;

/**
 * Request codes for the screens' PendingIntents: a new one each call, so intents that differ
 * only in their extras do not replace each other.
 */
public class IdGenerator {
    private static int lastId;

    public static synchronized int nextId() {
        return ++lastId;
    }
}
