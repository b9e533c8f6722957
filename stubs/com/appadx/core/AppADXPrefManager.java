// Stand-in for the ad SDK's preference manager (com.appadx.core): it hands out the app's own
// SharedPreferences files by name; nothing is fetched from an ad server.
package com.appadx.core;

import android.content.Context;
import android.content.SharedPreferences;

public class AppADXPrefManager {

    private final Context context;

    private AppADXPrefManager(Context context) {
        this.context = context;
    }

    public static AppADXPrefManager with(Context context) {
        return new AppADXPrefManager(context);
    }

    public SharedPreferences getGPref(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
