/*
 * Holds static fields that the gallery's activities, fragments and managers share within one
 * process as flags and values they read and reset. Nothing here synchronizes them, and each
 * process has its own copy.
 */
package com.obsavel.album.common;

import android.content.Context;

/**
 * Process-wide state of the gallery shared by its activities, fragments and managers.
 */
public class AlbumState {

    /**
     * Starting value of source.
     */
    public static final int DEFAULT_SOURCE = 0;

    /** application context, for toasts */
    public static Context appContext;
    public static String packageName;
    /**
     * Screen size in pixels, stored here for the code that reads it.
     */
    public static int screenWidth;
    public static int screenHeight;
    /** photos live directly in DCIM/Camera: the moment scan uses that folder */
    public static boolean hasCameraImages;
    /** once-per-process push and report setup done */
    public static boolean appStarted;
    /**
     * Static flags are set and read by code elsewhere; no method here changes them.
     */
    public static boolean activityDestroyed;
    public static boolean ffmpegLoaded;
    /** a new capture may exist: check it */
    public static boolean dbUpdatePending;
    /** reload the folder list from the database on resume */
    public static boolean refreshPending;
    /** 1 = files changed: rescan the folder list on resume */
    public static int folderFlag;
    /** show the rate dialog once after an export */
    public static boolean exportFinished;
    /** on resume of a folder grid: 1 nothing, 2 drop selected items, 3 redraw */
    public static int refreshState;
    /**
     * Time in milliseconds of the last delete or transfer, set when a copy or move from
     * FolderHelperFragment finishes.
     */
    public static long lastDeleteTime;
    /** highlight source passed to the slideshow editor */
    public static int source = DEFAULT_SOURCE;
    /** scan progress percentage */
    public static int progress;
    public static int progressOffset;
    public static int loadProgress;
    /** skip one addImageToList after a copy */
    public static boolean skipAddNext;
}
