/*
 * A started, unbound service that keeps a count of consecutive days the app was opened, in two
 * preferences: the last date and the day count. Each start compares today with the stored date,
 * updates both values at most once per day, and then stops itself.
 */
package com.obsavel.videoeditor.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.obsavel.videoeditor.tool.VideoEditorPrefs;
import com.obsavel.videoeditor.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Daily-login bookkeeping: counts the days in a row the app was opened, then stops itself.
 */
public class LoginRewardsService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String today = DateUtils.getCurrentDate("yyyy-MM-dd");
        String last = VideoEditorPrefs.getPreference(this, "login_rewards_last_date");
        // A second start on the same day changes nothing, so the count rises at most once per day.
        if (!today.equals(last)) {
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DAY_OF_MONTH, -1);
            int days = 1;
            String count = VideoEditorPrefs.getPreference(this, "login_rewards_days");
            // Continues the streak only if the last date was yesterday and a count is stored. If
            // the last date was yesterday and the count is "3", days becomes 4. A gap of two days,
            // or no count, resets it to 1.
            if (new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(yesterday.getTime()).equals(last) && count.length() > 0) {
                days = Integer.parseInt(count) + 1;
            }
            VideoEditorPrefs.setPreference(this, "login_rewards_days", "" + days);
            VideoEditorPrefs.setPreference(this, "login_rewards_last_date", today);
        }
        // Stopping with startId lets a newer pending start keep the service alive.
        // START_NOT_STICKY keeps it from being restarted after a kill.
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
