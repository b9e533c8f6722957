/*
 * Reacts to MediaStore changes by reading the newest row of one table (images here, videos in the
 * subclass) and treating it as a fresh capture. onChange drops the row when it is two minutes old
 * or more, or when its path equals the path last handled in this process or the stored last
 * capture path. Otherwise it records the path, adds the file to the album lists or flags a pending
 * update, shows the capture overlay and asks the moments database whether a new moment resulted.
 * readLatest builds the ImageDetailInfo from the cursor, with times in milliseconds.
 */
package com.obsavel.album.service;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import com.albumpro.videoslide.galleryphoto.R;
import com.obsavel.album.common.AlbumFileUtil;
import com.obsavel.album.common.AlbumState;
import com.obsavel.album.db.AlbumDbManager;
import com.obsavel.album.db.AlbumImageManager;
import com.obsavel.album.db.ResultCallback;
import com.obsavel.album.folder.FolderListFragment;
import com.obsavel.album.vo.ImageDetailInfo;
import com.obsavel.album.widget.CameraFloatView;
import com.obsavel.videoeditor.AppConfig;
import com.obsavel.videoeditor.tool.VideoEditorPrefs;
import com.obsavel.videoeditor.umengpush.MyPushIntentService;
import com.obsavel.videoeditor.util.FileUtil;
import com.obsavel.videoeditor.util.PathUtils;

/**
 * Watches MediaStore images. A file added in the last two minutes that was not announced yet is
 * added to the album lists (the folder list then shows its new-capture header) and, for the
 * camera folders, shown as the floating overlay; a moment it completes is announced.
 */
public class ImageContentObserver extends ContentObserver {
    /** the capture last handled in this process, where the gallery's and the service's observers both see it */
    private static String handledPath;
    protected Context context;
    private Uri uri;
    /**
     * Copied into ImageDetailInfo.type: 1 for the image table, 0 for video; only 0 also reads
     * DURATION.
     */
    private int type;

    public ImageContentObserver(Context context, Handler handler) {
        this(context, handler, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
    }

    /**
     * Lets VideoContentObserver reuse the same handling with another table and type.
     */
    protected ImageContentObserver(Context context, Handler handler, Uri uri, int type) {
        super(handler);
        this.context = context;
        this.uri = uri;
        this.type = type;
    }

    @Override
    public void onChange(boolean selfChange) {
        ImageDetailInfo info = readLatest();
        // The age limit is 120000 ms, compared with modifiedTime already in ms: a row 119 s old
        // passes, one 120 s old is dropped.
        if (info == null || System.currentTimeMillis() - info.modifiedTime >= 2 * 60 * 1000
                || info.path.equals(handledPath) || info.path.equals(AppConfig.getLastCapturePath(context))) {
            return;
        }
        // Recorded before the slower work below, so a second onChange for the same row, from this
        // observer or the other one in the process, returns early.
        handledPath = info.path;
        AlbumImageManager manager = AlbumImageManager.getInstance();
        // The row goes into the in-memory lists only when both the image list and the folder map
        // are loaded; otherwise only the dbUpdatePending flag is set.
        if (manager.getImageInfos() != null && FolderListFragment.folderMap != null) {
            manager.addImageToList(info);
        } else {
            AlbumState.dbUpdatePending = true;
        }
        new CameraFloatView(context).showCaptureFloat(info);
        // a new camera photo may make a new moment (result 1 or 3, with its day): announce it
        AlbumDbManager.getInstance().initMomentsImages(context, true, new ResultCallback() {
            @Override
            public void onResult(Object result, Object dateStr) {
                // The push is sent only when moment pushes are enabled in the preferences; its
                // text is the day string and it carries the moment looked up by that day.
                if (((Integer) result == 1 || (Integer) result == 3) && VideoEditorPrefs.isMomentPushMessage(context)) {
                    context.startService(new Intent(context, MyPushIntentService.class).putExtra("type", "moment")
                            .putExtra("title", context.getString(R.string.drawer_moments)).putExtra("text", (String) dateStr)
                            .putExtra("moment", AlbumDbManager.getInstance().getMomentByDate((String) dateStr)));
                }
            }
        }, null);
    }

    /**
     * The newest file of this observer's MediaStore table, or null.
     */
    private ImageDetailInfo readLatest() {
        // Sorting by DATE_MODIFIED descending puts the newest change first; the null projection
        // requests all columns.
        Cursor cursor = context.getContentResolver().query(uri, null, null, null,
                MediaStore.MediaColumns.DATE_MODIFIED + " desc");
        // A null cursor, or an empty table below, yields null, which onChange treats as nothing to
        // do.
        if (cursor == null) {
            return null;
        }
        ImageDetailInfo info = null;
        if (cursor.moveToFirst()) {
            info = new ImageDetailInfo();
            info.type = type;
            info.mediaId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
            info.path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            info.md5Path = FileUtil.getFileMd5(info.path);
            info.fileName = PathUtils.getFileName(info.path);
            String bucket = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
            // Keeps bucketName non-null when the row has no bucket name.
            info.bucketName = bucket == null ? "" : bucket;
            info.size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE));
            // MediaStore gives these in seconds; times 1000 gives milliseconds, so 1700000000 s
            // becomes 1700000000000 ms.
            info.modifiedTime = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)) * 1000;
            long added = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED)) * 1000;
            // A DATE_ADDED of 0 or less falls back to the modified time, so addedTime and dateText
            // always get a value.
            info.addedTime = added > 0 ? added : info.modifiedTime;
            // Only the video table has DURATION; the image observer passes type 1 and never reads
            // it.
            if (type == 0) {
                info.duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
            }
            info.dateText = AlbumFileUtil.formatDate(info.addedTime);
        }
        // Reached on every path that got a non-null cursor, before the result is returned.
        cursor.close();
        return info;
    }
}
