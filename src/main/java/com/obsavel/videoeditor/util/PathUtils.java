package com.obsavel.videoeditor.util;

public class PathUtils {

    /** The name after the last '/'. */
    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
