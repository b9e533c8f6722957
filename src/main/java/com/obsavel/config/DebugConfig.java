/*
 * Reads debug_mode from videoeditor.properties through VideoEditorPrefs; the match ignores case,
 * and a missing value gives false.
 */
package com.obsavel.config;

import android.content.Context;

import com.obsavel.videoeditor.tool.VideoEditorPrefs;

/**
 * Debug switch of the app: "debug_mode=true" in videoeditor.properties turns debug logging on.
 */
public class DebugConfig {

    public static boolean isDebugMode(Context context) {
        return "true".equalsIgnoreCase(VideoEditorPrefs.getProperty("debug_mode"));
    }
}
