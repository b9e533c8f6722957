/*
 * Runs the one-time data set-up at start-up, keyed to the app's version code. When the stored flag
 * for this version is missing, the bundled music is copied into the music folder and the flag is
 * stored, so the copy runs again only after a version change.
 */
package com.obsavel.videoeditor.data;

import android.content.Context;

import com.obsavel.videoeditor.VideoEditorApplication;
import com.obsavel.videoeditor.tool.VideoEditorPrefs;
import com.obsavel.videoeditor.util.AppUtils;

/**
 * Start-up data set-up, run after the storage checks: the bundled music is copied once per app
 * version into the music folder.
 */
public class DataInitializer {

    public static void init(Context context) {
        int versionCode = AppUtils.getVersionCode(context);
        if (!VideoEditorPrefs.isSaveMusicThemeRaw(context, versionCode)) {
            ((VideoEditorApplication) context.getApplicationContext()).copyMusicFiles(true, true);
            VideoEditorPrefs.setSaveMusicThemeRaw(context, true, versionCode);
        }
    }
}
