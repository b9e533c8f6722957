/*
 * Keeps one random identifier that is made on first use and then read back from private
 * preferences on every later call.
 */
package com.obsavel.videoeditor.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class DeviceIdUtils {

    /** A random UUID made on the first call and stored. */
    public static String getUuid(Context context) {
        SharedPreferences sp = context.getSharedPreferences("device_id", Context.MODE_PRIVATE);
        String uuid = sp.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // commit() writes synchronously, so the new id is stored before it is returned.
            sp.edit().putString("uuid", uuid).commit();
        }
        return uuid;
    }
}
