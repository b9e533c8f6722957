/*
 * Creating an instance asks the media scanner, without a mime type or callback, to scan one file.
 * This updates MediaStore for that path.
 */
package com.obsavel.videoeditor.media;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Constructing it asks the media scanner to scan the file, so MediaStore adds or drops it.
 */
public class MediaFileScanner {

    public MediaFileScanner(Context context, File file) {
        // The scan runs asynchronously, so the constructor returns before MediaStore changes.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }
}
