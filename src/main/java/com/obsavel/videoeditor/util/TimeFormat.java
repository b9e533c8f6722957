package com.obsavel.videoeditor.util;

import java.util.Locale;

public class TimeFormat {

    /** Seconds with one decimal, e.g. 2.5 → "2.5". */
    public static String formatSeconds(float seconds) {
        return String.format(Locale.US, "%.1f", seconds);
    }
}
