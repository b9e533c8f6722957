package com.obsavel.videoeditor.util;

import com.obsavel.videoeditor.storage.EditorPathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class StorageUtils {

    /**
     * Tries to write a test file in the app's root folder on the chosen storage. On failure the
     * error text (e.g. containing "EACCES") is added to errLog.
     */
    public static boolean isStorageWritable(ArrayList<String> errLog) {
        File dir = new File(EditorPathUtil.getAppRootPath());
        File test = new File(dir, ".write_test");
        try {
            dir.mkdirs();
            FileOutputStream out = new FileOutputStream(test);
            out.write(1);
            out.close();
            return test.delete();
        } catch (Exception e) {
            errLog.add(String.valueOf(e.getMessage()));
            return false;
        }
    }
}
