package com.obsavel.album;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;

import com.obsavel.album.activity.AlbumActivity;
import com.obsavel.album.activity.AlbumSelectActivity;
import com.obsavel.album.activity.ImageDetailActivity;
import com.obsavel.album.common.AlbumState;
import com.obsavel.album.db.AlbumDbManager;
import com.obsavel.album.db.AlbumImageManager;
import com.obsavel.album.db.ExifHelper;
import com.obsavel.album.folder.FolderListFragment;
import com.obsavel.album.folder.FragmentCache;
import com.obsavel.album.folder.ImageDetailFragment;
import com.obsavel.album.folder.PageCache;
import com.obsavel.album.service.ImageContentObserver;
import com.obsavel.videoeditor.VideoEditorApplication;
import com.obsavel.videoeditor.activity.SplashActivity;
import com.obsavel.videoeditor.event.EventBus;
import com.obsavel.videoeditor.storage.EditorPathUtil;
import com.obsavel.videoeditor.tool.ProgressWheelDialog;
import com.obsavel.videoeditor.tool.ToastHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.xutils.db.DbManagerImpl;
import org.xutils.x;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;

import localserver.LocalHttpServer;

/** Shared test fixtures: sample media in the emulated external storage, the media-provider stand-in, the local server stand-in. */
public final class TestMedia {

    private TestMedia() {
    }

    /** The emulated external storage, with the public folders (DCIM, Pictures) inside it as on a device. */
    public static File root() {
        File root = Environment.getExternalStorageDirectory();
        ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath());
        return root;
    }

    /** A folder under the external storage, e.g. "DCIM/Camera" or "Pictures/Trips"; created. */
    public static File dir(String relPath) {
        File d = new File(root(), relPath);
        d.mkdirs();
        return d;
    }

    /** Writes a real 8x8 JPEG of the given colour at relDir/name with the given last-modified time (ms). */
    public static File jpeg(String relDir, String name, int color, long lastModified) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File f = new File(dir(relDir), name);
        FileOutputStream out = new FileOutputStream(f);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        f.setLastModified(lastModified);
        return f;
    }

    public static File jpeg(String relDir, String name, long lastModified) throws IOException {
        return jpeg(relDir, name, Color.BLUE, lastModified);
    }

    /** Writes a small file taken as a video (by its .mp4 name) with the given last-modified time (ms). */
    public static File video(String relDir, String name, long lastModified) throws IOException {
        File f = new File(dir(relDir), name);
        FileOutputStream out = new FileOutputStream(f);
        try {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        } finally {
            out.close();
        }
        f.setLastModified(lastModified);
        return f;
    }

    /** Registers the media-provider stand-in; it scans the external storage as it stands when queried. */
    public static void registerProvider() {
        root();
        Robolectric.setupContentProvider(com.android.providers.media.MediaProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * The app's static state as a new process has it (Robolectric keeps one class loader for all
     * tests): managers, caches, flags and screens of earlier tests dropped, a long toast's timer stopped,
     * bus listeners gone, xUtils on this test's Application with no database open. Every test class
     * calls it first.
     */
    public static void reset() throws Exception {
        Timer timer = (Timer) field(ToastHelper.class, "timer").get(null);
        if (timer != null) {
            timer.cancel();
        }
        for (Class<?> c : new Class<?>[]{AlbumState.class, AlbumDbManager.class, AlbumImageManager.class,
                FragmentCache.class, PageCache.class, ToastHelper.class, ProgressWheelDialog.class, AlbumActivity.class,
                AlbumSelectActivity.class, ImageDetailFragment.class, ImageContentObserver.class, EditorPathUtil.class, SplashActivity.class, ExifHelper.class}) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) && !Modifier.isFinal(m)) {
                    f.setAccessible(true);
                    f.set(null, f.getType() == boolean.class ? (Object) false : f.getType().isPrimitive() ? (Object) 0 : null);
                }
            }
        }
        FolderListFragment.folderList = null;
        FolderListFragment.folderMap = null;
        ImageDetailActivity.pendingImageList = null;
        ImageDetailActivity.pendingPreviewDrawable = null;
        ImageDetailActivity.isActive = false;
        VideoEditorApplication.setUseExternalStorage(true);
        ((Map<?, ?>) field(EventBus.class, "listeners").get(EventBus.getInstance())).clear();
        field(x.Ext.class, "app").set(null, RuntimeEnvironment.getApplication());
        for (Object db : ((Map<?, ?>) field(DbManagerImpl.class, "DAO_MAP").get(null)).values().toArray()) {
            ((DbManagerImpl) db).close();
        }
        root();
    }

    /** Drops the album managers' singletons: the next getInstance() opens this test's own "album" database. */
    public static void resetManagers() throws Exception {
        field(AlbumDbManager.class, "instance").set(null, null);
        field(AlbumImageManager.class, "instance").set(null, null);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Starts the local server stand-in on the port of server_url in videoeditor.properties, serving root. */
    public static LocalHttpServer startServer(File root) throws IOException {
        LocalHttpServer server = new LocalHttpServer(root, serverPort());
        server.start();
        return server;
    }

    public static int serverPort() throws IOException {
        Properties p = new Properties();
        InputStream in = TestMedia.class.getClassLoader().getResourceAsStream("videoeditor.properties");
        try {
            p.load(in);
        } finally {
            in.close();
        }
        return URI.create(p.getProperty("server_url")).getPort();
    }
}
