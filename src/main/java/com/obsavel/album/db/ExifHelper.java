/*
 * Reads EXIF rotation, picks a cover image for a day of photos, and makes small thumbnails.
 * loadMomentCover does its file checks on a new thread and returns the result on the main thread
 * through a Handler on the main Looper. loadThumbnail reports rotation through the static
 * rotationDegrees, which the caller must read right after the call, before the next thumbnail is
 * made.
 */
package com.obsavel.album.db;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.obsavel.album.vo.ImageDetailInfo;
import com.obsavel.album.vo.MomentsInfo;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * EXIF orientation, moment covers and small thumbnails.
 */
public class ExifHelper {

    /** rotation of the last thumbnail made by loadThumbnail */
    public static float rotationDegrees;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ExifHelper(Context context) {
        this.context = context;
    }

    /** EXIF orientation of an image in degrees (0 when unknown). */
    public static int getOrientation(String path) {
        try {
            // A file without an orientation tag counts as normal, so it maps to 0.
            int o = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (o) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /** The cover of a day: its largest existing picture; null keeps the present cover. */
    public String selectCover(List<ImageDetailInfo> dayPictures, String dateStr) {
        String cover = null;
        long max = -1;
        if (dayPictures != null) {
            for (ImageDetailInfo info : dayPictures) {
                File f = new File(info.path);
                // A strict greater-than keeps the first of several equally large files; missing
                // files are skipped, so an empty or null list gives null.
                if (f.exists() && f.length() > max) {
                    max = f.length();
                    cover = info.path;
                }
            }
        }
        return cover;
    }

    /** Reports {target, cover path or null, moment} to cb on the main thread. */
    public void loadMomentCover(final List<ImageDetailInfo> dayImages, final MomentsInfo m, final ImageView target, final ResultCallback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String cover = m.coverPath;
                // The stored cover is kept unless it is null or the file has gone; only then is
                // the day scanned again.
                if (cover == null || !new File(cover).exists()) {
                    cover = selectCover(dayImages, m.dateStr);
                }
                // The result array holds the target view, the cover path (which may be null) and
                // the moment, in that order; cb.onResult receives it on the main thread, with a
                // null second argument.
                final Object[] result = new Object[]{target, cover, m};
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onResult(result, null);
                    }
                });
            }
        }).start();
    }

    /** A thumbnail about sizePx wide; sets rotationDegrees from the EXIF orientation. */
    public static Bitmap loadThumbnail(ImageDetailInfo info, int sizePx) {
        rotationDegrees = 0;
        // For a video, the mini frame from MediaStore's thumbnail helper is cropped to a square of
        // sizePx; a failed frame gives null.
        if (info.type == 0) {
            Bitmap frame = ThumbnailUtils.createVideoThumbnail(info.path, MediaStore.Images.Thumbnails.MINI_KIND);
            return frame == null ? null : ThumbnailUtils.extractThumbnail(frame, sizePx, sizePx);
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first decode reads only the width and height, without allocating pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(info.path, opts);
        int sample = 1;
        // Doubles the sample while both halved sides stay at least sizePx: 4000x3000 with sizePx
        // 500 goes 1, 2, 4 and stops at 4, because 3000/8 is 375, so the decode is 1000x750. If
        // the bounds could not be read, the size is -1 and the sample stays 1.
        while (opts.outWidth / (sample * 2) >= sizePx && opts.outHeight / (sample * 2) >= sizePx) {
            sample *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        // The bitmap is not rotated; callers apply rotationDegrees themselves.
        rotationDegrees = getOrientation(info.path);
        return BitmapFactory.decodeFile(info.path, opts);
    }
}
