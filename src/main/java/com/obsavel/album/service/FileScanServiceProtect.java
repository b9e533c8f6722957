/*
 * Restarts FileScanService when no running service is found in the package's ":service1" process;
 * each start command repeats the check.
 */
package com.obsavel.album.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs in process ":service2" and starts FileScanService again when it is gone.
 */
public class FileScanServiceProtect extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!ServiceUtils.isServiceRunning(this, getPackageName() + ":service1")) {
            startService(new Intent(this, FileScanService.class));
        }
        // START_STICKY asks the system to recreate this service after a kill, which runs the check
        // again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
