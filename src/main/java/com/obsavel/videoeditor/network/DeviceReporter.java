/*
 * Posts a device report, as JSON, to the server's "/device_report" path through
 * SoDownloader.request. The outcome goes to the given callback on the calling thread.
 */
package com.obsavel.videoeditor.network;

import com.obsavel.videoeditor.tool.VideoEditorPrefs;

/**
 * Sends the device report to the app's server ("server_url" of videoeditor.properties).
 */
public class DeviceReporter {

    /**
     * POSTs the device JSON; call it off the main thread. The callback runs on the calling thread.
     */
    public static void report(String json, SoDownloader.DownloadCallback callback) {
        try {
            // The call blocks on the network for up to the request's 10 s connect and 10 s read
            // timeouts.
            callback.onSuccess(SoDownloader.request(VideoEditorPrefs.getProperty("server_url") + "/device_report", json));
        } catch (Exception e) {
            // A failure with no message reaches the callback as the text "null".
            callback.onFailed(String.valueOf(e.getMessage()));
        }
    }
}
