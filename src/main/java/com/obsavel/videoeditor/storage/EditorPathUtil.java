/*
 * Builds the app's folder paths under one root, "FlickMoment", placed on external storage or in
 * the app's files folder. The root is computed once and cached. After the storage choice changes,
 * initPaths must be called again, or every getter keeps returning the old root. All other paths
 * are built from the root by string joining.
 */
package com.obsavel.videoeditor.storage;

import android.os.Environment;

import com.obsavel.videoeditor.VideoEditorApplication;

import java.io.File;

/**
 * The app's folders, on external storage or in the app's internal files as
 * VideoEditorApplication.isUseExternalStorage() says.
 */
public class EditorPathUtil {

    private static final String ROOT_NAME = "FlickMoment";
    /**
     * Null until the first initPaths or getAppRootPath call, which then fills it.
     */
    private static String appRootPath;

    /** Computes the app's folders for the current storage choice. */
    public static void initPaths() {
        File base = VideoEditorApplication.isUseExternalStorage()
                ? Environment.getExternalStorageDirectory()
                : VideoEditorApplication.appContext.getFilesDir();
        appRootPath = new File(base, ROOT_NAME).getAbsolutePath();
    }

    public static void createDirectories() {
        // Creates the photo, slideshow work and music folders, with any missing parent folders.
        new File(getAppRootPath(), "Photo").mkdirs();
        new File(getWorkPath(3)).mkdirs();
        new File(getMusicPath()).mkdirs();
    }

    /** The app's root folder, without a trailing separator. */
    public static String getAppRootPath() {
        if (appRootPath == null) {
            initPaths();
        }
        return appRootPath;
    }

    /** Work folder of an editor type (3: slideshows). */
    public static String getWorkPath(int type) {
        // For example, getWorkPath(3) gives "<root>/work/3/", with a trailing separator so that
        // file names can be added directly.
        return getAppRootPath() + File.separator + "work" + File.separator + type + File.separator;
    }

    public static String getMusicPath() {
        return getAppRootPath() + File.separator + "music" + File.separator;
    }

    /** The downloaded ffmpeg library: 1 the ARMv6 build, 2 the x86 build. */
    public static String getSoLibPath(int type) {
        // These libraries always sit in the app's internal files folder, whatever the storage
        // choice. Any type other than 1 gives the x86 name.
        return VideoEditorApplication.appContext.getFilesDir().getAbsolutePath()
                + (type == 1 ? "/libffmpegv6.so" : "/libffmpegx86.so");
    }

    /** Hidden, so that the gallery does not list the app's own watermark as a photo. */
    public static String getWatermarkPath() {
        return getAppRootPath() + File.separator + ".watermark.png";
    }
}
