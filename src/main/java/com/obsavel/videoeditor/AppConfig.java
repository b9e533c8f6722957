/*
 * Wraps the private "app_config" SharedPreferences with typed getters and setters, one key per
 * flag or value. Every setter uses commit(), which writes synchronously and returns only after the
 * write, so a value saved just before the process dies stays stored. Getter defaults: first launch
 * true; scan done, album updated and shortcut false.
 */
package com.obsavel.videoeditor;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preference helpers of the app ("app_config" SharedPreferences).
 */
public class AppConfig {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("app_config", Context.MODE_PRIVATE);
    }

    public static boolean isFirstLaunch(Context context) {
        return prefs(context).getBoolean("first_launch", true);
    }

    public static void setFirstLaunch(Context context, boolean first) {
        prefs(context).edit().putBoolean("first_launch", first).commit();
    }

    public static String getFfmpegMd5(Context context) {
        return prefs(context).getString("ffmpeg_md5", "");
    }

    public static void setFfmpegMd5(Context context, String md5) {
        prefs(context).edit().putString("ffmpeg_md5", md5).commit();
    }

    public static boolean isScanDone(Context context) {
        return prefs(context).getBoolean("scan_done", false);
    }

    public static void setScanDone(Context context, boolean done) {
        prefs(context).edit().putBoolean("scan_done", done).commit();
    }

    public static boolean isAlbumUpdated(Context context) {
        return prefs(context).getBoolean("album_updated", false);
    }

    /**
     * ImageContentObserver compares this with the newest MediaStore path, so a capture saved here
     * is not announced again.
     */
    public static String getLastCapturePath(Context context) {
        return prefs(context).getString("last_capture_path", "");
    }

    public static void saveCapturePath(Context context, String path) {
        prefs(context).edit().putString("last_capture_path", path).commit();
    }

    public static boolean isShortcutEnabled(Context context) {
        return prefs(context).getBoolean("shortcut_enabled", false);
    }

    public static void setShortcutEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("shortcut_enabled", enabled).commit();
    }

    /**
     * Refreshes the online parameters; there are none besides videoeditor.properties.
     */
    public static void update(Context context) {
    }
}
