/*
 * Loads a video frame into an ImageView by starting a new thread for each request, which asks
 * ThumbnailUtil for a frame at the chosen width. The bitmap is then handed to the main thread
 * through a Handler, because views may only be changed there.
 */
package com.obsavel.videoeditor.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.obsavel.videoeditor.util.ThumbnailUtil;

/**
 * Loads a frame of a clip into an ImageView off the main thread.
 */
public class ThumbnailLoader {

    private final Handler handler = new Handler(Looper.getMainLooper());

    public ThumbnailLoader(Context context) {
    }

    /** sizeTag "hsview_big" asks for a 240 px wide frame, any other tag for 120 px. */
    public void loadThumbnail(final String path, final ImageView target, String sizeTag) {
        // Only the exact tag "hsview_big" gives 240; null or any other tag gives 120.
        final int width = "hsview_big".equals(sizeTag) ? 240 : 120;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap frame = ThumbnailUtil.getVideoFrame(path, 0, width);
                // When no frame can be made, the view keeps whatever image it already had.
                if (frame != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            target.setImageBitmap(frame);
                        }
                    });
                }
            }
        }).start();
    }
}
