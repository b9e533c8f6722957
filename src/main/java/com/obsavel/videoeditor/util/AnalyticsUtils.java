/*
 * Writes analytics events to the app log under the "Analytics" tag. Nothing is sent over the
 * network. Properties are printed through their toString, and a null object prints as "null".
 */
package com.obsavel.videoeditor.util;

import com.obsavel.videoeditor.tool.AppLog;

import org.json.JSONObject;

/**
 * Records the app's analytics events in the log.
 */
public class AnalyticsUtils {

    private static final String TAG = "Analytics";

    public static void init() {
        AppLog.info(TAG, "init");
    }

    public static void release() {
        AppLog.info(TAG, "release");
    }

    public static void trackLaunch(String channel, JSONObject properties) {
        // For example, channel "play" with no properties logs "launch channel=play null".
        AppLog.info(TAG, "launch channel=" + channel + " " + properties);
    }

    public static void trackEvent(String name, JSONObject properties) {
        AppLog.info(TAG, name + " " + properties);
    }
}
