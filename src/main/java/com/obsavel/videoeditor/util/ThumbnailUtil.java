package com.obsavel.videoeditor.util;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

/**
 * Frames of videos.
 */
public class ThumbnailUtil {

    /** A mini thumbnail of the video (the second argument is not used). */
    public static Bitmap getVideoThumbnail(String path, int unused) {
        return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
    }

    /**
     * The frame at the given second, scaled to the given width; null when the video has none.
     */
    public static Bitmap getVideoFrame(String path, int second, int width) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            Bitmap frame = retriever.getFrameAtTime(second * 1000000L);
            if (frame == null || frame.getWidth() == 0) {
                return frame;
            }
            int height = frame.getHeight() * width / frame.getWidth();
            return Bitmap.createScaledBitmap(frame, width, Math.max(1, height), true);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
