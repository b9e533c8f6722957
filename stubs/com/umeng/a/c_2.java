// Stand-in for Umeng analytics' MobclickAgent (obfuscated com.umeng.a.c_2): page sessions and
// events are written to the log only; nothing is sent.
package com.umeng.a;

import android.content.Context;
import android.util.Log;

public class c_2 {

    private static final String TAG = "UmengAnalytics";

    // onPause
    public static void a(Context context) {
        Log.d(TAG, "onPause " + context.getClass().getSimpleName());
    }

    // onResume
    public static void b(Context context) {
        Log.d(TAG, "onResume " + context.getClass().getSimpleName());
    }

    // onEvent
    public static void a(Context context, String eventId) {
        Log.d(TAG, "event " + eventId);
    }

    // onEvent with a label
    public static void a(Context context, String eventId, String label) {
        Log.d(TAG, "event " + eventId + " " + label);
    }
}
