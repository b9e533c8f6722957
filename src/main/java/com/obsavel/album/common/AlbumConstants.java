/*
 * Holds one channel constant and a helper that shows a storage tip as a Toast, choosing the long
 * or short duration from a flag.
 */
package com.obsavel.album.common;

import android.content.Context;
import android.widget.Toast;

public class AlbumConstants {

    /** expected UMENG_CHANNEL meta-data value; also the push message channel */
    public static final String CHANNEL_NAME = "GooglePlay";

    /** Shows the "switch storage" tip; startType 1 shows it long, 0 short. */
    public static void showStorageSwitchTip(Context context, int resId, int startType) {
        // Any startType other than 1 gives the short duration.
        Toast.makeText(context, resId, startType == 1 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
