package com.almevio.everglow;

import java.util.Locale;

/**
 * Shows a time in ms as the controls' minutes and seconds.
 */
public class TimeFormatter {

    /** "m:ss", so 0 is "0:00" and 75000 is "1:15". */
    public static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }
}
