// Stand-in for Umeng push's PushAgent (com.umeng.message): keeps the settings it is given; it
// registers nowhere, so no push ever arrives.
package com.umeng.message;

import android.content.Context;

public class PushAgent {

    private static PushAgent instance;

    private boolean enabled;

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public void onAppStart() {
    }

    public void enable() {
        enabled = true;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Ignored here; Umeng's agent starts this service for each message received.
     */
    public void setPushIntentServiceClass(Class<?> serviceClass) {
    }

    public void setMessageChannel(String channel) {
    }
}
