package com.obsavel.videoeditor.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the video editor engine's background export service
 * (com.obsavel.videoeditor.service.FxBgExportService). Nothing exports here; it only keeps the flag
 * the result screen clears.
 */
public class FxBgExportService extends Service {
    /** An export runs in the background. */
    public static boolean exportRunning = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
