/*
 * Keeps the album's local xUtils database of folder records (ImageInfo), per-image rows
 * (ImageDetailInfo) and per-day moment records (MomentsInfo), and turns stored images into editor
 * projects. A background scan reads camera images, groups them by day, and saves qualifying days
 * as moments together with their images. It reports a result code and a day through ResultCallback
 * and sends progress to an optional Handler. Stored moments and folders are rebuilt into
 * MediaDatabase projects with theme music and a computed video size, which either start
 * MomentHighlightActivity or are written as drafts through DraftBoxHandler. One instance holds the
 * database handle and one shared progress dialog, and several methods write global state in
 * AlbumState and FxConfig. Callbacks from initMomentsImages and refreshMomentImages run on their
 * worker threads, while the AsyncTask loaders deliver on the main thread.
 */
package com.obsavel.album.db;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.obsavel.album.activity.MomentHighlightActivity;
import com.obsavel.album.common.AlbumFileUtil;
import com.obsavel.album.common.AlbumState;
import com.obsavel.album.vo.ImageDetailInfo;
import com.obsavel.album.vo.ImageInfo;
import com.obsavel.album.vo.MomentsInfo;
import com.obsavel.videoeditor.VideoEditorApplication;
import com.obsavel.videoeditor.bean.MediaClipBean;
import com.obsavel.videoeditor.entity.ThemeEntity;
import com.obsavel.videoeditor.storage.EditorPathUtil;
import com.obsavel.videoeditor.manager.ThemeLoader;
import com.obsavel.videoeditor.tool.AppLog;
import com.obsavel.videoeditor.tool.ProgressWheelDialog;
import com.obsavel.videoeditor.util.AppUtils;
import com.obsavel.videoeditor.util.FileUtil;

import hl.productor.fxlib.FxConfig;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;
import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.SoundEntity;
import org.xvideo.videoeditor.database.VideoEditData;
import org.xvideo.videoeditor.draft.DraftBoxEntity;
import org.xvideo.videoeditor.draft.DraftBoxHandler;

/**
 * Obtain it through getInstance. The private constructor opens the database, so the first
 * getInstance call does that work on the calling thread.
 */
public class AlbumDbManager {
    /**
     * Created lazily by getInstance and never reset by this class.
     */
    private static AlbumDbManager instance;

    /**
     * Opened once in the constructor; every query and write in this class goes through it.
     */
    private DbManager database;

    /**
     * Shared by showProgress and dismissProgress. A new showProgress replaces the reference, and
     * dismissProgress clears it after closing the dialog.
     */
    private ProgressWheelDialog progressDialog;

    /**
     * A failure to open is rethrown unchecked, so getInstance fails rather than returning an
     * instance without a handle.
     */
    private AlbumDbManager() {
        DbManager.DaoConfig config = new DbManager.DaoConfig();
        config.setDbName("album");
        config.setDbVersion(2);
        config.setDbUpgradeListener(new DbManager.DbUpgradeListener() {
            @Override
            public void onUpgrade(DbManager db, int oldVersion, int newVersion) {
                // A version-1 file lacks favouriteTime, which loadFavouriteImages orders by; the
                // column is added with default 0. A failed alter is only logged.
                if (oldVersion <= 1) {
                    try {
                        db.execNonQuery("alter table imageDetailInfo add favouriteTime integer default '0'");
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        config.setAllowTransaction(true);
        try {
            database = x.getDb(config);
        } catch (DbException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the single shared manager and creates it on the first call.
     */
    public static AlbumDbManager getInstance() {
        if (instance == null) {
            instance = new AlbumDbManager();
        }
        return instance;
    }

    // doubles single quotes so the value can sit inside a quoted SQL literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Inserts the folder record or updates the stored one. Errors are only logged, so callers get
     * no signal of failure.
     */
    public void saveImageInfo(ImageInfo imageInfo) {
        try {
            database.saveOrUpdate(imageInfo);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public void updateImageInfo(ImageInfo imageInfo) {
        try {
            database.update(imageInfo, new String[0]);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads all folder records, deletes those whose files are gone, and hands the rest to the
     * callback from onPostExecute on the main thread. The list is empty, not null, when nothing is
     * stored or the query fails.
     */
    public void loadExistingImages(final ResultCallback callback) {
        AsyncTask<Object, Object, List<ImageInfo>> task = new AsyncTask<Object, Object, List<ImageInfo>>() {
            // Set from params[0] during the background step and read in onPostExecute. AsyncTask
            // runs these two in that order, so the field is filled before it is used.
            ResultCallback callback;

            @Override
            protected List<ImageInfo> doInBackground(Object... params) {
                return loadImages(params);
            }

            @Override
            protected void onPostExecute(List<ImageInfo> imageInfos) {
                deliverResult(imageInfos);
            }

            protected List<ImageInfo> loadImages(Object... params) {
                callback = (ResultCallback) params[0];
                List<ImageInfo> result = new ArrayList<>();
                try {
                    // The true flag asks xUtils' orderBy for descending order, so the most
                    // recently modified folder comes first.
                    List<ImageInfo> allInfo = database.selector(ImageInfo.class).orderBy("modifyTime", true).findAll();
                    if (allInfo != null) {
                        for (ImageInfo info : allInfo) {
                            File folderFile = new File(info.folderPath);
                            File coverFile = new File(info.coverPath);
                            // A record is dropped when either its folder or its cover file is missing.
                            if (!folderFile.exists() || !coverFile.exists()) {
                                // The delete changes the table, not the list being walked, so the
                                // loop carries on over the remaining records.
                                deleteImageInfo(info);
                            } else {
                                result.add(info);
                            }
                        }
                    }
                } catch (DbException e) {
                    e.printStackTrace();
                }
                return result;
            }

            protected void deliverResult(List<ImageInfo> result) {
                callback.onResult(result, null);
            }
        };
        // The callback reaches the task only as params[0], on AsyncTask's default executor.
        task.execute(callback);
    }

    /**
     * Deletes by the record's id. The loader above calls this when a folder or cover file has
     * vanished.
     */
    public void deleteImageInfo(ImageInfo info) {
        try {
            database.delete(info);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same pattern as loadExistingImages, but for imageType 2 detail rows ordered
     * newest favouriteTime first. Rows whose file no longer exists are removed.
     */
    public void loadFavouriteImages(final ResultCallback callback) {
        AsyncTask<Object, Object, List<ImageDetailInfo>> task = new AsyncTask<Object, Object, List<ImageDetailInfo>>() {
            ResultCallback callback;

            @Override
            protected List<ImageDetailInfo> doInBackground(Object... params) {
                return loadImages(params);
            }

            @Override
            protected void onPostExecute(List<ImageDetailInfo> imageDetailInfos) {
                deliverResult(imageDetailInfos);
            }

            protected List<ImageDetailInfo> loadImages(Object... params) {
                callback = (ResultCallback) params[0];
                List<ImageDetailInfo> result = new ArrayList<>();
                try {
                    List<ImageDetailInfo> allInfo = database.selector(ImageDetailInfo.class)
                            .where("imageType", "=", "2").orderBy("favouriteTime", true).findAll();
                    if (allInfo != null) {
                        for (ImageDetailInfo info : allInfo) {
                            File file = new File(info.path);
                            if (!file.exists()) {
                                deleteImageDetail(info);
                            } else {
                                result.add(info);
                            }
                        }
                    }
                } catch (DbException e) {
                    e.printStackTrace();
                }
                return result;
            }

            protected void deliverResult(List<ImageDetailInfo> result) {
                callback.onResult(result, null);
            }
        };
        task.execute(callback);
    }

    /**
     * Returns the first imageType 2 row with exactly this path, or null when there is none or the
     * query fails.
     */
    public ImageDetailInfo findImageDetailByPath(String path) {
        ImageDetailInfo detailInfo = null;
        try {
            detailInfo = database.selector(ImageDetailInfo.class)
                    .where("path", "=", path).and("imageType", "=", "2").findFirst();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return detailInfo;
    }

    /**
     * Plain insert. Unlike saveImageIfNew and saveMomentIfAbsent, no lookup for an existing row is
     * done first.
     */
    public void saveImageDetail(ImageDetailInfo detailInfo) {
        try {
            database.save(detailInfo);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the stored path of each imageType 2 row, matched by id. One try wraps the whole
     * loop, so a failing statement leaves the later items unchanged. Example: a path containing
     * it's is written as it''s inside the literal.
     */
    public void updateImagePaths(List<ImageDetailInfo> imageInfos) {
        if (imageInfos != null) {
            try {
                for (ImageDetailInfo info : imageInfos) {
                    database.execNonQuery("update imageDetailInfo set path='" + escapeSql(info.path) + "' where id=" + info.id + " and imageType=2");
                }
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes by id; the loaders and refreshMomentImages also call this when a file has vanished.
     */
    public void deleteImageDetail(ImageDetailInfo info) {
        try {
            database.delete(info);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every imageType 2 row whose path matches, so duplicate rows for one path go
     * together. As in updateImagePaths, an error stops the remaining deletes.
     */
    public void deleteImageDetailsByPath(List<ImageDetailInfo> infos) {
        if (infos != null) {
            try {
                for (ImageDetailInfo info : infos) {
                    database.execNonQuery("delete from imageDetailInfo where path = '" + escapeSql(info.path) + "' and imageType=2");
                }
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Scans camera images on a new thread, groups them by yyyy-MM-dd day, and saves days as
     * moments. The callback gets (result, day). The result is 0 when nothing was saved, 1 when a
     * day became a moment without the latest-moment check, 2 when new images joined the latest
     * stored day, and 3 when a later day became a moment. The day is the last such one met in
     * HashMap order. A given handler receives what=1 messages carrying AlbumState.progress.
     */
    public void initMomentsImages(final Context context, final boolean checkLatestMoment, final ResultCallback callback, final Handler handler) {
        // These are reset before the thread starts, so the progress values sent below begin from 0
        // for this scan.
        AlbumState.progress = 0;
        AlbumState.progressOffset = 0;
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, MomentsInfo> momentsInfoMap = new HashMap<String, MomentsInfo>();
                ImageDetailInfo imageDetailInfo;
                // Stays 0 unless a branch below saves images; a later day's branch overwrites an
                // earlier one.
                int result = 0;
                String dataStr = null;
                try {
                    ExifHelper exifHelper = new ExifHelper(context);
                    AlbumImageManager imageManager = AlbumImageManager.getInstance();
                    // Source list for the scan. When it is null or empty, only the final progress
                    // message and the callback with (0, null) run.
                    List<ImageDetailInfo> cameraList = imageManager.loadCameraDetails(context, handler);
                    if (cameraList != null && cameraList.size() > 0) {
                        File sdcardDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                        String cameraPath = sdcardDir.getAbsolutePath();
                        // When AlbumState.hasCameraImages is set, only DCIM/Camera counts as the
                        // camera folder; otherwise the whole DCIM folder does.
                        if (AlbumState.hasCameraImages) {
                            cameraPath += "/Camera";
                        }
                        // Images under the app's own Photo folder and under DCIM/100ANDRO are kept
                        // at any depth. Camera images must sit directly in the camera folder.
                        String photoPath = EditorPathUtil.getAppRootPath() + File.separator + "Photo" + File.separator;
                        String andro100Path = sdcardDir.getAbsolutePath() + File.separator + "100ANDRO" + File.separator;
                        for (int i = 0; i < cameraList.size(); ++i) {
                            imageDetailInfo = cameraList.get(i);
                            //只显示camera目录下的文件
                            if (imageDetailInfo.path.toUpperCase().startsWith(cameraPath.toUpperCase())
                                    || imageDetailInfo.path.startsWith(photoPath)
                                    || imageDetailInfo.path.toUpperCase().startsWith(andro100Path.toUpperCase())) {
                                // Only plain camera images get the direct-child test, not 100ANDRO
                                // or Photo ones. cameraPath may be DCIM itself, and 100ANDRO would
                                // otherwise fall inside it.
                                if (imageDetailInfo.path.toUpperCase().startsWith(cameraPath.toUpperCase()) && !imageDetailInfo.path.toUpperCase().startsWith(andro100Path.toUpperCase())) {
                                    if (!imageDetailInfo.path.startsWith(photoPath)) {
                                        if (AlbumState.hasCameraImages) {
                                            // indexOf finds the first /Camera, and +8 skips that
                                            // seven-character segment plus the slash after it.
                                            // Example: .../DCIM/Camera/IMG_1.jpg leaves IMG_1.jpg,
                                            // which has no slash and is kept.
                                            // .../DCIM/Camera/Burst/IMG_2.jpg leaves
                                            // Burst/IMG_2.jpg and is skipped.
                                            int last = imageDetailInfo.path.indexOf("/Camera");
                                            String modifyPath = imageDetailInfo.path.substring(last + 8);
                                            int index = modifyPath.indexOf("/");
                                            if (index >= 0) {
                                                continue;
                                            }
                                        } else {
                                            // Same test against DCIM: +6 skips /DCIM/, so only
                                            // files lying directly in DCIM pass.
                                            int last = imageDetailInfo.path.indexOf("/DCIM");
                                            String modifyPath = imageDetailInfo.path.substring(last + 6);
                                            int index = modifyPath.indexOf("/");
                                            if (index >= 0) {
                                                continue;
                                            }
                                        }
                                    }
                                }
                            } else {
                                continue;
                            }

                            try {
                                // 读取照片日期
                                if (imageDetailInfo.time <= 0) {
                                    // Only rows without a time read EXIF, whose DateTime tag uses
                                    // the yyyy:MM:dd HH:mm:ss form. A missing or unparsable tag
                                    // leaves time unchanged. An IOException is logged and the
                                    // image is still grouped.
                                    ExifInterface exif = new ExifInterface(imageDetailInfo.path);
                                    String datetime = exif.getAttribute(ExifInterface.TAG_DATETIME);
                                    if (datetime != null) {
                                        Date date = AlbumFileUtil.parseDate(datetime, "yyyy:MM:dd HH:mm:ss");
                                        if (date != null) {
                                            imageDetailInfo.time = date.getTime();
                                        }
                                    }
                                    AppLog.debug("AlbumDbManager", "t_" + datetime);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // This string is both the map key and MomentsInfo.dateStr. Days are
                            // compared as equal strings here and as parsed dates further down.
                            imageDetailInfo.date = AlbumFileUtil.formatDate(imageDetailInfo.time, "yyyy-MM-dd");
                            String dateStr = imageDetailInfo.date;
                            MomentsInfo momentsInfo = null;
                            if (momentsInfoMap.containsKey(dateStr)) {
                                momentsInfo = momentsInfoMap.get(dateStr);
                            } else {
                                momentsInfo = new MomentsInfo();
                                momentsInfo.imageList = new ArrayList<ImageDetailInfo>();
                                momentsInfo.dateStr = dateStr;
                                momentsInfoMap.put(dateStr, momentsInfo);
                            }
                            momentsInfo.imageList.add(imageDetailInfo);
                            // pictureCount counts every filtered image of the day, before the
                            // 10-second thinning applied later.
                            momentsInfo.pictureCount++;
                        }
                        // First progress step: +10 once grouping is done.
                        if (handler != null) {
                            Message msg = new Message();
                            msg.what = 1;
                            AlbumState.progress += 10;
                            msg.obj = AlbumState.progress;
                            handler.sendMessage(msg);
                        }

                        // Latest by dateStr, which in yyyy-MM-dd form sorts in date order. This
                        // lookup has no isDeleted filter.
                        MomentsInfo momentsInfo = getLatestMoment();
                        List<ImageDetailInfo> imageDetailInfos = null;
                        if (momentsInfo != null) {
                            // Stored imageType 1 rows of that day, including soft-deleted ones, so
                            // paths already saved are not added again.
                            imageDetailInfos = getAllImagesByDate(momentsInfo.dateStr, true);
                        } else {
                            // With no moment stored at all, the whole draft directory is removed.
                            try {
                                FileUtil.deleteDirectory(VideoEditorApplication.getInstance().getDraftBoxHandler().getDraftDir());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Parses dateStr values for the on-or-after comparison. A value that fails
                        // to parse throws into the outer catch and ends the scan early, but the
                        // final progress message and the callback still run.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        AppLog.info("AlbumDbManager", "initMomentsImages momentsInfoMap size: " + momentsInfoMap.size());
                        Iterator<Map.Entry<String, MomentsInfo>> iterator = momentsInfoMap.entrySet().iterator();
                        int count = 0;
                        // total is at least 1, so the division is never by zero; dvalue spreads 40
                        // + progressOffset over the days. Example: with progressOffset 0 and 8
                        // days, each step is 5, so progress goes 15, 20 and so on up to 50.
                        int total = momentsInfoMap.size() > 0 ? momentsInfoMap.size() : 1;
                        float dvalue = (40 + AlbumState.progressOffset) * 1.0f / total;
                        // summed as a float, so steps under 1 still add up
                        float progressSum = AlbumState.progress;
                        while (iterator.hasNext()) {
                            count++;
                            Map.Entry<String, MomentsInfo> entry = iterator.next();
                            MomentsInfo m = entry.getValue();
                            AppLog.info("AlbumDbManager", "m.dateStr:" + m.dateStr + " , m.pictureCount:" + m.pictureCount + " , count: " + count);
                            // Branch A applies when checkLatestMoment is set and a moment is
                            // stored. Days older than the latest stored day are ignored, the
                            // latest day itself can gain images, and newer days can become
                            // moments. The else branch handles every day when there is no check or
                            // no stored moment.
                            if (checkLatestMoment && momentsInfo != null) {
                                if (sdf.parse(m.dateStr).getTime() >= sdf.parse(momentsInfo.dateStr).getTime()) {
                                    if (momentsInfo.dateStr.equals(m.dateStr)) {
                                        List<ImageDetailInfo> temp = m.imageList;
                                        int savedCount = 0;
                                        long tempTime = 0;
                                        if (imageDetailInfos != null && imageDetailInfos.size() > 0) {
                                            // tempTime starts at the time of the first returned
                                            // stored row for the day, or 0 if there is none.
                                            tempTime = imageDetailInfos.get(0).time;
                                        }
                                        // at most one picture per 10 seconds
                                        for (ImageDetailInfo info : temp) {
                                            // This test is one-sided, unlike the new-day branches:
                                            // an image is kept only if it is at least 10000 ms
                                            // later than the last kept time. Example: with
                                            // tempTime 0, a first image at time t is kept. A later
                                            // one at t+3000 is skipped, and one at t+12000 is
                                            // kept.
                                            if (info.time - tempTime < 10000) {
                                                continue;
                                            }
                                            tempTime = info.time;
                                            boolean exists = false;
                                            // A path match against the day's stored rows decides
                                            // whether the image is new.
                                            for (ImageDetailInfo idi : imageDetailInfos) {
                                                if (info.path.equals(idi.path)) {
                                                    exists = true;
                                                    break;
                                                }
                                            }
                                            if (!exists) {
                                                // imageType 1 is the type that every moment query
                                                // reads.
                                                info.imageType = 1;
                                                saveImageIfNew(info);
                                                savedCount++;
                                                result = 2;
                                                dataStr = m.dateStr;
                                            }
                                        }
                                        // The stored moment's count grows and isDraft drops to 0,
                                        // so the next saveMomentDrafts rebuilds its draft into the
                                        // same draftPath.
                                        if (savedCount > 0) {
                                            AppLog.info("AlbumDbManager", "initMomentsImages(): " + momentsInfo.dateStr + " | " + momentsInfo.isDraft + " | " + momentsInfo.draftPath);
                                            momentsInfo.pictureCount += savedCount;
                                            momentsInfo.isDraft = 0;
                                            database.saveOrUpdate(momentsInfo);
                                        }
                                    } else {
                                        // A newer day needs at least 5 filtered images, and again
                                        // at least 5 after thinning to one per 10 s (Math.abs of
                                        // the gap from the last kept time). Example: times t,
                                        // t+3000, t+12000, t+25000 and t+30000 keep t, t+12000 and
                                        // t+25000. That is only 3, so the day is not saved.
                                        if (m.pictureCount >= 5) {
                                            List<ImageDetailInfo> temp = m.imageList;
                                            List<ImageDetailInfo> infos = new ArrayList<ImageDetailInfo>();
                                            long tempTime2 = 0;
                                            for (ImageDetailInfo info : temp) {
                                                if (Math.abs(info.time - tempTime2) < 10000) {
                                                    continue;
                                                }
                                                infos.add(info);
                                                tempTime2 = info.time;
                                            }
                                            if (infos.size() >= 5) {
                                                result = 3;
                                                dataStr = m.dateStr;
                                                for (ImageDetailInfo info : infos) {
                                                    info.imageType = 1;
                                                    saveImageIfNew(info);
                                                }
                                                // The cover is chosen from the day's full list, not
                                                // the thinned one. A null choice leaves coverPath
                                                // unchanged.
                                                String selectedCover = exifHelper.selectCover(temp, m.dateStr);
                                                if (selectedCover != null) {
                                                    m.coverPath = selectedCover;
                                                }
                                                m.isDraft = 0;
                                                m.draftPath = "";
                                                // Inserted only if no moment with this dateStr
                                                // exists; an existing row is left unchanged.
                                                saveMomentIfAbsent(m);
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Same 5-image rule as for newer days above, but a saved day sets
                                // result to 1.
                                if (m.pictureCount >= 5) {
                                    List<ImageDetailInfo> temp = m.imageList;
                                    List<ImageDetailInfo> infos = new ArrayList<ImageDetailInfo>();
                                    long tempTime2 = 0;
                                    for (ImageDetailInfo info : temp) {
                                        if (Math.abs(info.time - tempTime2) < 10000) {
                                            continue;
                                        }
                                        infos.add(info);
                                        tempTime2 = info.time;
                                    }
                                    if (infos.size() >= 5) {
                                        result = 1;
                                        dataStr = m.dateStr;
                                        for (ImageDetailInfo info : infos) {
                                            info.imageType = 1;
                                            saveImageIfNew(info);
                                        }
                                        String selectedCover = exifHelper.selectCover(temp, m.dateStr);
                                        if (selectedCover != null) {
                                            m.coverPath = selectedCover;
                                        }
                                        m.isDraft = 0;
                                        m.draftPath = "";
                                        saveMomentIfAbsent(m);
                                    }
                                }
                            }
                            // Per-day progress step, sent for every day whether or not it was
                            // saved.
                            if (handler != null) {
                                Message msg = new Message();
                                msg.what = 1;
                                progressSum += dvalue;
                                AlbumState.progress = (int) progressSum;
                                msg.obj = AlbumState.progress;
                                handler.sendMessage(msg);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception ends the scan here, including a date parse failure or a
                    // database error from saveOrUpdate; result and dataStr keep what was set so
                    // far.
                    e.printStackTrace();
                }

                AppLog.info("AlbumDbManager", "result :" + result + " , dataStr:" + dataStr);

                // Final +5 step. A full run with progressOffset 0 ends at 55, a run where every
                // image was filtered out ends at 15, and an empty camera list ends at 5.
                if (handler != null) {
                    Message msg = new Message();
                    msg.what = 1;
                    AlbumState.progress += 5;
                    msg.obj = AlbumState.progress;
                    handler.sendMessage(msg);
                }
                // Runs on this worker thread, including after an exception.
                callback.onResult(result, dataStr);
            }
        });
        th.start();
    }

    /**
     * The large max lets every existing image of the day through.
     */
    public void refreshMomentImages(final String date, final ResultCallback callback) {
        refreshMomentImages(date, 99999999, callback);
    }

    /**
     * Runs on a new thread. It reloads the day's non-deleted moment images, deletes rows whose
     * files are gone, and returns up to max existing ones in getImagesByDate order. When the day
     * has no images left, its moment row and its shared moment_<date>.jpg under the app's external
     * files folder are removed. The callback, if any, gets onResult with the list or onEmpty, on
     * this thread.
     */
    public void refreshMomentImages(final String date, final int max, final ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<ImageDetailInfo> result = new ArrayList<>();
                try {
                    List<ImageDetailInfo> allInfo = getImagesByDate(date);
                    if (allInfo != null && allInfo.size() != 0) {
                        for (ImageDetailInfo info : allInfo) {
                            File file = new File(info.path);
                            if (!file.exists()) {
                                deleteImageDetail(info);
                            } else if (result.size() < max) {
                                result.add(info);
                            }
                        }
                        // Re-queried after the deletes above; only whether any row remains is
                        // used.
                        List<ImageDetailInfo> temp = database.selector(ImageDetailInfo.class).where("imageType", "=", "1")
                                .and("isDelete", "=", 0).and("date", "=", date).orderBy("time_modified", true).findAll();
                        if (temp == null || temp.size() == 0) {
                            database.execNonQuery("delete from momentsInfo where dateStr='" + escapeSql(date) + "'");
                            String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                            // The file sits at <external
                            // storage>/Android/data/<packageName>/files/moment/moment_<day>.jpg.
                            String sharePath = sdPath + "/Android/data/" + AlbumState.packageName + "/files/moment/";
                            String shareFileName = sharePath + "moment_" + date + ".jpg";
                            File moment = new File(shareFileName);
                            if (moment != null && moment.exists()) {
                                moment.delete();
                            }
                        }
                    } else {
                        // A day with no rows at all is cleared the same way.
                        database.execNonQuery("delete from momentsInfo where dateStr='" + escapeSql(date) + "'");
                        String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                        String sharePath = sdPath + "/Android/data/" + AlbumState.packageName + "/files/moment/";
                        String shareFileName = sharePath + "moment_" + date + ".jpg";
                        File moment = new File(shareFileName);
                        if (moment != null && moment.exists()) {
                            moment.delete();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (callback != null) {
                    // result is never null here, so an empty list means onEmpty.
                    if (result != null && result.size() > 0) {
                        callback.onResult(result, null);
                    } else {
                        callback.onEmpty();
                    }
                }
            }
        }).start();
    }

    /**
     * Passes true as the descending flag of xUtils' orderBy, so the newest addTime comes first.
     */
    public List<ImageDetailInfo> getImagesByDate(String date) {
        return getImagesByDateOrdered(date, true);
    }

    /**
     * Returns non-deleted imageType 1 rows of one day. asc is forwarded as orderBy's second
     * argument, which xUtils reads as descending. Returns null when the query fails, so callers
     * check both null and empty.
     */
    public List<ImageDetailInfo> getImagesByDateOrdered(String date, boolean asc) {
        List<ImageDetailInfo> result = null;
        try {
            result = database.selector(ImageDetailInfo.class).where("imageType", "=", "1")
                    .and("isDelete", "=", 0).and("date", "=", date).orderBy("addTime", asc).findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Like getImagesByDateOrdered, but it also returns rows marked isDelete. The scan in
     * initMomentsImages therefore treats soft-deleted paths as existing and does not save them
     * again.
     */
    public List<ImageDetailInfo> getAllImagesByDate(String date, boolean asc) {
        List<ImageDetailInfo> result = null;
        try {
            result = database.selector(ImageDetailInfo.class).where("imageType", "=", "1")
                    .and("date", "=", date).orderBy("addTime", asc).findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Non-deleted moments, latest dateStr first; null on error.
     */
    public List<MomentsInfo> getMoments() {
        List<MomentsInfo> results = null;
        try {
            results = database.selector(MomentsInfo.class).where("isDeleted", "=", 0).orderBy("dateStr", true).findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return results;
    }

    /**
     * A value of 0 selects moments without a saved draft, which saveMomentDrafts builds. A value
     * of 1 selects those whose draft file is at draftPath.
     */
    public List<MomentsInfo> getMomentsByDraft(int isDraft) {
        List<MomentsInfo> results = null;
        try {
            results = database.selector(MomentsInfo.class).where("isDeleted", "=", 0).and("isDraft", "=", isDraft).orderBy("dateStr", true).findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return results;
    }

    /**
     * Greatest dateStr among all moments, including ones marked isDeleted. Null when the table is
     * empty or the query fails.
     */
    public MomentsInfo getLatestMoment() {
        MomentsInfo results = null;
        try {
            results = database.selector(MomentsInfo.class).orderBy("dateStr", true).findFirst();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return results;
    }

    /**
     * First moment with both the dbId and the draft state, or null.
     */
    public MomentsInfo getMomentByDbIdAndDraft(int dbId, int isDraft) {
        MomentsInfo results = null;
        try {
            results = database.selector(MomentsInfo.class).where("dbId", "=", dbId).and("isDraft", "=", isDraft).findFirst();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return results;
    }

    /**
     * First row for the day, with no isDeleted filter, or null.
     */
    public MomentsInfo getMomentByDate(String dateStr) {
        MomentsInfo results = null;
        try {
            results = database.selector(MomentsInfo.class).where("dateStr", "=", dateStr).findFirst();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return results;
    }

    /**
     * First moment with this dbId, or null on none or error.
     */
    public MomentsInfo getMomentByDbId(int dbId) {
        MomentsInfo results = null;
        try {
            results = database.selector(MomentsInfo.class).where("dbId", "=", dbId).findFirst();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return results;
    }

    /**
     * Inserts or updates without the dateStr check that saveMomentIfAbsent does.
     */
    public void saveMoment(MomentsInfo momentsInfo) {
        try {
            database.saveOrUpdate(momentsInfo);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps dateStr unique: a second moment for a stored day is not inserted, and the stored row
     * keeps its fields.
     */
    public void saveMomentIfAbsent(MomentsInfo momentsInfo) {
        try {
            MomentsInfo d = database.selector(MomentsInfo.class)
                    .where("dateStr", "=", momentsInfo.dateStr).findFirst();
            if (d == null) {
                database.save(momentsInfo);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps md5Path unique among non-deleted imageType 1 rows, so a soft-deleted image with the
     * same md5Path does not block a new row.
     */
    public void saveImageIfNew(ImageDetailInfo imageDetailInfo) {
        try {
            ImageDetailInfo d = database.selector(ImageDetailInfo.class)
                    .where("imageType", "=", "1").and("md5Path", "=", imageDetailInfo.md5Path).and("isDelete", "=", 0).findFirst();
            if (d == null) {
                database.save(imageDetailInfo);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as updateImagePaths, but for imageType 1 moment rows.
     */
    public void updateImagePathsForGallery(List<ImageDetailInfo> imageInfos) {
        if (imageInfos != null) {
            try {
                for (ImageDetailInfo info : imageInfos) {
                    database.execNonQuery("update imageDetailInfo set path='" + escapeSql(info.path) + "' where id=" + info.id + " and imageType=1");
                }
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Moves the stored rows of a renamed file to its new path.
     */
    public void renameImagePaths(String oldPath, String newPath) {
        try {
            // Matches rows of every imageType and writes back only the path column.
            List<ImageDetailInfo> rows = database.selector(ImageDetailInfo.class).where("path", "=", oldPath).findAll();
            if (rows != null) {
                for (ImageDetailInfo row : rows) {
                    row.path = newPath;
                    database.update(row, new String[]{"path"});
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes moment images and keeps the day's moment consistent. With force, the rows are
     * deleted and any saved draft of each affected day is dropped. Without force, the rows are
     * only marked isDelete=1. Only the first item's date is rechecked afterward, so all items are
     * expected to belong to one day.
     */
    public void deleteImages(List<ImageDetailInfo> imageInfos, boolean force, Context context) {
        if (imageInfos != null && imageInfos.size() > 0) {
            try {
                // details from folder views carry no day: take it from the stored row
                for (ImageDetailInfo info : imageInfos) {
                    if (info.date == null) {
                        ImageDetailInfo row = database.selector(ImageDetailInfo.class)
                                .where("path", "=", info.path).and("imageType", "=", "1").findFirst();
                        if (row != null) info.date = row.date;
                    }
                }
                if (force) {
                    // Tracks the days already handled, so each day's draft is dropped once. A key
                    // may be null when no stored row supplied a date.
                    Map<String, Integer> dates = new HashMap<>();
                    for (ImageDetailInfo info : imageInfos) {
                        database.execNonQuery("delete from imageDetailInfo where path = '" + escapeSql(info.path) + "' and imageType=1");
                        if (dates.containsKey(info.date)) {
                            continue;
                        }
                        dates.put(info.date, 1);
                        MomentsInfo momentsInfo = database.selector(MomentsInfo.class).where("dateStr", "=", info.date)
                                .and("isDraft", "=", 1).findFirst();
                        if (momentsInfo != null && !TextUtils.isEmpty(momentsInfo.draftPath)) {
                            // The draft file is deleted first, and then the moment is marked as
                            // having no draft.
                            FileUtil.deleteFile(momentsInfo.draftPath);
                            momentsInfo.isDraft = 0;
                            momentsInfo.draftPath = "";
                            database.saveOrUpdate(momentsInfo);
                        }
                    }
                    dates.clear();
                } else {
                    for (ImageDetailInfo info : imageInfos) {
                        database.execNonQuery("update imageDetailInfo set isDelete=1 where path = '" + escapeSql(info.path) + "' and imageType=1");
                    }
                }
                // Counts what is left of the first item's day after the delete or the mark.
                List<ImageDetailInfo> allInfo = database.selector(ImageDetailInfo.class).where("imageType", "=", "1")
                        .and("isDelete", "=", 0).and("date", "=", imageInfos.get(0).date).orderBy("addTime", true).findAll();
                if (allInfo == null || allInfo.size() == 0) {
                    // When the last image is gone, the moment row and its shared image file are
                    // removed and nothing else runs.
                    database.execNonQuery("delete from momentsInfo where dateStr='" + escapeSql(imageInfos.get(0).date) + "'");
                    String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    String sharePath = sdPath + "/Android/data/" + AlbumState.packageName + "/files/moment/";
                    String shareFileName = sharePath + "moment_" + imageInfos.get(0).date + ".jpg";
                    File moment = new File(shareFileName);
                    if (moment != null && moment.exists()) {
                        moment.delete();
                    }
                    return;
                }
                MomentsInfo momentsInfo = database.selector(MomentsInfo.class)
                        .where("dateStr", "=", imageInfos.get(0).date).findFirst();
                if (momentsInfo != null) {
                    // The day's draft file is deleted whenever a path is set, even when the count
                    // update below is skipped.
                    if (!TextUtils.isEmpty(momentsInfo.draftPath)) {
                        FileUtil.deleteFile(momentsInfo.draftPath);
                    }
                    if (momentsInfo.pictureCount > 0) {
                        // The count drops by the number of items passed, clamped at 0. Example: 7
                        // stored with 3 removed gives 4, and 2 stored with 3 removed gives 0.
                        momentsInfo.pictureCount = momentsInfo.pictureCount - imageInfos.size();
                        momentsInfo.pictureCount = momentsInfo.pictureCount >= 0 ? momentsInfo.pictureCount : 0;
                        momentsInfo.isDraft = 0;
                        momentsInfo.draftPath = "";
                        database.saveOrUpdate(momentsInfo);
                    }
                    // After a soft delete, drafts are rebuilt for every moment with isDraft 0,
                    // which now includes this one. A forced delete does not rebuild.
                    if (!force) {
                        saveMomentDrafts(VideoEditorApplication.appContext);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Shows the dialog, then loads up to 120 images of the day (4 * 30). The callback runs on
     * refreshMomentImages' thread, so the project is built and the activity started there. The
     * dialog is dismissed through handler when one is given.
     */
    public void openMomentHighlight(final Activity activity, final Handler handler, final String date, final boolean limitVideoDuration, final boolean clickVideoHighlight) {
        showProgress(activity);
        int max = 4 * 30;
        refreshMomentImages(date, max, new ResultCallback() {
            @Override
            public void onResult(Object data, Object extra) {
                if (data != null) {
                    List<ImageDetailInfo> result = (List<ImageDetailInfo>) data;
                    if (result.size() == 0) {
                        dismissProgress(activity, handler);
                        return;
                    }
                    // The refresh returns the newest addTime first; reversing puts the oldest of
                    // those first in the project.
                    Collections.reverse(result);
                    MediaDatabase media = buildMediaDatabaseForImages(activity, result, limitVideoDuration, true, true);
                    if (media != null) {
                        startMomentHighlight(activity, media, AlbumState.source, clickVideoHighlight);
                    }
                }
                // Closes the dialog whether or not a project was built.
                dismissProgress(activity, handler);
            }

            @Override
            public void onEmpty() {
                dismissProgress(activity, handler);
            }
        });
    }

    /**
     * Same flow as openMomentHighlight, but from a given list on a new thread. reverse builds a
     * back-to-front copy, so the caller's list is not reordered.
     */
    public void openHighlightFromImages(final Activity activity, final Handler handler, final List<ImageDetailInfo> infos, final boolean reverse, final boolean limitVideoDuration) {
        showProgress(activity);
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaDatabase media;
                if (reverse) {
                    List<ImageDetailInfo> result = new ArrayList<>();
                    for (int i = infos.size() - 1; i >= 0; i--) {
                        result.add(infos.get(i));
                    }
                    media = buildMediaDatabaseForImages(activity, result, limitVideoDuration, true, true);
                    if (media != null) {
                        startMomentHighlight(activity, media, AlbumState.source, false);
                    }
                } else {
                    media = buildMediaDatabaseForImages(activity, infos, limitVideoDuration, true, true);
                    if (media != null) {
                        startMomentHighlight(activity, media, AlbumState.source, false);
                    }
                }
                dismissProgress(activity, handler);
            }
        }).start();
    }


    /**
     * Fixes addThemeMusic and fromAlbum to true; the two trailing flags pass through to
     * buildMediaDatabase unchanged.
     */
    private MediaDatabase buildMediaDatabaseForImages(Context context, List<ImageDetailInfo> infos, boolean limitVideoDuration, boolean bMoreThemeMusic,
                                                      boolean mediaFromDraft) {
        return buildMediaDatabase(context, infos, limitVideoDuration, true, true,
                bMoreThemeMusic, mediaFromDraft);
    }

    /**
     * Creates the editor work folder if needed and adds one clip per path. Videos shorter than 200
     * are dropped, and with limitVideoDuration longer videos end at 4000, in clip.duration's
     * units. Returns null when no clip is left; otherwise the project gets theme 60001's music
     * when addThemeMusic is set.
     */
    public MediaDatabase buildMediaDatabase(Context context, List<ImageDetailInfo> infos, boolean limitVideoDuration, boolean addThemeMusic,
                                            boolean fromAlbum, boolean bMoreThemeMusic, boolean mediaFromDraft) {
        String editorPath = EditorPathUtil.getWorkPath(3);
        String workspace = VideoEditorApplication.getWorkspacePath();
        File f = new File(editorPath);
        if (!f.exists()) {
            f.mkdirs();
        }
        MediaDatabase mediaDB = new MediaDatabase(editorPath, workspace);
        AppLog.debug("AlbumDbManager", "mMediaDB : " + mediaDB);
        // load clip
        int clipCount = 0;
        for (ImageDetailInfo imageInfo : infos) {
            int result;
            try {
                // A return of 0 means the clip was appended, so the last element of the clip array
                // is the one just added. Other codes are ignored.
                result = mediaDB.addClip(imageInfo.path,
                        "image/video", bMoreThemeMusic, true, fromAlbum, mediaFromDraft);
                switch (result) {
                    case 0:
                        MediaClip clip = mediaDB.getClipArray().get(mediaDB.getClipArray().size() - 1);
                        if (clip.mediaType == VideoEditData.VIDEO_TYPE && clip.duration < 200) {
                            // Removed by path, so the clip array shrinks back.
                            mediaDB.deleteClip(clip.path);
                        } else {
                            if (limitVideoDuration
                                    && clip.mediaType == VideoEditData.VIDEO_TYPE
                                    && clip.duration > 4000) {
                                clip.endTime = 4000;
                            }
                            clipCount++;
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // A failing path is logged and skipped, and the remaining images are still added.
                AppLog.debug("AlbumDbManager", "imageInfo.path : " + (imageInfo != null ? imageInfo.path : "NULL"));
                e.printStackTrace();
            }

        }
        // A null result tells callers such as saveMomentDrafts and openMomentHighlight to skip the
        // project.
        if (mediaDB.getClipArray().size() == 0) {
            mediaDB = null;
        } else {
            // load sound
            if (addThemeMusic) {
                int themeId = 60001;
                // limitVideoDuration fills addThemeMusic's mediaFromDraft parameter, so when it is
                // set the first sound gets musicset_video = 0.
                addThemeMusic(context, mediaDB, themeId, limitVideoDuration);
            }
        }
        return mediaDB;
    }


    /**
     * Sizes the preview with computeVideoSize (index 1 is width, 2 is height, 3 is the 1080p
     * flag). Opens MomentHighlightActivity with the project serialized into the extras and
     * playback requested.
     */
    public void startMomentHighlight(Context context, MediaDatabase mediaDB, int source, boolean clickVideoHighlight) {
        // init VideoSize
        int[] value = computeVideoSize(mediaDB);
        int videoW = value[1];
        int videoH = value[2];
        boolean isClip1080p = false;
        if (value[3] == 1) {
            isClip1080p = true;
        }

        Intent intent = new Intent(context, MomentHighlightActivity.class);
        Bundle mBundle = new Bundle();
        mBundle.putString("load_type", "image/video");
        mBundle.putString("editor_type", "editor_video");
        mBundle.putSerializable("serializableImgData", mediaDB);
        intent.putExtras(mBundle);

        intent.putExtra("selected", 0);
        intent.putExtra("isone_clip", "true");
        intent.putExtra("glWidthEditor", videoW);
        intent.putExtra("glHeightEditor", videoH);
        intent.putExtra("isPlaying", true);
        intent.putExtra("isClip1080p", isClip1080p);
        intent.putExtra("source", source);
        intent.putExtra("isClickVideoHighlight", clickVideoHighlight);
        context.startActivity(intent);
    }

    /**
     * Same extras as startMomentHighlight, plus justShow=true.
     */
    public void startHighlightJustShow(Context context, MediaDatabase mediaDB, int source, boolean clickVideoHighlight) {
        // init VideoSize
        int[] value = computeVideoSize(mediaDB);
        int videoW = value[1];
        int videoH = value[2];
        boolean isClip1080p = false;
        if (value[3] == 1) {
            isClip1080p = true;
        }

        Intent intent = new Intent(context, MomentHighlightActivity.class);
        Bundle mBundle = new Bundle();
        mBundle.putString("load_type", "image/video");
        mBundle.putString("editor_type", "editor_video");
        mBundle.putSerializable("serializableImgData", mediaDB);
        intent.putExtras(mBundle);

        intent.putExtra("selected", 0);
        intent.putExtra("isone_clip", "true");
        intent.putExtra("glWidthEditor", videoW);
        intent.putExtra("glHeightEditor", videoH);
        intent.putExtra("isPlaying", true);
        intent.putExtra("isClip1080p", isClip1080p);
        intent.putExtra("source", source);
        intent.putExtra("isClickVideoHighlight", clickVideoHighlight);
        intent.putExtra("justShow", true);
        context.startActivity(intent);
    }

    /**
     * Loads the theme and applies it with its background, then sets the music. If the project
     * already has sounds other than a single theme sound, or the theme failed to load, a random
     * bundled track is added and the method returns. Otherwise the existing sounds are cleared and
     * music comes from musicConfig. A JSON object names a file in the theme folder, other
     * non-empty text is a music map key, and empty text falls back to a random track.
     */
    public void addThemeMusic(Context context, MediaDatabase mediaDB, int themeId, boolean mediaFromDraft) {
        mediaDB.titleEntity = null;

        int musicPos = 0;
        ThemeEntity themeU3DEntity = null;
        boolean isImageMode = false;
        themeU3DEntity = ThemeLoader.loadTheme(themeId, 0);
        if ("image/video" != null) {
            if ("image/video".equals("image")) {
                isImageMode = true;
            } else {
                isImageMode = false;
            }
        } else {
            isImageMode = false;
        }
        mediaDB.initThemeU3D(themeU3DEntity, true, isImageMode);
        applyBackground(mediaDB, themeU3DEntity);
        mediaDB.setThemeU3dEntity(themeU3DEntity);
        ArrayList<SoundEntity> soundList = mediaDB.getSoundList();
        // Example: one isTheme sound with a loaded theme skips this branch and is replaced below,
        // as does a null or empty list. Two sounds, or one that is not a theme sound, take this
        // branch.
        if ((soundList != null && soundList.size() != 0
                && (soundList.size() != 1 || !soundList.get(0).isTheme))
                || themeU3DEntity == null) {
            // other sounds present or no theme: add a random bundled track
            int totalDuration = mediaDB.getTotalDuration();
            // randIndex runs from 1 to size - 1, so the key at position 0 of the keySet is never
            // chosen. Example: 5 entries give nextInt(4), which is 0 to 3, plus 1, so positions 1
            // to 4.
            int randIndex = new Random().nextInt(VideoEditorApplication.getMusicMap().size() - 1) + 1;
            int count = 0;
            // Walks the keys up to position randIndex. If that entry's file is missing nothing is
            // added, and the loop still stops there.
            for (String key : VideoEditorApplication.getMusicMap().keySet()) {
                if (count == randIndex) {
                    Map<String, String> map_music = VideoEditorApplication.getMusicMap().get(key);
                    if (map_music != null && map_music.size() > 0) {
                        String path = EditorPathUtil.getMusicPath() + map_music.get("fileName");
                        File file = new File(path);
                        if (file.exists()) {
                            int duration = Integer.valueOf(map_music.get("duration"));
                            mediaDB.addClipAudio(map_music.get("musicName"),
                                    path, 0,
                                    duration, duration, true, 0, totalDuration, false, true);
                            if (mediaFromDraft) {
                                SoundEntity sd0 = mediaDB.getSoundList().get(0);
                                sd0.musicset_video = 0;
                            }
                        }
                    }
                    break;
                }
                count++;
            }
            return;
        }
        try {
            if (soundList != null) {
                // Runs only when a list exists; the theme music below is added after the old
                // sounds are cleared.
                soundList.clear();
                mediaDB.upCameraClipAudio();
            }

            int totalDuration = mediaDB.getTotalDuration();
            if (!TextUtils.isEmpty(themeU3DEntity.musicConfig)) {
                // Text wrapped in braces is parsed as JSON; any other non-empty text is a music
                // map key. A JSON error is logged and no music is added.
                if (themeU3DEntity.musicConfig.startsWith("{") && themeU3DEntity.musicConfig.endsWith("}")) {
                    try {
                        JSONObject json = new JSONObject(themeU3DEntity.musicConfig);
                        String musicPath = themeU3DEntity.u3dThemePath + json.getString("path");
                        if (new File(musicPath).exists()) {
                            // The display name falls back from the primary language key to the
                            // secondary one, then to en. It stays empty if none is present.
                            String langKey1 = AppUtils.getLanguageKeyPrimary();
                            String langKey2 = AppUtils.getLanguageKeySecondary();
                            String musicName = "";
                            if (!json.isNull(langKey1)) {
                                musicName = json.getString(langKey1);
                            } else if (!json.isNull(langKey2)) {
                                musicName = json.getString(langKey2);
                            } else if (!json.isNull("en")) {
                                musicName = json.getString("en");
                            }
                            int musicDuration = 0;
                            try {
                                // The duration is read with MediaPlayer.create first. If that
                                // throws, for example when create returns null, a second player is
                                // prepared from the path and released in finally.
                                MediaPlayer temp_mediaPlayer = MediaPlayer.create(context, Uri.parse(musicPath));
                                musicDuration = temp_mediaPlayer.getDuration();
                                temp_mediaPlayer.release();
                            } catch (Exception e) {
                                e.printStackTrace();
                                MediaPlayer temp_mediaPlayer = new MediaPlayer();
                                try {
                                    temp_mediaPlayer.setDataSource(musicPath);
                                    temp_mediaPlayer.prepare();
                                    musicDuration = temp_mediaPlayer.getDuration();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                } finally {
                                    temp_mediaPlayer.release();
                                }
                            }
                            // A duration of 0 means both reads failed, and no track is added.
                            if (musicDuration > 0) {
                                mediaDB.addClipAudio(musicName,
                                        musicPath, musicPos,
                                        musicDuration, musicDuration, true, 0, totalDuration, false, true);
                                if (mediaFromDraft) {
                                    SoundEntity sd0 = mediaDB.getSoundList().get(0);
                                    sd0.musicset_video = 0;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Non-JSON text is looked up directly as a music map key. An unknown key or a
                    // missing file adds nothing.
                    Map<String, String> map_music =
                            VideoEditorApplication.getMusicMap().get(themeU3DEntity.musicConfig);
                    if (map_music != null) {
                        String pathname = EditorPathUtil.getMusicPath() + map_music.get("fileName");
                        File tempfile = new File(pathname);
                        if (tempfile.exists()) {
                            int duration = Integer.valueOf(map_music.get("duration"));
                            mediaDB.addClipAudio(map_music.get("musicName"),
                                    pathname, 0,
                                    duration, duration, true, 0, totalDuration, false, true);
                            if (mediaFromDraft) {
                                SoundEntity sd0 = mediaDB.getSoundList().get(0);
                                sd0.musicset_video = 0;
                            }
                        }
                    }
                }
            } else {
                // For an empty musicConfig, the same random pick as above is made from positions 1
                // to size - 1.
                int randIndex = new Random().nextInt(VideoEditorApplication.getMusicMap().size() - 1) + 1;
                int count = 0;
                for (String key : VideoEditorApplication.getMusicMap().keySet()) {
                    if (count == randIndex) {
                        Map<String, String> map_music = VideoEditorApplication.getMusicMap().get(key);
                        if (map_music != null && map_music.size() > 0) {
                            String path = EditorPathUtil.getMusicPath() + map_music.get("fileName");
                            File file = new File(path);
                            if (file.exists()) {
                                int duration = Integer.valueOf(map_music.get("duration"));
                                mediaDB.addClipAudio(map_music.get("musicName"),
                                        path, 0,
                                        duration, duration, true, 0, totalDuration, false, true);
                                if (mediaFromDraft) {
                                    SoundEntity sd0 = mediaDB.getSoundList().get(0);
                                    sd0.musicset_video = 0;
                                }
                            }
                        }
                        break;
                    }
                    count++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the global FxConfig background and sets the project's background_color to the same
     * theme value. Mode 1 is white, 2 is black, and 3 is black with blur, falling back to plain
     * black mode 2 when blurSupported is false. A null theme gives mode 2; any other theme value
     * becomes the mode as is, black and without blur.
     */
    private void applyBackground(MediaDatabase mediaDB, ThemeEntity themeU3DEntity) {
        FxConfig.backgroundMode = 2;
        FxConfig.backgroundColor = Color.BLACK;
        FxConfig.backgroundBlur = false;
        if (themeU3DEntity == null) {
            mediaDB.background_color = 2;
            FxConfig.backgroundMode = 2;
            FxConfig.backgroundColor = Color.BLACK;
            FxConfig.backgroundBlur = false;
        } else {
            mediaDB.background_color = themeU3DEntity.backgroundColor;
            FxConfig.backgroundMode = themeU3DEntity.backgroundColor;
            FxConfig.backgroundBlur = false;
            if (FxConfig.backgroundMode == 1) {
                FxConfig.backgroundColor = Color.WHITE;
            } else if (FxConfig.backgroundMode == 2) {
                FxConfig.backgroundColor = Color.BLACK;
            } else if (FxConfig.backgroundMode == 3) {
                FxConfig.backgroundColor = Color.BLACK;
                FxConfig.backgroundBlur = true;
                if (!FxConfig.blurSupported) {
                    FxConfig.backgroundMode = 2;
                    FxConfig.backgroundColor = Color.BLACK;
                    FxConfig.backgroundBlur = false;
                }
            }
        }
    }

    /**
     * Shows a dialog, so it is called from the main thread.
     */
    public void showProgress(Activity activity) {
        progressDialog = ProgressWheelDialog.showBlueWheel(activity);
        progressDialog.show();
    }

    /**
     * With a handler, the dismissal is posted to that handler's thread, which lets worker-thread
     * callers reach the main thread when the handler is bound to it. Without one, it runs on the
     * caller's thread. It is skipped when the activity is finishing or the dialog is not showing,
     * and exceptions are only logged.
     */
    public void dismissProgress(final Activity activity, Handler handler) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (activity != null && !activity.isFinishing()
                                && progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            try {
                if (activity != null && !activity.isFinishing()
                        && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns {clipcount, width, height, 1080p flag as 1 or 0}, starting from a square of the
     * screen width. A stored videoMode of -1, or a theme with fxThemeId above 1, picks the mode
     * from clipcount: 0 or 1 give mode 0, 2 gives mode 2, 3 gives mode 1. The picked mode is
     * written back only when no theme is set or fxThemeId is at most 0. Also sets
     * FxConfig.fillClipMode and fixedSizeMode.
     */
    public int[] computeVideoSize(MediaDatabase mediaDB) {
        int videoW = AlbumState.screenWidth;
        // square unless a video mode below picks another height
        int videoH = AlbumState.screenWidth;
        int clipcount = 0;
        if (mediaDB == null) {
            // With no project or no clip list, the result is a screen-width square with clipcount
            // 0.
            return new int[]{clipcount, videoW, videoW, 0};
        }
        ArrayList<MediaClip> clipArray = mediaDB.getClipArray();
        if (clipArray == null) {
            return new int[]{clipcount, videoW, videoW, 0};
        }
        boolean b1080P = false;
        // getClipType returns {Integer, list of MediaClipBean, Boolean}, and the casts rely on
        // that order.
        Object[] result = mediaDB.getClipType();
        clipcount = (Integer) result[0];
        ArrayList<MediaClipBean> types = (ArrayList<MediaClipBean>) result[1];
        b1080P = (Boolean) result[2];
        int record_videoMode = mediaDB.videoMode;
        if (record_videoMode == -1
                || (mediaDB.getFxThemeU3DEntity() != null
                && mediaDB.getFxThemeU3DEntity().fxThemeId > 1)) {
            switch (clipcount) {
                case 0:
                case 1:
                    record_videoMode = 0;
                    break;
                case 2:
                    record_videoMode = 2;
                    break;
                case 3:
                    record_videoMode = 1;
                    break;
            }
        }

        if (mediaDB.getFxThemeU3DEntity() == null || mediaDB.getFxThemeU3DEntity().fxThemeId <= 0) {
            mediaDB.videoMode = record_videoMode;
        }

        AppLog.error("AlbumDbManager", "videoMode:" + mediaDB.videoMode);

        switch (record_videoMode) {
            case 0://全屏
                // Mode 0 with clipcount 2 uses a 16:9 frame across the screen width. Example:
                // width 1080 gives height 607.
                if (clipcount == 2) {
                    videoH = videoW * 9 / 16;
                    break;
                } else {
                    FxConfig.fillClipMode = true;
                    int clipSize = types.size();
                    float proportion_max = 0;
                    int position_max = 0;
                    if (clipSize == 0) {
                        videoH = videoW;
                    } else {
                        // Picks the widest aspect among clips with a known width and
                        // orientationType 0. If none qualifies, position 0 is used.
                        for (int i = 0; i < clipSize; i++) {
                            MediaClipBean mTemp = types.get(i);
                            if (mTemp.width == 0 || mTemp.orientationType != 0) {
                                continue;
                            }
                            float proportion = mTemp.width * 1.0f / mTemp.height;
                            if (proportion > proportion_max) {
                                proportion_max = proportion;
                                position_max = i;
                            }

                        }
                        MediaClipBean mapP = types.get(position_max);
                        if (mapP.width == 0) {
                            videoH = videoW;
                        } else {
                            // The height follows that clip's aspect, then is raised to at least
                            // 9:16 of the width. Example: screen 1080 and a 2400x1080 clip give
                            // 486, a ratio of 0.45, so the height becomes 1080 * 9 / 16 = 607.
                            videoH = mapP.height * videoW / mapP.width;
                        }

                        float target = videoH * 1.0f / videoW;
                        if (target < 0.5625) {
                            videoH = videoW * 9 / 16;
                        }
                    }
                }
                break;
            // Mode 2 keeps the height at screen width and derives the width from the widest clip.
            // Example: screen 1080 and a 1080x1920 clip give 1080 * 1080 / 1920 = 607 wide. A
            // 1920x1080 clip gives 1920, which is later clamped to 1080.
            case 2:
                FxConfig.fillClipMode = true;
                int clipSize = types.size();
                float proportion_max = 0;
                int position_max = 0;
                if (clipSize == 0) {
                    videoH = videoW;
                } else {
                    for (int i = 0; i < clipSize; i++) {
                        MediaClipBean mTemp = types.get(i);
                        if (mTemp.height != 0) {
                            float proportion = mTemp.width * 1.0f / mTemp.height;
                            if (proportion > proportion_max) {
                                proportion_max = proportion;
                                position_max = i;
                            }
                        }
                    }
                    MediaClipBean mapP = types.get(position_max);
                    if (mapP.width == 0) {
                        videoW = videoH;
                    } else {
                        videoW = mapP.width * videoH / mapP.height;
                    }

                }
                break;
            // Mode 1 keeps the square and turns on fixed-size mode. Any other mode leaves the
            // square and both flags untouched.
            case 1:
                FxConfig.fillClipMode = false;
                FxConfig.fixedSizeMode = true;

        }

        // The result is never larger than the screen on either axis.
        if (videoW > AlbumState.screenWidth) {
            videoW = AlbumState.screenWidth;
        }
        if (videoH > AlbumState.screenHeight) {
            videoH = AlbumState.screenHeight;
        }
        // For themes with fxThemeId above 1, the ratio snaps to one of five boxes sized from the
        // screen width. Below 9/14 gives 9:16, below 0.9 gives 3:4, up to 10/9 gives a square, up
        // to 14/9 gives 4:3, and anything wider gives 16:9. Example: 607x1080 has ratio 0.56, so
        // screen 1080 gives a box of 607x1080.
        if (mediaDB.getFxThemeU3DEntity() != null && mediaDB.getFxThemeU3DEntity().fxThemeId > 1) {
            float ratio = (float) videoW / (float) videoH;
            int maxWidth;
            int maxHeight;
            if (ratio < (9.0 / 14.0)) {
                maxWidth = (int) (AlbumState.screenWidth * 9.0 / 16.0);
                maxHeight = AlbumState.screenWidth;
                FxConfig.fixedSizeMode = true;
            } else if (ratio < 0.9) {
                maxWidth = (int) (AlbumState.screenWidth * 3.0 / 4.0);
                maxHeight = AlbumState.screenWidth;
                FxConfig.fixedSizeMode = true;
            } else if (ratio <= 1.1111111111111112) {
                maxWidth = AlbumState.screenWidth;
                maxHeight = AlbumState.screenWidth;
                FxConfig.fixedSizeMode = true;
            } else if (ratio <= 1.5555555555555556) {
                maxWidth = AlbumState.screenWidth;
                maxHeight = (int) (AlbumState.screenWidth * 3.0 / 4.0);
                FxConfig.fixedSizeMode = true;
            } else {
                maxWidth = AlbumState.screenWidth;
                maxHeight = (int) (AlbumState.screenWidth * 9.0 / 16.0);
                FxConfig.fixedSizeMode = true;
            }
            videoW = maxWidth;
            videoH = maxHeight;
        }
        AppLog.error("AlbumDbManager", "after videoMode:" + mediaDB.videoMode);
        return new int[]{clipcount, videoW, videoH, b1080P ? 1 : 0};
    }

    /**
     * On a new thread, builds and saves a draft project for every non-deleted moment with isDraft
     * 0 and at least one non-deleted image. Images are read with descending false, so the oldest
     * addTime comes first, and videos are capped at 4000. A new draft file name comes from the
     * current time and the moment's dbId unless draftPath is already set.
     */
    public void saveMomentDrafts(final Context context) {
        new Thread() {
            @Override
            public void run() {
                List<MomentsInfo> momentsInfos = getMomentsByDraft(0);
                if (momentsInfos == null || momentsInfos.size() == 0) {
                    return;
                }
                DraftBoxHandler fileManager = VideoEditorApplication.getInstance().getDraftBoxHandler();
                // One timestamp is shared by every draft saved in this run.
                long now = System.currentTimeMillis();
                for (MomentsInfo info : momentsInfos) {
                    List<ImageDetailInfo> imageInfos = getImagesByDateOrdered(info.dateStr, false);
                    if (imageInfos == null || imageInfos.size() == 0) {
                        continue;
                    }
                    MediaDatabase mediaDatabase = buildMediaDatabaseForImages(context, imageInfos, true, false, false);
                    if (mediaDatabase != null) {
                        DraftBoxEntity fileBean = new DraftBoxEntity();
                        // When the first clip is flagged isAppendClip, the thumbnail comes from
                        // the second clip instead.
                        if (mediaDatabase.getClipArray().get(0).isAppendClip) {
                            fileBean.showPicPath = mediaDatabase.getClipArray().get(1).path;
                        } else {
                            fileBean.showPicPath = mediaDatabase.getClipArray().get(0).path;
                        }
                        fileBean.editorTime = now;
                        fileBean.showTime = now;
                        if (TextUtils.isEmpty(info.draftPath)) {
                            fileBean.filePath = fileManager.getDraftDir() + fileManager.buildDraftFileName(now, "" + info.dbId);
                        } else {
                            fileBean.filePath = info.draftPath;
                        }
                        fileBean.versionCode = AppUtils.getVersionCode(context);
                        fileBean.previewProjectDatabase = mediaDatabase;
                        fileBean.draftId = info.dbId;
                        boolean result = fileManager.saveDraft(fileBean);
                        AppLog.info("AlbumDbManager", "saveMomentDraftBoxThread(): " + info.dateStr + " | " + result + " | " + fileBean.filePath);
                        // A failed save leaves the moment at isDraft 0, so the next run tries
                        // again.
                        if (result) {
                            info.isDraft = 1;
                            info.draftPath = fileBean.filePath;
                            try {
                                database.saveOrUpdate(info);
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }.start();
    }

    //image
    public void saveImageDrafts(final Context context, final List<ImageInfo> imageInfos) {
        // On a new thread, saves one draft per folder record that has detail images and whose
        // draft file from getImageDraftPath does not exist yet. An existing draft is not rebuilt
        // here. Videos keep their full length, draftId is 0, and the save result is not checked.
        new Thread() {
            @Override
            public void run() {
                if (imageInfos == null || imageInfos.size() == 0) {
                    return;
                }
                DraftBoxHandler fileManager = VideoEditorApplication.getInstance().getDraftBoxHandler();
                long now = System.currentTimeMillis();
                for (ImageInfo info : imageInfos) {
                    if (info.details == null || info.details.size() == 0) {
                        continue;
                    }
                    String tmpPath = fileManager.getImageDraftPath(info.folderPath);
                    if (FileUtil.fileExists(tmpPath)) {
                        continue;
                    }
                    MediaDatabase mediaDatabase = buildMediaDatabaseForImages(context, info.details, false, false, false);
                    if (mediaDatabase != null) {
                        DraftBoxEntity fileBean = new DraftBoxEntity();
                        if (mediaDatabase.getClipArray().get(0).isAppendClip) {
                            fileBean.showPicPath = mediaDatabase.getClipArray().get(1).path;
                        } else {
                            fileBean.showPicPath = mediaDatabase.getClipArray().get(0).path;
                        }
                        fileBean.editorTime = now;
                        fileBean.showTime = now;
                        fileBean.filePath = tmpPath;
                        fileBean.versionCode = AppUtils.getVersionCode(context);
                        fileBean.previewProjectDatabase = mediaDatabase;
                        fileBean.draftId = 0;
                        fileManager.saveDraft(fileBean);
                    }
                }
            }
        }.start();
    }
}
