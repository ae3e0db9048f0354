/*
 * Turns milliseconds into m:ss. Negative times print as 0:00, and minutes never wrap into hours:
 * 3,725,000 ms is 3725 s, which prints as 62:05.
 */
package com.bridetix.apps;

import java.util.Locale;

/** Formats a play time in milliseconds as "m:ss". */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
