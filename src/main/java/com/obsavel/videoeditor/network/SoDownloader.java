/*
 * HTTP access to the app's server, whose base address comes from the "server_url" property.
 * request does the blocking GET or POST and returns the body as UTF-8 text. requestUpdateInfo runs
 * that call on a new thread, then hands the outcome to the main thread through a Handler.
 * DeviceReporter calls request directly.
 */
package com.obsavel.videoeditor.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obsavel.videoeditor.tool.VideoEditorPrefs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Requests to the app's server, whose base address is "server_url" of videoeditor.properties.
 */
public class SoDownloader {

    public interface DownloadCallback {
        void onSuccess(Object responseString);

        void onFailed(String msg);
    }

    /**
     * GETs the update info JSON (version_name, app_down_url, version_info, version_code) on a
     * worker thread; the callback runs on the main thread.
     */
    public static void requestUpdateInfo(Context context, final DownloadCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // response stays null whenever request throws, so the main-thread runnable takes
                // the failure branch.
                String response = null;
                String error = null;
                try {
                    response = request(VideoEditorPrefs.getProperty("server_url") + "/update_info.json", null);
                } catch (Exception e) {
                    error = String.valueOf(e.getMessage());
                }
                final String result = response;
                final String failure = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Any body, even an empty string, counts as success. Only an exception
                        // leads to onFailed.
                        if (result != null) {
                            callback.onSuccess(result);
                        } else {
                            callback.onFailed(failure);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * GETs url, or POSTs body to it when body is not null; returns the answer. A status other than
     * 200 throws.
     */
    static String request(String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connect and read each have their own 10 s limit, so a slow server can hold a call for
        // about 20 s.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            // A non-null body, even an empty one, turns the call into a JSON POST. A null body
            // leaves the default GET.
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int code = connection.getResponseCode();
            // Every status other than 200, including other 2xx codes, becomes an exception whose
            // message is "HTTP " plus the code.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + code);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            // Reads the whole body into memory before decoding, so the text is decoded as UTF-8
            // only once all bytes are in.
            while ((len = in.read(buf)) > 0) {
                bytes.write(buf, 0, len);
            }
            in.close();
            return bytes.toString("UTF-8");
        } finally {
            // The connection is released on every path, including the HTTP-error and read-failure
            // exceptions.
            connection.disconnect();
        }
    }
}
