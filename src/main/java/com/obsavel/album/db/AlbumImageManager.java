/*
 * Builds and caches the device's photo and video albums from MediaStore, and keeps that in-memory
 * model in step as files are captured, added, copied, renamed or deleted. scanAllImages is the
 * core: it queries image and video rows, and parseImageInfos groups them into one ImageInfo per
 * folder in folderInfoMap and also collects camera files into cameraDetails. The public loaders
 * either return those cached lists or start a scan. The mutators change the same maps and lists,
 * persist folders through AlbumDbManager and notify the system media scanner. A Handler set by the
 * caller receives message 1 for load progress (its obj is AlbumState.progress) and message 0 after
 * a single item is added, when getCurrentImageInfo and getCurrentDetailInfo describe what changed.
 */
package com.obsavel.album.db;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.obsavel.album.folder.FolderListFragment;
import com.obsavel.album.common.AlbumFileUtil;
import com.obsavel.album.common.AlbumState;
import com.obsavel.album.vo.ImageDetailInfo;
import com.obsavel.album.vo.ImageInfo;
import com.obsavel.videoeditor.AppConfig;
import com.obsavel.videoeditor.media.MediaFileScanner;
import com.obsavel.videoeditor.storage.EditorPathUtil;
import com.obsavel.videoeditor.util.FileUtil;
import com.obsavel.videoeditor.util.PathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 相册图片详情管理类<br>
 */
public class AlbumImageManager {

    /**
     * The one shared instance, created lazily by getInstance; all cached album state below lives
     * on it.
     */
    private static AlbumImageManager instance;
    /**
     * Album list built by the last scanAllImages call or passed to setImageInfos; addImageToList,
     * copyImages and deleteAlbums change it in place, so callers holding this list see those
     * changes.
     */
    private List<ImageInfo> imageInfos;
    /**
     * Media files counted as camera files by isCameraFile, filled during a scan and appended by
     * addImageToList; loadCameraDetails returns this list.
     */
    private List<ImageDetailInfo> cameraDetails;
    /**
     * Folder path (with no trailing slash, e.g. /sdcard/DCIM/Camera) to its album; replaced with a
     * new map on every scan, and used as the lookup for the folder and detail methods below.
     */
    private LinkedHashMap<String, ImageInfo> folderInfoMap;
    /**
     * Read by the handler's receiver through getCurrentImageInfo after message 0 is sent by
     * addCapturedImage or addImageToList.
     */
    private ImageInfo currentImageInfo = null; //保存用于通知更新的相册
    /**
     * Set together with currentImageInfo just before message 0 is sent, so both describe the same
     * added file.
     */
    private ImageDetailInfo currentDetailInfo = null; // 保存用于通知更新的图片

    private AlbumImageManager() {
    }

    /**
     * Sets each album's cover to its first detail and returns the cached list itself, or null if
     * nothing has been loaded; scanAllImages and addImageToList sort details newest first by added
     * time, so the first detail is then the newest.
     */
    public List<ImageInfo> getAlbumsWithCover() {
        if (imageInfos != null) {
            for (ImageInfo info : imageInfos) {
                if (info.details != null && info.details.size() > 0) {
                    info.coverPath = info.details.get(0).path;
                }
            }
        }
        return imageInfos;
    }

    /**
     * Receives message 1 with progress while scanning through the callers that pass it in, and
     * message 0 after addCapturedImage or addImageToList.
     */
    private Handler handler;

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public Handler getHandler() {
        return handler;
    }

    public ImageInfo getCurrentImageInfo() {
        return currentImageInfo;
    }

    public ImageDetailInfo getCurrentDetailInfo() {
        return currentDetailInfo;
    }

    public List<ImageInfo> getImageInfos() {
        return imageInfos;
    }

    /**
     * Replaces the cached album list; later calls to addImageToList, copyImages and deleteAlbums
     * change the list passed here.
     */
    public void setImageInfos(List<ImageInfo> imageInfos) {
        this.imageInfos = imageInfos;
    }


    /**
     * 加载相机文件夹下相册详情
     */
    public List<ImageDetailInfo> loadCameraDetails(Context context, Handler handler) {
        // A non-empty cached list is returned without scanning; the progress is then set to 60
        // only when a handler is given, and a null handler leaves AlbumState.loadProgress as it
        // was.
        if (cameraDetails != null && cameraDetails.size() > 0) {
            if (handler != null) AlbumState.loadProgress = 60;
        } else {
            // The scan below runs on the calling thread and, with type 2, fills cameraDetails as a
            // side effect; the list returned is whatever that scan collected, empty if no camera
            // files matched.
            AlbumState.loadProgress = 0;
            //扫描所有图片，相机文件夹图片会自动封装
            scanAllImages(context, 2, handler);
        }
        return cameraDetails;
    }


    /**
     * 通过文件夹获取相册列表
     */
    public void loadFolderDetails(final String path, final ResultCallback callback) {
        // The lookup runs on a new thread, so the callback is invoked off the calling thread, with
        // the folder's details or with null when no scan has run or the path is not a known
        // folder.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (folderInfoMap != null && folderInfoMap.containsKey(path)) {
                    List<ImageDetailInfo> details = folderInfoMap.get(path).details;
                    callback.onResult(details, null);
                } else {
                    callback.onResult(null, null);
                }
            }
        }).start();
    }


    /**
     * 通过文件夹获取相册列表
     */
    public List<ImageDetailInfo> getFolderDetails(String path) {
        // Same lookup as loadFolderDetails but synchronous; returns null for an unknown path or
        // before any scan.
        List<ImageDetailInfo> details = null;
        if (folderInfoMap != null && folderInfoMap.containsKey(path)) {
            details = folderInfoMap.get(path).details;
        }
        return details;
    }


    /**
     * 获取相册
     */
    public ImageInfo getFolderInfo(String key) {
        ImageInfo info = null;
        if (folderInfoMap != null && folderInfoMap.containsKey(key)) {
            info = folderInfoMap.get(key);
        }
        return info;
    }

    /**
     * Lazily creates the single instance on first call; every later call returns that same object.
     */
    public static AlbumImageManager getInstance() {
        if (instance == null) {
            instance = new AlbumImageManager();
        }

        return instance;
    }

    /**
     * 加载所有相册信息
     */
    public void loadImageInfos(final Context context, boolean refresh, final ResultCallback callback) {
        // A scan happens when a refresh is asked for or nothing is cached yet; otherwise the
        // cached list goes straight to the callback on the calling thread. The scan branch calls
        // back on a worker thread without a progress handler.
        if (refresh || imageInfos == null || imageInfos.size() == 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Type 1 scans every image and video folder, with no folder or date filter.
                    List<ImageInfo> list = scanAllImages(context, 1, null);
                    callback.onResult(list, null);
                }
            }).start();
        } else {
            callback.onResult(imageInfos, null);
        }
    }

    /**
     * 判断是否存在相机文件夹内的图片
     */
    public boolean hasCameraImages(Context context) {
        // DCIM/Camera under the public external directory, with no trailing slash; the LIKE
        // pattern below matches any path starting with it.
        String cameraPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/Camera";
        ContentResolver mContentResolver = context.getContentResolver();
        //只查询相机文件夹下jpg,jpeg,png,bmp,mp4,3gp,m4v类型的数据
        String selection = MediaStore.Files.FileColumns.DATA + " LIKE  '" + cameraPath + "%' and ("
                + MediaStore.Files.FileColumns.DATA + " LIKE  '%.jpg'"
                + " or " + MediaStore.Files.FileColumns.DATA + " LIKE  '%.jpeg'"
                + " or " + MediaStore.Files.FileColumns.DATA + " LIKE  '%.png'"
                + " or " + MediaStore.Files.FileColumns.DATA + " LIKE  '%.bmp'"
                + " or " + MediaStore.Files.FileColumns.DATA + " LIKE  '%.mp4'"
                + " or " + MediaStore.Files.FileColumns.DATA + " LIKE  '%.3gp'"
                + " or " + MediaStore.Files.FileColumns.DATA + " LIKE  '%.m4v')";
        // Queries the Files table, so one query covers both images and videos;
        // queryFirstCameraFile then closes the cursor.
        Cursor cursor = mContentResolver.query(MediaStore.Files.getContentUri("external"),
                null, selection, null, null);
        // Only files placed directly in the Camera folder count, so true means at least one such
        // file exists.
        List<ImageDetailInfo> list = queryFirstCameraFile(cursor, 1);
        if (list.size() > 0) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Returns at most one entry: the first row whose path has no further folder after the Camera
     * folder. The loop breaks on the first match and closes the cursor in every case.
     */
    private List<ImageDetailInfo> queryFirstCameraFile(Cursor cursor, int type) {
        List<ImageDetailInfo> list = new ArrayList<ImageDetailInfo>();
        if (cursor.moveToFirst()) {
            int colData = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);//文件路径
            do {
                String path = cursor.getString(colData);
                // Adding 8 skips the 8 characters of "/Camera/"; for /sdcard/DCIM/Camera/a.jpg the
                // rest is "a.jpg", while /sdcard/DCIM/Camera/sub/b.jpg leaves "sub/b.jpg", which
                // still holds a slash and is skipped.
                String out = path.substring(path.indexOf("/Camera") + 8);
                if (out.indexOf("/") >= 0) {
                    continue;
                }
                ImageDetailInfo info = new ImageDetailInfo();
                info.path = path;
                list.add(info);
                break;
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * 按相册详情扫描所有图片
     */
    private List<ImageInfo> scanAllImages(Context context, int imageType, Handler handler) {
        // Both caches are rebuilt from scratch on each scan; lists obtained earlier from
        // getFolderDetails or loadCameraDetails still point at the old objects.
        folderInfoMap = new LinkedHashMap<String, ImageInfo>();
        cameraDetails = new ArrayList<ImageDetailInfo>();
        ContentResolver mContentResolver = context.getContentResolver();
        List<ImageInfo> allImages = new ArrayList<ImageInfo>();
        // The first progress step adds 3; all steps use message what 1 with the running
        // AlbumState.progress as obj.
        if (handler != null) {
            Message msg = new Message();
            msg.what = 1;
            AlbumState.progress = AlbumState.progress + 3;
            msg.obj = AlbumState.progress;
            handler.sendMessage(msg);
        }
        // Type 1 reads all images and videos without the camera filter; any other type limits both
        // queries to DCIM and the app's Photo folder, only up to the end of today, and drops DCIM
        // names starting with V, 1V or 1F.
        if (imageType == 1) {
            String selectionImage = MediaStore.Files.FileColumns.DATA + " LIKE  '%.jpg'"
                    + " or " + MediaStore.Files.FileColumns.DATA + " LIKE  '%.jpeg'"
                    + " or " + MediaStore.Files.FileColumns.DATA + " LIKE  '%.png'"
                    + " or " + MediaStore.Files.FileColumns.DATA + " LIKE  '%.bmp'";
            Cursor cursorImage = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    null, selectionImage, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
            // Images are parsed first; because folderInfoMap is shared by both parses, a folder
            // already found among images is reused when its videos are parsed, so those videos
            // join the same ImageInfo and its count.
            List<ImageInfo> list1 = parseImageInfos(cursorImage, 1, false, handler);
            String selectionVideo = MediaStore.Files.FileColumns.DATA + " LIKE  '%.mp4'"
                    + " or " + MediaStore.Files.FileColumns.DATA + " LIKE  '%.3gp'"
                    + " or " + MediaStore.Files.FileColumns.DATA + " LIKE  '%.m4v'";
            Cursor cursorVideo = mContentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    null, selectionVideo, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
            List<ImageInfo> list2 = parseImageInfos(cursorVideo, 0, false, handler);
            // Video folders go into the result first; each image folder is then merged into a
            // video folder with the same path, with its details and count added and its type set
            // to 1, or appended on its own.
            allImages.addAll(list2);
            for (ImageInfo list1info : list1) {
                boolean hasAdd = false;
                for (ImageInfo list2info : list2) {
                    if (list2info.folderPath.equals(list1info.folderPath)) {
                        list2info.details.addAll(list1info.details);
                        list2info.type = 1;
                        list2info.count = list2info.count + list1info.count;
                        hasAdd = true;
                        break;
                    }
                }
                if (!hasAdd) allImages.add(list1info);
            }
        } else {
            //只查询DCIM和导出目录下今天结束前修改的文件
            String fileDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator;
            // The app's own Photo folder under its root path, scanned alongside DCIM in the camera
            // query.
            String photoDir = EditorPathUtil.getAppRootPath() + File.separator + "Photo" + File.separator;
            // The cutoff is the last millisecond of today in local time, e.g. at 10:15 it becomes
            // 23:59:59.999 of the same day.
            Calendar endCal = Calendar.getInstance();
            endCal.setTimeInMillis(System.currentTimeMillis());
            endCal.set(Calendar.HOUR_OF_DAY, 23);
            endCal.set(Calendar.MINUTE, 59);
            endCal.set(Calendar.SECOND, 59);
            endCal.set(Calendar.MILLISECOND, 999);
            // Divided by 1000 because DATE_MODIFIED stores seconds, while Calendar gives
            // milliseconds.
            long endDateModifiedTime = endCal.getTimeInMillis() / 1000;
            String selectionImages =
                    "(" + MediaStore.Files.FileColumns.DATA + " LIKE  '" + fileDir + "%'"
                            + " or " + MediaStore.Files.FileColumns.DATA + " LIKE  '" + photoDir + "%'"
                            + ") and " + MediaStore.Images.Media.DATE_MODIFIED + " <= "
                            + endDateModifiedTime + " and ("
                            + MediaStore.Files.FileColumns.DATA + " LIKE  '%.jpg'"
                            + " or " + MediaStore.Files.FileColumns.DATA + " LIKE  '%.jpeg'"
                            + " or " + MediaStore.Files.FileColumns.DATA + " LIKE  '%.png'"
                            + " or " + MediaStore.Files.FileColumns.DATA + " LIKE  '%.bmp')";
            // Rows come newest modified first; the details are sorted again by added time once
            // grouped.
            Cursor cursorImage = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    null, selectionImages, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
            // Each of the two queries adds 6 before its rows are parsed; with each parse adding at
            // most 20, a type-2 scan with a handler raises progress by about 3+6+20+6+20+2+6 = 63.
            if (handler != null) {
                Message msg = new Message();
                msg.what = 1;
                AlbumState.progress = AlbumState.progress + 6;
                msg.obj = AlbumState.progress;
                handler.sendMessage(msg);
            }
            List<ImageInfo> list1 = parseImageInfos(cursorImage, 1, true, handler);
            String selectionVideos =
                    "(" + MediaStore.Files.FileColumns.DATA + " LIKE  '" + fileDir + "%'"
                            + " or " + MediaStore.Files.FileColumns.DATA + " LIKE  '" + photoDir + "%'"
                            + ") and " + MediaStore.Images.Media.DATE_MODIFIED + " <= "
                            + endDateModifiedTime + " ".concat(" and (")
                            + MediaStore.Files.FileColumns.DATA + " LIKE  '%.mp4'"
                            + " or " + MediaStore.Files.FileColumns.DATA + " LIKE  '%.3gp'"
                            + " or " + MediaStore.Files.FileColumns.DATA + " LIKE  '%.m4v')";
            Cursor cursorVideo = mContentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    null, selectionVideos, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
            if (handler != null) {
                Message msg = new Message();
                msg.what = 1;
                AlbumState.progress = AlbumState.progress + 6;
                msg.obj = AlbumState.progress;
                handler.sendMessage(msg);
            }
            // Videos are parsed with forCamera true as well, so the same DCIM name filter applies
            // to them.
            List<ImageInfo> list2 = parseImageInfos(cursorVideo, 0, true, handler);
            allImages.addAll(list2);
            for (ImageInfo list1info : list1) {
                boolean hasAdd = false;
                for (ImageInfo list2info : list2) {
                    if (list2info.folderPath.equals(list1info.folderPath)) {
                        list2info.details.addAll(list1info.details);
                        list2info.type = 1;
                        list2info.count = list2info.count + list1info.count;
                        hasAdd = true;
                        break;
                    }
                }
                if (!hasAdd) allImages.add(list1info);
            }
        }
        // Adds 2 after grouping, before the per-folder sorts.
        if (handler != null) {
            Message msg = new Message();
            msg.what = 1;
            AlbumState.progress = AlbumState.progress + 2;
            msg.obj = AlbumState.progress;
            handler.sendMessage(msg);
        }
        //数据归类之后进行排序并取出封面图片路径
        for (ImageInfo info : allImages) {
            List<ImageDetailInfo> albums = info.details;
            if (albums != null && albums.size() > 0) {
                //按日期排序获取封面图片
                Collections.sort(albums, new Comparator<ImageDetailInfo>() {
                    @Override
                    public int compare(ImageDetailInfo source, ImageDetailInfo target) {
                        int result = 0;
                        if (source != null && target != null) {
                            Date sDate = new Date(source.addedTime);
                            Date tDate = new Date(target.addedTime);
                            result = tDate.compareTo(sDate);
                        }
                        return result;
                    }
                });
                //封面图设置为添加时间最新的图片
                info.coverPath = albums.get(0).path;
            }
        }

        // A final 6 is added once covers are set and before the result is cached.
        if (handler != null) {
            Message msg = new Message();
            msg.what = 1;
            AlbumState.progress = AlbumState.progress + 6;
            msg.obj = AlbumState.progress;
            handler.sendMessage(msg);
        }

        // Cached so getImageInfos, getAlbumsWithCover and the mutators work on this same list.
        imageInfos = allImages;
        return allImages;
    }

    /**
     * 循环取出Cursor查询出的图片
     */
    private List<ImageInfo> parseImageInfos(Cursor cursor, int albumType, boolean forCamera, Handler handler) {
        // Only folders seen for the first time in this call are added to the returned list, while
        // folderInfoMap keeps every folder across calls in the same scan.
        List<ImageInfo> list = new ArrayList<ImageInfo>();
        // An empty cursor skips the loop and yields an empty list; the cursor is closed below
        // either way.
        if (cursor.moveToFirst()) {
            int colId = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
            int colData = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);//文件路径
            // getColumnIndex rather than the throwing variant, so a missing bucket name column is
            // tolerated, and a null name is stored as an empty string.
            int colDisplayName = cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME);//文件夹名称
            int colMtime = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED);
            int colCtime = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED);
            int colSize = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);

            // albumType 1 marks image rows; any other value reads the video duration column.
            boolean isImage = false;
            if (albumType == 1) isImage = true;
            File dcimFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            String cameraDir = dcimFile.getAbsolutePath() + File.separator;
            //每个文件所占的进度区间
            float progressArea = 20.00f / (float) cursor.getCount();
            // summed as a float, so areas under 1 still add up
            float progressSum = AlbumState.progress;
            do {
                String path = cursor.getString(colData);
                // Rows are skipped when the path has no slash, since the folder cut below needs
                // one, or when FileUtil reports a size of 0.
                if (path.indexOf("/") != -1 && FileUtil.getFileSize(path) != 0) {
                    //跳过DCIM下以V、1V、1F开头的文件
                    if (forCamera && (path.startsWith(cameraDir + "V")
                            || path.startsWith(cameraDir + "1V")
                            || path.startsWith(cameraDir + "1F"))) {
                        continue;
                    }
                    int id = cursor.getInt(colId);
                    String displayName = cursor.getString(colDisplayName);//文件夹名称
                    long mtime = cursor.getLong(colMtime);
                    long ctime = cursor.getLong(colCtime);
                    long size = cursor.getLong(colSize);
                    ImageDetailInfo info = new ImageDetailInfo();
                    // The duration column is read only for video rows; images keep 0.
                    long duration = isImage ? 0 : cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                    info.type = albumType;
                    info.mediaId = id;
                    info.path = path;
                    info.md5Path = FileUtil.getFileMd5(path);
                    info.fileName = PathUtils.getFileName(path);
                    info.duration = duration;
                    info.bucketName = displayName == null ? "" : displayName;
                    info.size = size;
                    // MediaStore stores seconds; times are kept in milliseconds, e.g. 1700000000
                    // becomes 1700000000000.
                    info.modifiedTime = mtime * 1000;
                    // When DATE_ADDED is 0 or absent the added time falls back to the modified
                    // time, so sorting and the date text always have a value.
                    if (ctime > 0) {
                        info.addedTime = ctime * 1000;
                    } else {
                        info.addedTime = mtime * 1000;
                    }
                    info.dateText = AlbumFileUtil.formatDate(info.addedTime);

                    // The folder is everything before the last slash, e.g.
                    // /sdcard/DCIM/Camera/a.jpg gives /sdcard/DCIM/Camera, which is the map key.
                    String folder = path.substring(0, path.lastIndexOf("/"));
                    ImageInfo imageInfo;
                    if (folderInfoMap.containsKey(folder)) {
                        imageInfo = folderInfoMap.get(folder);
                    } else {
                        // A new album takes its id, name and first cover from the first file seen
                        // in the folder; scanAllImages later replaces the cover with the newest
                        // file.
                        imageInfo = new ImageInfo();
                        imageInfo.mediaId = id;
                        imageInfo.name = displayName;
                        imageInfo.folderPath = folder;
                        imageInfo.coverPath = path;
                        imageInfo.details = new ArrayList<ImageDetailInfo>();
                        //获取文件夹最后修改时间
                        File file = new File(folder);
                        // lastModified stays at its default when the folder no longer exists on
                        // disk.
                        if (file.exists()) {
                            imageInfo.lastModified = file.lastModified();
                        }
                        folderInfoMap.put(folder, imageInfo);
                        list.add(imageInfo);
                    }
                    // The count rises by one per accepted file, so it equals the number of details
                    // added here.
                    imageInfo.count = imageInfo.count + 1;
                    imageInfo.details.add(info);
                    // The camera test runs for every accepted row, so in a type-1 scan camera
                    // files are still collected into cameraDetails.
                    if (isCameraFile(path)) {
                        cameraDetails.add(info);
                    }

                    if (handler != null) {
                        Message msg = new Message();
                        msg.what = 1;
                        // The float sum is truncated to an int only when published, so fractional
                        // shares are not lost between rows.
                        progressSum += progressArea;
                        AlbumState.progress = (int) progressSum;
                        msg.obj = AlbumState.progress;
                        handler.sendMessage(msg);
                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }


    /**
     * Whether a file counts as a camera file, for the camera list (the scan and a new capture).
     */
    private static boolean isCameraFile(String path) {
        // A path counts when it is under DCIM or a lower-case "dcim" folder beside it and does not
        // start with DCIM/V, DCIM/1V or DCIM/1F, or when it is anywhere under the app's Photo
        // folder. Because && binds tighter than ||, the name exclusion does not apply to Photo
        // paths.
        File dcimFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        String cameraDir = dcimFile.getAbsolutePath() + File.separator;
        String shareDir = EditorPathUtil.getAppRootPath() + File.separator + "Photo" + File.separator;
        String dirFile = dcimFile.getAbsolutePath();
        // The lower-case variant sits next to DCIM, e.g. /storage/emulated/0/DCIM gives
        // /storage/emulated/0/dcim/.
        String dirPath = dirFile.substring(0, dirFile.lastIndexOf("/")) + File.separator + "dcim" + File.separator;
        return (path.startsWith(cameraDir) || path.startsWith(dirPath))
                && (!path.startsWith(cameraDir + "V")
                && !path.startsWith(cameraDir + "1V")
                && !path.startsWith(cameraDir + "1F"))
                || path.startsWith(shareDir);
    }

    /**
     * 获取最新的拍摄完毕两分钟以内的照片、视频<br>
     */
    public void checkLatestCapture(final Context context) {
        // Runs on a new thread and reports nothing back directly; when a recent capture is found,
        // addCapturedImage notifies the handler with message 0.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ImageDetailInfo maxDetail = null;
                long current = System.currentTimeMillis();
                ContentResolver mContentResolver = context.getContentResolver();
                String selectionImage = MediaStore.Files.FileColumns.DATA + " LIKE  '%.jpg'"
                        + " or " + MediaStore.Files.FileColumns.DATA + " LIKE  '%.jpeg'"
                        + " or " + MediaStore.Files.FileColumns.DATA + " LIKE  '%.png'"
                        + " or " + MediaStore.Files.FileColumns.DATA + " LIKE  '%.bmp'";
                Cursor cursorImage = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        null, selectionImage, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
                // Only the newest row of each query is read, so a newest file that fails the path
                // or size check makes that side null rather than falling back to an older row.
                ImageDetailInfo imInfo = readLatestDetail(cursorImage, 1);
                String selectionVideo = MediaStore.Files.FileColumns.DATA + " LIKE  '%.mp4'"
                        + " or " + MediaStore.Files.FileColumns.DATA + " LIKE  '%.3gp'"
                        + " or " + MediaStore.Files.FileColumns.DATA + " LIKE  '%.m4v'";
                Cursor cursorVideo = mContentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        null, selectionVideo, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
                ImageDetailInfo vInfo = readLatestDetail(cursorVideo, 0);
                // The newer of the two by modified time wins; on equal times the video is taken
                // because the test is strict.
                if (imInfo != null && vInfo != null) {
                    maxDetail = imInfo.modifiedTime > vInfo.modifiedTime ? imInfo : vInfo;
                } else if (imInfo == null && vInfo != null) {
                    maxDetail = vInfo;
                } else if (imInfo != null && vInfo == null) {
                    maxDetail = imInfo;
                }
                //只保留最新的拍摄文件，超过2分钟以上不处理
                if (maxDetail != null && current - maxDetail.modifiedTime < 2 * 60 * 1000) {
                    String lastCapturePath = AppConfig.getLastCapturePath(context);
                    // A file matching the stored last capture path is skipped, so the same capture
                    // is not added twice; this relies on getLastCapturePath not returning null.
                    if (!lastCapturePath.equals(maxDetail.path)) {
                        addCapturedImage(maxDetail);
                    }
                }
            }
        }).start();
    }

    /**
     * 获取最新的一条数据
     */
    private ImageDetailInfo readLatestDetail(Cursor cursor, int type) {
        // Reads only the first row; with the descending DATE_MODIFIED order used by the callers
        // this is the most recently modified file, or null for an empty cursor.
        ImageDetailInfo info = null;
        if (cursor.moveToFirst()) {
            int colId = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
            int colData = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);//文件路径
            int colDisplayName = cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME);//文件夹名称
            int colMtime = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED);
            int colCtime = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED);
            int colSize = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);

            boolean isImage = false;
            if (type == 1) isImage = true;
            String path = cursor.getString(colData);
            // The early return closes the cursor itself because it leaves before the close at the
            // end.
            if (path.indexOf("/") == -1 || FileUtil.getFileSize(path) == 0) {
                cursor.close();
                return null;
            }
            int id = cursor.getInt(colId);
            String name = cursor.getString(colDisplayName);//文件夹名称
            long mtime = cursor.getLong(colMtime);
            long ctime = cursor.getLong(colCtime);
            long size = cursor.getLong(colSize);
            info = new ImageDetailInfo();
            long duration = isImage ? 0 : cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
            info.type = type;
            info.mediaId = id;
            info.path = path;
            info.md5Path = FileUtil.getFileMd5(path);
            info.fileName = PathUtils.getFileName(path);
            info.duration = duration;
            info.bucketName = name == null ? "" : name;
            info.size = size;
            // Same seconds-to-milliseconds conversion and added-time fallback as parseImageInfos,
            // so scanned and captured details compare alike.
            info.modifiedTime = mtime * 1000;
            if (ctime > 0) {
                info.addedTime = ctime * 1000;
            } else {
                info.addedTime = mtime * 1000;
            }
            info.dateText = AlbumFileUtil.formatDate(info.addedTime);
        }
        cursor.close();

        return info;
    }

    /**
     * 增加拍摄的照片/视频，如果文件夹已经存在则更新，不存在则添加新文件夹<br>
     */
    public synchronized void addCapturedImage(ImageDetailInfo detail) {
        // Works on FolderListFragment's static folderMap and folderList rather than folderInfoMap;
        // the detail is not appended to the album's details here, only the count, type, cover and
        // ids change.
        ImageInfo imageInfo;
        String filePath = detail.path;
        // The folder is the path before the last slash, which is the key used in folderMap.
        String folder = filePath.substring(0, filePath.lastIndexOf("/"));
        // A known folder gets count plus one and the new file as cover; the database row is
        // updated only if folderList also holds that folder.
        if (FolderListFragment.folderMap.containsKey(folder)) {
            imageInfo = FolderListFragment.folderMap.get(folder);
            imageInfo.count = imageInfo.count + 1;
            imageInfo.type = detail.type;
            imageInfo.coverPath = filePath;
            for (int i = 0; i < FolderListFragment.folderList.size(); i++) {
                ImageInfo aInfo = FolderListFragment.folderList.get(i);
                if (aInfo.folderPath.equals(folder)) {
                    // The database id is kept from the folderMap entry so updateImageInfo changes
                    // the existing row instead of adding one.
                    imageInfo.dbId = FolderListFragment.folderMap.get(folder).dbId;//沿用原文件夹的记录id
                    imageInfo.mediaId = detail.mediaId;
                    FolderListFragment.folderList.set(i, imageInfo);
                    AlbumDbManager.getInstance().updateImageInfo(imageInfo);
                    break;
                }
            }
        } else {
            // A new folder starts with count 1 and an empty details list, goes into both static
            // collections, and is inserted into the database.
            imageInfo = new ImageInfo();
            imageInfo.mediaId = detail.mediaId;
            imageInfo.name = detail.bucketName;
            imageInfo.folderPath = folder;
            imageInfo.coverPath = filePath;
            imageInfo.count = 1;
            imageInfo.type = detail.type;
            List<ImageDetailInfo> list = new ArrayList<ImageDetailInfo>();
            imageInfo.details = list;
            //获取文件夹最后修改时间
            File file = new File(folder);
            if (file.exists()) {
                imageInfo.lastModified = file.lastModified();
            }
            FolderListFragment.folderMap.put(folder, imageInfo);
            FolderListFragment.folderList.add(imageInfo);

            AlbumDbManager.getInstance().saveImageInfo(imageInfo);
        }
        // The shared current pointers are set before the handler message, so the receiver of
        // message 0 reads this folder and file.
        currentImageInfo = imageInfo;
        currentImageInfo.coverPath = filePath;
        currentDetailInfo = detail;

        if (handler != null) {
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * 添加一张图片到相册列表<br>
     */
    public synchronized void addImageToList(ImageDetailInfo detail) {
        // Works on folderInfoMap and imageInfos, so a scan or setImageInfos must have run first;
        // the new-folder branch adds to imageInfos directly.
        ImageInfo imageInfo;
        String filePath = detail.path;
        String folder = filePath.substring(0, filePath.lastIndexOf("/"));
        // For a known folder the detail is added unless a pending skip is set; the album is then
        // resorted and its database row is updated.
        if (folderInfoMap.containsKey(folder)) {
            imageInfo = folderInfoMap.get(folder);
            imageInfo.type = detail.type;
            //是否忽略新增加的数据
            if (!AlbumState.skipAddNext) {
                imageInfo.count = imageInfo.count + 1;
                imageInfo.details.add(detail);
            } else {
                AlbumState.skipAddNext = false;
            }
            List<ImageDetailInfo> list = imageInfo.details;
            //按日期排序获取封面图片
            Collections.sort(list, new Comparator<ImageDetailInfo>() {
                @Override
                public int compare(ImageDetailInfo source, ImageDetailInfo target) {
                    Date sDate = new Date(source.addedTime);
                    Date tDate = new Date(target.addedTime);
                    return tDate.compareTo(sDate);
                }
            });
            imageInfo.coverPath = list.get(0).path;
            if (imageInfos != null) {
                for (int i = 0; i < imageInfos.size(); i++) {
                    ImageInfo aInfo = imageInfos.get(i);
                    if (aInfo.folderPath.equals(folder)) {
                        // The database id is taken from FolderListFragment.folderMap, so the
                        // folder must be in that map as well as in imageInfos for this line to
                        // work.
                        imageInfo.dbId = FolderListFragment.folderMap.get(folder).dbId;//沿用原文件夹的记录id
                        imageInfo.mediaId = detail.mediaId;
                        imageInfos.set(i, imageInfo);
                        AlbumDbManager.getInstance().updateImageInfo(imageInfo);
                        break;
                    }
                }
            }
        } else {
            // A new folder is registered in both folderInfoMap and FolderListFragment.folderMap,
            // appended to imageInfos and inserted into the database with the detail as its only
            // entry.
            imageInfo = new ImageInfo();
            imageInfo.mediaId = detail.mediaId;
            imageInfo.name = detail.bucketName;
            imageInfo.folderPath = folder;
            imageInfo.coverPath = filePath;
            imageInfo.count = 1;
            imageInfo.type = detail.type;
            List<ImageDetailInfo> list = new ArrayList<ImageDetailInfo>();
            imageInfo.details = list;
            //获取文件夹最后修改时间
            File file = new File(folder);
            if (file.exists()) {
                imageInfo.lastModified = file.lastModified();
            }
            folderInfoMap.put(folder, imageInfo);
            FolderListFragment.folderMap.put(folder, imageInfo);
            imageInfos.add(imageInfo);
            list.add(detail);

            AlbumDbManager.getInstance().saveImageInfo(imageInfo);
        }
        // a camera photo counts toward its day's moment: the moment scan reads the camera list
        if (isCameraFile(filePath)) {
            cameraDetails.add(detail);
        }
        // Set before message 0 so the handler's receiver can read the added album and file.
        currentImageInfo = imageInfo;
        currentImageInfo.coverPath = filePath;
        currentDetailInfo = detail;
        if (handler != null) {
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * 删除文件夹，同时删除文件夹下的所有文件
     */
    public void deleteAlbums(Context context, List<ImageInfo> albums, final ResultCallback callback) {
        // The arguments pass through execute; the callback is stored in a field of the task during
        // doInBackground and used in onPostExecute on the main thread. The result is always 1,
        // whatever was deleted.
        new AsyncTask<Object, Void, Integer>() {

            ResultCallback callback;

            @Override
            protected Integer doInBackground(Object... params) {
                Context context = (Context) params[0];
                List<ImageInfo> list = (List<ImageInfo>) params[1];
                callback = (ResultCallback) params[2];
                // Nothing is deleted before a scan has built folderInfoMap; an album whose folder
                // is not in the map is passed over.
                if (list != null && list.size() > 0 && folderInfoMap != null) {
                    for (ImageInfo album : list) {
                        if (folderInfoMap.containsKey(album.folderPath)) {
                            // The album's file list comes from folderInfoMap, not from the album
                            // object passed in, so deletion follows the scanned contents of that
                            // folder.
                            List<ImageDetailInfo> detailList = folderInfoMap.get(album.folderPath).details;
                            // Database records go first, then each file on disk; the paths are
                            // collected so the media scanner can drop the removed files
                            // afterwards.
                            AlbumDbManager.getInstance().deleteImageDetailsByPath(detailList);
                            AlbumDbManager.getInstance().deleteImages(detailList, true, context);
                            int size = detailList.size();
                            String[] paths = new String[detailList.size()];
                            for (int i = 0; i < size; i++) {
                                ImageDetailInfo detail = detailList.get(i);
                                paths[i] = detail.path;
                                File file = new File(detail.path);
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                            // The folder itself is removed last; File.delete on a directory only
                            // succeeds once it is empty, so leftover files keep it in place.
                            File folderFile = new File(album.folderPath);
                            if (folderFile.exists()) {
                                folderFile.delete();
                            }
                            // The album is dropped from every cache and the database before the
                            // scanner runs, so the in-memory model no longer shows it.
                            imageInfos.remove(album);
                            folderInfoMap.remove(album.folderPath);
                            AlbumDbManager.getInstance().deleteImageInfo(album);
                            //更新系统相册
                            MediaScannerConnection.scanFile(context, paths, null, null);
                        }
                    }
                }
                return 1;
            }

            @Override
            protected void onPostExecute(Integer result) {
                onAlbumsDeleted(result);
            }

            protected void onAlbumsDeleted(Integer result) {
                callback.onResult(result, null);
            }
        }.execute(context, albums, callback);
    }


    /**
     * 删除多个文件
     */
    public void deleteImageFiles(Context context, List<ImageDetailInfo> details, final ResultCallback callback) {
        // The callback is stored in a field of the task during doInBackground and called with 1 in
        // onPostExecute on the main thread, whether or not any file was removed.
        new AsyncTask<Object, Void, Integer>() {

            ResultCallback callback;

            @Override
            protected Integer doInBackground(Object... params) {
                Context context = (Context) params[0];
                List<ImageDetailInfo> list = (List<ImageDetailInfo>) params[1];
                callback = (ResultCallback) params[2];
                if (list != null && list.size() > 0 && folderInfoMap != null) {
                    File deletedFile;
                    // All files in the list are expected to share the folder of the first one;
                    // matches are only searched in that album's details.
                    String folder = list.get(0).path.substring(0, list.get(0).path.lastIndexOf("/"));
                    if (!folderInfoMap.containsKey(folder)) {
                        return 1;
                    }
                    ImageInfo imageInfo = folderInfoMap.get(folder);
                    List<ImageDetailInfo> detailList = imageInfo.details;
                    for (ImageDetailInfo detail : list) {
                        for (ImageDetailInfo inDetail : detailList) {
                            // Each requested file is matched by path against the album's details.
                            if (detail.path.equals(inDetail.path)) {
                                deletedFile = new File(inDetail.path);
                                // 直接删除文件而不是把文件移动到回收站
                                if (deletedFile.exists()) {
                                    deletedFile.delete();
                                }
                                new MediaFileScanner(context, deletedFile);
                                // Removing from detailList while iterating it is followed at once
                                // by break, which leaves the inner loop before the iterator is
                                // used again.
                                detailList.remove(inDetail);
                                // The count is reduced but never below 0.
                                if (imageInfo.count > 0) {
                                    imageInfo.count = imageInfo.count - 1;
                                }
                                //更新系统相册
                                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                intent.setData(Uri.fromFile(deletedFile));
                                context.sendBroadcast(intent);
                                break;
                            }
                        }
                    }
                }
                return 1;
            }

            @Override
            protected void onPostExecute(Integer result) {
                onFilesDeleted(result);
            }

            protected void onFilesDeleted(Integer result) {
                callback.onResult(result, null);
            }
        }.execute(context, details, callback);
    }


    /**
     * 复制多个文件到新文件夹
     */
    public void copyImages(Context context, List<ImageDetailInfo> copyDetail, final String folderPath, final ResultCallback callback) {
        new AsyncTask<Object, Void, List<ImageDetailInfo>>() {
            ResultCallback callback;

            @Override
            protected List<ImageDetailInfo> doInBackground(Object... params) {
                // Set before copying so the next addImageToList call for the copied file is
                // skipped, since this task adds the copy to the album itself.
                AlbumState.skipAddNext = true;
                Context context = (Context) params[0];
                List<ImageDetailInfo> copyDetail = (List<ImageDetailInfo>) params[1];
                String folderPath = (String) params[2];
                callback = (ResultCallback) params[3];

                List<ImageDetailInfo> resultDetail = new ArrayList<>();
                if (copyDetail != null && copyDetail.size() > 0) {
                    // mkdir creates only the last folder; the parent must already exist.
                    File folderFile = new File(folderPath);
                    if (!folderFile.exists()) {
                        folderFile.mkdir();
                    }
                    for (ImageDetailInfo detail : copyDetail) {
                        // The base name runs from after the last slash to the last dot, so the
                        // path must contain a dot in the file name.
                        String baseName = detail.path.substring(detail.path.lastIndexOf("/") + 1, detail.path.lastIndexOf("."));
                        String suffix = AlbumFileUtil.getExtension(detail.path);
                        String newName = baseName + "." + suffix;
                        //判断文件夹下是否已经存在该文件名,如果存在则重新命名
                        boolean hasSame = true;
                        int index = 0;
                        // Collisions get a numbered suffix: if a.jpg exists it tries a_0.jpg, then
                        // a_1.jpg, and so on until a free name is found.
                        while (hasSame) {
                            hasSame = new File(folderPath + "/" + newName).exists();
                            if (hasSame) {
                                newName = baseName + "_" + index + "." + suffix;
                                index++;
                            }
                        }
                        newName = folderPath + "/" + newName;
                        boolean success = AlbumFileUtil.copyFile(detail.path, newName);
                        System.out.println("copyAlbumImage:" + success);
                        // Only successful copies go into the result list and the album caches;
                        // failed copies are left out silently.
                        if (success) {
                            ImageDetailInfo resultInfo = new ImageDetailInfo();
                            // The copy keeps the source's id and mediaId. size and fileName are
                            // not carried over.
                            resultInfo.id = detail.id;
                            resultInfo.type = detail.type;
                            resultInfo.mediaId = detail.mediaId;
                            resultInfo.path = newName;
                            resultInfo.modifiedTime = detail.modifiedTime;
                            resultInfo.addedTime = detail.addedTime;
                            resultInfo.duration = detail.duration;
                            resultInfo.bucketName = detail.bucketName;
                            resultInfo.dateText = detail.dateText;
                            resultDetail.add(resultInfo);
                            try {
                                //同时更新内存中的相册数据
                                ImageInfo imInfo = folderInfoMap.get(folderFile.getAbsolutePath());
                                if (imInfo != null) {
                                    //更新数量
                                    imInfo.count = imInfo.count + 1;
                                    imInfo.details.add(resultInfo);
                                } else {
                                    //创建新文件夹
                                    ImageInfo inInfo = new ImageInfo();
                                    inInfo.name = folderFile.getName();
                                    inInfo.folderPath = folderFile.getAbsolutePath();
                                    inInfo.coverPath = newName;
                                    inInfo.count = 1;
                                    inInfo.details = new ArrayList();
                                    inInfo.details.add(resultInfo);

                                    folderInfoMap.put(inInfo.folderPath, inInfo);
                                    imageInfos.add(inInfo);

                                }

                                // The broadcast asks the media scanner to index the new file; the
                                // in-memory model has already been updated above.
                                File copiedFile = new File(newName);
                                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                intent.setData(Uri.fromFile(copiedFile));
                                context.sendBroadcast(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                return resultDetail;
            }

            @Override
            protected void onPostExecute(List<ImageDetailInfo> result) {
                onCopyFinished(result);
            }

            protected void onCopyFinished(List<ImageDetailInfo> result) {
                callback.onResult(result, null);
            }
        }.execute(context, copyDetail, folderPath, callback);
    }


    /**
     * 重命名图片
     */
    public void renameImage(Context context, ImageDetailInfo imageDetail, String newName, final ResultCallback callback) {
        // The result is 1 when the file existed and the rename succeeded and 0 otherwise; the
        // callback gets it on the main thread.
        new AsyncTask<Object, Void, Integer>() {

            ResultCallback callback;

            @Override
            protected Integer doInBackground(Object... params) {
                Context context = (Context) params[0];
                ImageDetailInfo detail = (ImageDetailInfo) params[1];
                String newName = (String) params[2];
                callback = (ResultCallback) params[3];
                File imFile = new File(detail.path);
                boolean success = false;
                if (imFile.exists()) {
                    // newName is a full path, not just a file name, since it is used directly as
                    // the target File and as the stored path.
                    File fn = new File(newName);
                    success = imFile.renameTo(fn);
                    if (success) {
                        // Both the old and the new path are scanned, so the media store drops the
                        // old entry and indexes the new one.
                        String[] paths = new String[2];
                        paths[0] = detail.path;
                        paths[1] = newName;
                        MediaScannerConnection.scanFile(context, paths, null, null);
                        // The database paths are updated before the detail's own path, so both
                        // point at the new path when the callback runs.
                        AlbumDbManager.getInstance().renameImagePaths(detail.path, newName);
                        detail.path = newName;
                    }
                }
                return success ? 1 : 0;
            }

            @Override
            protected void onPostExecute(Integer result) {
                onRenamed(result);
            }

            protected void onRenamed(Integer result) {
                callback.onResult(result, null);
            }
        }.execute(context, imageDetail, newName, callback);
    }


}
