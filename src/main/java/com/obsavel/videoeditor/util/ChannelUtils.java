package com.obsavel.videoeditor.util;

import android.content.Context;

public class ChannelUtils {

    /** The UMENG_CHANNEL meta-data value of the manifest. */
    public static String getChannel(Context context) {
        return FileUtil.getMetaDataValue(context, "UMENG_CHANNEL", "");
    }
}
