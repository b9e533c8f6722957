/*
 * Checks for a running service by asking ActivityManager for every service it reports and matching
 * one name against each entry's class name or process name.
 */
package com.obsavel.album.service;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ServiceUtils {

    /**
     * True when a running service has the given class name or runs in the given process
     * (e.g. "<package>:service1").
     */
    public static boolean isServiceRunning(Context context, String name) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo info : services) {
            // The first match on either field ends the search, so both a class name and a process
            // name such as the ":service1" one work.
            if (name.equals(info.service.getClassName()) || name.equals(info.process)) {
                return true;
            }
        }
        return false;
    }
}
