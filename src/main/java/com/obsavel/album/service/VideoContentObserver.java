/*
 * Runs the image observer's handling against the external video table with type 0, which also
 * makes readLatest read each video's duration.
 */
package com.obsavel.album.service;

import android.content.Context;
import android.os.Handler;
import android.provider.MediaStore;

/**
 * Watches MediaStore videos; same handling as ImageContentObserver.
 */
public class VideoContentObserver extends ImageContentObserver {

    public VideoContentObserver(Context context, Handler handler) {
        super(context, handler, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 0);
    }
}
