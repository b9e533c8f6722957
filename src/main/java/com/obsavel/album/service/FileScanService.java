/*
 * Background service that watches the MediaStore image and video tables for changes. It registers
 * one observer for each table when created and removes both when destroyed; onStartCommand returns
 * START_STICKY so the system restarts it after killing it. It cannot be bound.
 */
package com.obsavel.album.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;

import com.obsavel.album.common.AlbumState;
import com.obsavel.album.db.AlbumImageManager;

/**
 * Runs in process ":service1" and watches MediaStore for new photos and videos while the app
 * lives (see ImageContentObserver).
 */
public class FileScanService extends Service {
    private ImageContentObserver imageObserver;
    private VideoContentObserver videoObserver;

    @Override
    public void onCreate() {
        super.onCreate();
        // this process has its own state: the moment scan needs to know where the camera saves
        AlbumState.hasCameraImages = AlbumImageManager.getInstance().hasCameraImages(this);
        // The Handler belongs to the main thread of this process, so both observers get their
        // change callbacks there.
        Handler handler = new Handler();
        imageObserver = new ImageContentObserver(this, handler);
        videoObserver = new VideoContentObserver(this, handler);
        // The true flag also delivers changes to URIs below the content root, such as single
        // items.
        getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, imageObserver);
        getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, videoObserver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to re-create the service after its process is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Both observers are unregistered before the service goes away, so the resolver does not
        // keep them after the service is destroyed.
        getContentResolver().unregisterContentObserver(imageObserver);
        getContentResolver().unregisterContentObserver(videoObserver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
