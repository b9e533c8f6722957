/*
 * Application object that sets up process-wide state at startup: statics for the instance, context
 * and package, the xUtils and image loader libraries, logging, and then initConfig for language,
 * storage volumes, editor paths and the music map. Path getters build on EditorPathUtil, which is
 * rebuilt whenever the storage choice changes. Registered activities are kept in one static list
 * that exitApp finishes and clears. The bundled music map is built lazily and drives
 * copyMusicFiles, which copies each track's raw resource into the music folder.
 */
package com.obsavel.videoeditor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.obsavel.videoeditor.storage.EditorPathUtil;
import com.obsavel.videoeditor.tool.AppLog;
import com.obsavel.videoeditor.util.AppUtils;

import org.xutils.x;
import org.xvideo.videoeditor.draft.DraftBoxHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The application object: app context, storage choice, the editor's paths, the language, the
 * bundled music and the store links.
 */
public class VideoEditorApplication extends Application {

    /**
     * Set in onCreate; getInstance returns null before then.
     */
    private static VideoEditorApplication instance;
    public static Context appContext;
    public static String appPackageName = "";
    public static String marketUrl = "";
    /**
     * Computed at class load and again in initConfig, so it follows a language change only after
     * initConfig runs.
     */
    public static String languageCode = AppUtils.getLanguage();
    public static boolean hasTwoSdCards = false;
    public static boolean nativeLibsLoaded = false;
    public static int appState = 0;

    private static boolean useExternalStorage = true;
    private static Map<String, Map<String, String>> musicMap;
    /**
     * Filled by registerActivity without duplicates and emptied only by exitApp, keeping
     * references to the activities until then.
     */
    private static final List<Activity> activities = new ArrayList<Activity>();
    private DraftBoxHandler draftBoxHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        // The statics are set first, so static helpers that read appContext work during the rest
        // of startup.
        instance = this;
        appContext = getApplicationContext();
        appPackageName = getPackageName();
        marketUrl = "https://play.google.com/store/apps/details?id=" + appPackageName;
        // xUtils and the image loader are set up before initConfig and before any screen uses the
        // database or loads images.
        x.Ext.init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        AppLog.updateDebugEnabled(this);
        initConfig();
    }

    public static VideoEditorApplication getInstance() {
        return instance;
    }

    /**
     * Per-run settings: language, storage volumes, the editor's paths and the music map.
     */
    public void initConfig() {
        languageCode = AppUtils.getLanguage();
        File[] dirs = getExternalFilesDirs(null);
        // getExternalFilesDirs returns one entry per storage volume, null where a volume is
        // unavailable: {internal, null} gives false, {internal, card} gives true.
        hasTwoSdCards = dirs != null && dirs.length > 1 && dirs[1] != null;
        EditorPathUtil.initPaths();
        // Called for its side effect of building the music map on the first call.
        getMusicMap();
    }

    /** The gallery runs without the ffmpeg library. */
    public static boolean isLibLoadOptional() {
        return true;
    }

    public static void registerActivity(Activity activity, String tag) {
        AppLog.info("VideoEditorApplication", "registerActivity " + tag);
        // Duplicate registration is ignored, so exitApp finishes each activity once.
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public static void exitApp(Activity activity) {
        // Activities already finishing are skipped; the list is cleared after the loop, not inside
        // it, so it is never changed while being iterated.
        for (Activity a : activities) {
            if (!a.isFinishing()) {
                a.finish();
            }
        }
        activities.clear();
        // The caller's activity is finished even if it was never registered.
        if (activity != null) {
            activity.finish();
        }
    }

    public static boolean isGooglePlayAvailable() {
        try {
            // Any installed version of the named package counts; NameNotFoundException means it is
            // absent.
            appContext.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isUseExternalStorage() {
        return useExternalStorage;
    }

    public static void setUseExternalStorage(boolean external) {
        useExternalStorage = external;
        // Paths depend on the storage choice, so they are rebuilt right after switching.
        EditorPathUtil.initPaths();
    }

    public static String getOutputPath() {
        return EditorPathUtil.getAppRootPath() + File.separator + "Video" + File.separator;
    }

    public static String getWorkspacePath() {
        return EditorPathUtil.getAppRootPath() + File.separator + "workspace" + File.separator;
    }

    /**
     * True once, on the first run: the device report is due.
     */
    public static boolean shouldReportDevice() {
        // The flag is committed before returning true, so every later call, even in a new process,
        // gets false.
        SharedPreferences sp = appContext.getSharedPreferences("device_report", Context.MODE_PRIVATE);
        if (sp.getBoolean("reported", false)) {
            return false;
        }
        sp.edit().putBoolean("reported", true).commit();
        return true;
    }

    public DraftBoxHandler getDraftBoxHandler() {
        // Created on first use and reused after that.
        if (draftBoxHandler == null) {
            draftBoxHandler = new DraftBoxHandler();
        }
        return draftBoxHandler;
    }

    /**
     * The bundled theme music: key → fileName, duration (ms), musicName, isShow, lang, artist,
     * songId. Each file is the raw resource of the same name.
     */
    public static Map<String, Map<String, String>> getMusicMap() {
        // Built on the first call and reused; LinkedHashMap keeps tracks in insertion order, which
        // is the order copyMusicFiles copies them in.
        if (musicMap == null) {
            musicMap = new LinkedHashMap<String, Map<String, String>>();
            addMusic("music_happy", "music_happy.wav", "1000", "Happy", "en", "1");
            addMusic("music_memory", "music_memory.wav", "1000", "Memory", "en", "2");
            addMusic("music_spring", "music_spring.wav", "1000", "Spring", "zh", "3");
        }
        return musicMap;
    }

    /**
     * Every track is marked visible (isShow "1") with an empty artist; all values, duration
     * included, are strings.
     */
    private static void addMusic(String key, String fileName, String duration, String musicName, String lang, String songId) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("fileName", fileName);
        map.put("duration", duration);
        map.put("musicName", musicName);
        map.put("isShow", "1");
        map.put("lang", lang);
        map.put("artist", "");
        map.put("songId", songId);
        musicMap.put(key, map);
    }

    /**
     * Copies each bundled track (raw resource named as its file) into the music folder; existing
     * files are kept unless overwrite is set. With inBackground the copy runs on its own thread.
     */
    public void copyMusicFiles(final boolean overwrite, boolean inBackground) {
        Runnable copy = new Runnable() {
            @Override
            public void run() {
                File dir = new File(EditorPathUtil.getMusicPath());
                dir.mkdirs();
                for (Map<String, String> map : getMusicMap().values()) {
                    String fileName = map.get("fileName");
                    File target = new File(dir, fileName);
                    // The raw resource name is the file name without its extension, so
                    // "music_happy.wav" looks up raw "music_happy"; a name without a dot makes
                    // substring throw.
                    int id = getResources().getIdentifier(fileName.substring(0, fileName.lastIndexOf('.')), "raw", getPackageName());
                    // A missing resource (id 0) is skipped, and an existing file is kept unless
                    // overwrite is true.
                    if (id == 0 || (target.exists() && !overwrite)) {
                        continue;
                    }
                    try {
                        InputStream in = getResources().openRawResource(id);
                        OutputStream out = new FileOutputStream(target);
                        byte[] buf = new byte[8192];
                        int len;
                        // Copies in 8192-byte chunks until read returns -1 at the end of the
                        // stream.
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                        out.close();
                        in.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        // In the background the method returns before copying ends; otherwise the caller is
        // blocked until every track is written.
        if (inBackground) {
            new Thread(copy).start();
        } else {
            copy.run();
        }
    }
}
