/*
 * Holds static helpers for parsing and formatting dates, taking a file extension, copying a file
 * byte for byte and formatting a video length. Every method is static and stateless, and each call
 * builds a new SimpleDateFormat, so the methods can be called from any thread.
 */
package com.obsavel.album.common;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * File and date helpers of the gallery.
 */
public class AlbumFileUtil {

    public static Date parseDate(String text, String pattern) {
        try {
            // Locale.US keeps numeric patterns independent of the device language; an unparsable
            // text gives null, not an exception.
            return new SimpleDateFormat(pattern, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String formatDate(long millis, String pattern) {
        // Formats in the device locale, so month and day names follow the user's language.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /** Reformats a stored yyyy-MM-dd day. */
    public static String formatDate(String date, String pattern) {
        Date d = parseDate(date, "yyyy-MM-dd");
        // A day that does not parse is returned unchanged; for example "2020-13-40x" comes back as
        // is.
        return d == null ? date : formatDate(d.getTime(), pattern);
    }

    /** Display date of a file. */
    public static String formatDate(long millis) {
        return formatDate(millis, "yyyy-MM-dd HH:mm");
    }

    /** Weekday of a yyyy-MM-dd day: 0 Sunday .. 6 Saturday. */
    public static int getWeekdayIndex(String date) {
        // If the text does not parse, the calendar keeps the current time, so the answer is
        // today's weekday.
        Calendar cal = Calendar.getInstance();
        Date d = parseDate(date, "yyyy-MM-dd");
        if (d != null) {
            cal.setTime(d);
        }
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); subtracting 1 gives 0..6.
        return cal.get(Calendar.DAY_OF_WEEK) - 1;
    }

    /** Extension without the dot, "" when there is none. */
    public static String getExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // A dot before the last slash belongs to a folder name: "a.b/file" gives "" and
        // "dir/x.jpg" gives "jpg".
        return dot < 0 || dot < fileName.lastIndexOf('/') ? "" : fileName.substring(dot + 1);
    }

    /**
     * Copies from to to in 8 KB chunks; returns false on any IOException, and the stack trace is
     * printed.
     */
    public static boolean copyFile(String from, String to) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(to);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Video length as m:ss. */
    public static String formatDuration(long ms) {
        // Cuts to whole seconds: 125000 ms gives 125 s, printed as "2:05"; minutes do not roll
        // into hours, so 3725 s gives "62:05".
        long s = ms / 1000;
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }
}
