// Stand-in for Umeng push's UmengRegistrar (com.umeng.message): the device is never registered
// with the push server, so the registration id is empty.
package com.umeng.message;

import android.content.Context;

public class UmengRegistrar {

    public static String getRegistrationId(Context context) {
        // Umeng's own getRegistrationId returns the device token once push registration has
        // succeeded, while this stub returns an empty string on every call.
        return "";
    }
}
