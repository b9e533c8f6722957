/*
 * Static file helpers: resolving a Uri to a path through MediaStore, reading manifest meta-data,
 * sizing, hashing and deleting files and folders. Most methods guard null input or catch failures
 * and answer with a neutral value (null, the default, 0 or "") instead of throwing.
 */
package com.obsavel.videoeditor.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.DecimalFormat;

/**
 * File helpers.
 */
public class FileUtil {

    /** The file path of a file:// or MediaStore content:// Uri, or null. */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                // Asks only for the DATA column, so column 0 is the path; an error from the query
                // is printed and the method falls through to null.
                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // In finally, so the cursor is also closed on the return inside the try.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /** An application meta-data value of the manifest, or def when absent. */
    public static String getMetaDataValue(Context context, String key, String def) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Read with get() and String.valueOf, so a numeric meta-data value such as 123 comes
            // back as "123" instead of failing a string type check.
            if (info.metaData != null && info.metaData.get(key) != null) {
                return String.valueOf(info.metaData.get(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return def;
    }

    /** Length in bytes, 0 when missing. */
    public static long getFileSize(String path) {
        if (path == null) {
            return 0;
        }
        File file = new File(path);
        return file.exists() ? file.length() : 0;
    }

    /** A size as "30MB", or in GB ("1.2GB") from gbUnit bytes on. */
    public static String formatSize(long bytes, long gbUnit) {
        DecimalFormat format = new DecimalFormat("#.#");
        // Example: formatSize(1610612736, 1073741824) gives "1.5GB"; 31457280 bytes, below the
        // threshold, give 31457280 / 1048576 = 30, shown as "30MB" because "#.#" drops a zero
        // decimal.
        if (bytes >= gbUnit) {
            return format.format((double) bytes / gbUnit) + "GB";
        }
        return format.format(bytes / 1048576.0) + "MB";
    }

    /** Hex MD5 of a file, "" when missing. */
    public static String getFileMd5(String path) {
        File file = new File(path);
        // isFile() is false for folders and missing paths, and both give "".
        if (!file.isFile()) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            byte[] buf = new byte[8192];
            int len;
            // read() returns -1 at end of stream, ending the loop; each chunk of up to 8192 bytes
            // goes to the digest as it is read, so a large video is never held in memory whole.
            while ((len = in.read(buf)) > 0) {
                digest.update(buf, 0, len);
            }
            in.close();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // Two lowercase hex digits per byte, so the 16-byte MD5 becomes 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void deleteFile(String path) {
        if (path != null) {
            new File(path).delete();
        }
    }

    /** Deletes a folder with everything in it. */
    public static void deleteDirectory(String path) {
        if (path != null) {
            deleteTree(new File(path));
        }
    }

    /**
     * Depth-first: children are removed before their folder, because File.delete() fails on a
     * folder that still has entries; listFiles() is null for a plain file, which makes it the leaf
     * case.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }
}
