/*
 * Turns milliseconds into minutes and seconds, dropping leftover milliseconds; an hour prints as
 * 60:00, because minutes are never wrapped into hours.
 */
package com.brilemex.asmaeelmnawermp3;

import java.util.Locale;

/**
 * Formats track times.
 */
public class TimeFormatter {
    /** Returns the time as "m:ss", e.g. 65000 ms gives "1:05". */
    public static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
