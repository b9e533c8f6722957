/*
 * Formats the current time by a pattern and measures elapsed milliseconds from one static mark
 * that startTiming() sets.
 */
package com.obsavel.videoeditor.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    private static long startTime = 0;

    public static String getCurrentDate(String pattern) {
        // Locale.US keeps digits and month names the same whatever the device locale.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    public static void startTiming() {
        startTime = System.currentTimeMillis();
    }

    /** Milliseconds since the last startTiming(). */
    public static long getElapsedTime() {
        return System.currentTimeMillis() - startTime;
    }
}
