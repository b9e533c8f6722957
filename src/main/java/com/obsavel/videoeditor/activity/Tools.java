/*
 * Static helpers that read facts about the device and media files without keeping any state
 * between calls. The CPU version comes from the ABI string, free space from the data or external
 * storage folder, and video facts from MediaMetadataRetriever. A media file is classed by its
 * extension, and the screen size comes from the activity's display metrics.
 */
package com.obsavel.videoeditor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * Device and media probes.
 */
public class Tools {

    /** ARM architecture version from the primary ABI: 8 (arm64), 7 (armeabi-v7a) or 6. */
    public static int getArmVersion() {
        // A null ABI is treated as empty, so it falls through to 6.
        String abi = Build.CPU_ABI == null ? "" : Build.CPU_ABI.toLowerCase();
        // Checks arm64 or v8 first: "arm64-v8a" also contains "v8" and gives 8, "armeabi-v7a"
        // gives 7, and anything else, including x86, gives 6.
        if (abi.contains("arm64") || abi.contains("v8")) {
            return 8;
        }
        if (abi.contains("v7")) {
            return 7;
        }
        return 6;
    }

    /** Free space in KB of internal (1) or external (2) storage. */
    public static long getFreeSpace(int storageType) {
        // Any storageType other than 2 reads internal storage. getUsableSpace is in bytes, so
        // 2,097,152 bytes gives 2048 KB.
        File dir = storageType == 2 ? Environment.getExternalStorageDirectory() : Environment.getDataDirectory();
        return dir.getUsableSpace() / 1024;
    }

    /** Prepares the probe; MediaMetadataRetriever needs no set-up. */
    public static void init() {
    }

    /**
     * Probes a video: [0] width, [1] height, [2] rotation in degrees, [3] duration in ms, [4] 1 when
     * the probe found a picture size, else 0.
     */
    public static int[] getVideoRealWidthHeight(String path) {
        int[] result = new int[5];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // If the path cannot be opened, the exception passes to the caller, but the finally
            // block still releases the retriever.
            retriever.setDataSource(path);
            result[0] = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            result[1] = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            result[2] = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            result[3] = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            // A file with no video track has no width or height, so parse makes both 0 and this
            // flag 0.
            result[4] = result[0] > 0 && result[1] > 0 ? 1 : 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Missing or non-numeric metadata becomes 0 rather than an error. A duration of 0 therefore
     * means the duration is unknown.
     */
    private static int parse(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** 0 for a video file, 1 otherwise (audio). */
    public static int getMediaType(String path) {
        // Judges the file only by its extension. With no extension or an unknown one, mime is
        // null, so the file counts as audio (1).
        String ext = MimeTypeMap.getFileExtensionFromUrl(path);
        String mime = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        return mime != null && mime.startsWith("video/") ? 0 : 1;
    }

    /** {width, height} of the display in px. */
    public static int[] getScreenSize(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    public static boolean isDebugBuild(Context context) {
        // Reads the debuggable flag the installed package carries.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
