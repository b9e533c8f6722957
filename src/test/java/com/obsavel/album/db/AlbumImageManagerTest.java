/*
 * Exercises AlbumImageManager against media written by TestMedia. A full scan groups files into
 * folders newest first, and the folder maps that scan leaves behind are then read by
 * loadFolderDetails, getFolderDetails and getFolderInfo. Around that, the tests cover
 * camera-folder detection, noticing a fresh capture through a Handler message, deleting files and
 * whole albums, copying with unique names, and renaming with the stored rows following along.
 * Every asynchronous answer is taken with a Wait. The static scan and paths helpers are also used
 * by AlbumDbManagerTest.
 */
package com.obsavel.album.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obsavel.album.TestMedia;
import com.obsavel.album.folder.FolderListFragment;
import com.obsavel.album.vo.ImageDetailInfo;
import com.obsavel.album.vo.ImageInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlbumImageManagerTest {

    private static final long T0 = 1714550400000L; // 2024-05-01
    private Application app;
    private AlbumImageManager manager;

    @Before
    public void setUp() throws Exception {
        TestMedia.reset();
        app = RuntimeEnvironment.getApplication();
        manager = AlbumImageManager.getInstance();
        TestMedia.registerProvider();
    }

    private List<ImageInfo> scan() throws InterruptedException {
        return scan(app);
    }

    /**
     * Compares absolute folder paths, so callers pass the parent File. Returns null when the scan
     * produced no such folder, which the album deletion test relies on.
     */
    private static ImageInfo folder(List<ImageInfo> folders, File dir) {
        for (ImageInfo info : folders) {
            if (info.folderPath.equals(dir.getAbsolutePath())) return info;
        }
        return null;
    }

    @Test
    public void scanGroupsMediaIntoFoldersNewestFirst() throws Exception {
        File a = TestMedia.jpeg("DCIM/Camera", "a.jpg", T0);
        File b = TestMedia.jpeg("DCIM/Camera", "b.jpg", T0 + 60000);
        File c = TestMedia.jpeg("Pictures/Trips", "c.jpg", T0);
        File v = TestMedia.video("Pictures/Trips", "v.mp4", T0 + 120000);

        List<ImageInfo> folders = scan();

        ImageInfo camera = folder(folders, a.getParentFile());
        assertEquals("Camera", camera.name);
        assertEquals(2, camera.count);
        // b is 60 s newer than a, so b is both the cover and the first detail.
        assertEquals(b.getPath(), camera.coverPath);
        assertEquals(Arrays.asList(b.getPath(), a.getPath()), paths(camera.details));
        ImageInfo trips = folder(folders, c.getParentFile());
        assertEquals("Trips", trips.name);
        assertEquals(2, trips.count);
        // The video is 120 s newer than c, so it becomes the cover and details.get(0), which
        // reports type 0. The photo after it carries an md5Path.
        assertEquals(v.getPath(), trips.coverPath);
        assertEquals(0, trips.details.get(0).type);
        assertNotNull(trips.details.get(1).md5Path);
    }

    @Test
    public void cameraFolderDetectionCountsOnlyFilesDirectlyInCamera() throws Exception {
        // A photo in a subfolder of DCIM/Camera is not counted.
        TestMedia.jpeg("DCIM/Camera/old", "x.jpg", T0);
        assertFalse(manager.hasCameraImages(app));

        // A video placed directly in DCIM/Camera is counted, so detection is not limited to
        // photos.
        TestMedia.video("DCIM/Camera", "clip.mp4", T0);
        assertTrue(manager.hasCameraImages(app));
    }

    @Test
    public void folderItemsComeFromTheLastScan() throws Exception {
        File a = TestMedia.jpeg("Pictures/Home", "a.jpg", T0);
        File b = TestMedia.jpeg("Pictures/Home", "b.jpg", T0 + 1000);
        scan();

        Wait w = new Wait();
        // Answers from the folder map left by the last scan: b (1 s newer) first, then a.
        manager.loadFolderDetails(a.getParent(), w);
        assertEquals(Arrays.asList(b.getPath(), a.getPath()), paths(w.<List<ImageDetailInfo>>get()));
        Wait none = new Wait();
        manager.loadFolderDetails(a.getParent() + "/nothing", none);
        // A folder with no items yields null, whether the answer comes through onResult with null
        // or through onEmpty.
        assertNull(none.get());
    }

    @Test
    public void newCaptureIsNoticedAndStored() throws Exception {
        // Fresh static folder collections, because checkLatestCapture writes into folderMap, as
        // the cover assertion below shows.
        FolderListFragment.folderMap = new LinkedHashMap<String, ImageInfo>();
        FolderListFragment.folderList = new ArrayList<ImageInfo>();
        final List<Integer> messages = new ArrayList<Integer>();
        // Records only message codes on the main looper; the loop below idles the looper until one
        // arrives.
        manager.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        });
        // Timed at the current moment so this file is the latest capture.
        File shot = TestMedia.jpeg("DCIM/Snap", "now.jpg", System.currentTimeMillis());

        manager.checkLatestCapture(app);
        for (int i = 0; i < 300 && messages.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Exactly one message, with code 0, is sent for the capture.
        assertEquals(Arrays.asList(0), messages);
        assertEquals(shot.getPath(), manager.getCurrentDetailInfo().path);
        assertEquals(shot.getPath(), FolderListFragment.folderMap.get(shot.getParent()).coverPath);
        Wait stored = new Wait();
        AlbumDbManager.getInstance().loadExistingImages(stored);
        assertNotNull(folder(stored.<List<ImageInfo>>get(), shot.getParentFile()));
        // Cleared so later work on the singleton posts nothing to this handler.
        manager.setHandler(null);
    }

    @Test
    public void deletingFilesAndFoldersRemovesFilesRowsAndMediaEntries() throws Exception {
        File x = TestMedia.jpeg("Pictures/Old", "x.jpg", T0);
        File y = TestMedia.jpeg("Pictures/Old", "y.jpg", T0 + 1000);
        File z = TestMedia.jpeg("Pictures/Keep", "z.jpg", T0);
        File z2 = TestMedia.jpeg("Pictures/Keep", "z2.jpg", T0);
        List<ImageInfo> folders = scan();
        AlbumDbManager db = AlbumDbManager.getInstance();
        // details run newest first, so index 1 is x. Marking it a favourite gives the album delete
        // a stored row to remove.
        ImageDetailInfo fav = folder(folders, x.getParentFile()).details.get(1);
        fav.imageType = 2;
        db.saveImageDetail(fav);

        // z and z2 share a time, so either may come first; the survivor check below accepts
        // whichever remains.
        ImageDetailInfo gone = manager.getFolderDetails(z.getParent()).get(0);
        Wait files = new Wait();
        manager.deleteImageFiles(app, Arrays.asList(gone), files);
        // The Wait holds the number of files deleted, and the folder's count drops from 2 to 1.
        assertEquals(1, files.<Integer>get().intValue());
        assertEquals(1, manager.getFolderInfo(z.getParent()).count);
        assertFalse(new File(gone.path).exists());
        assertTrue(z.exists() || z2.exists());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast sent is a media scanner request for the deleted file.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.get(sent.size() - 1).getAction());

        Wait albums = new Wait();
        // Deleting the album removes both files, the folder itself, the favourite row and the
        // in-memory folder. It also hands the paths to the media scanner, and a fresh scan no
        // longer lists the folder.
        manager.deleteAlbums(app, Arrays.asList(folder(folders, x.getParentFile())), albums);
        assertEquals(1, albums.<Integer>get().intValue());
        assertFalse(x.exists() || y.exists() || x.getParentFile().exists());
        assertNull(db.findImageDetailByPath(x.getPath()));
        assertNull(manager.getFolderInfo(x.getParent()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(x.getPath()));
        assertNull(folder(scan(), x.getParentFile()));
    }

    @Test
    public void copiesGetUniqueNamesAndNewFoldersAreCounted() throws Exception {
        File src = TestMedia.jpeg("Pictures/Src", "a.jpg", T0);
        // A file with the same name already in the target makes the copy get the suffix _0 before
        // its extension.
        File same = TestMedia.jpeg("Pictures/Trips", "a.jpg", T0);
        List<ImageInfo> folders = scan();
        List<ImageDetailInfo> pick = folder(folders, src.getParentFile()).details;

        Wait w = new Wait();
        manager.copyImages(app, pick, same.getParent(), w);
        List<ImageDetailInfo> copies = w.get();
        assertEquals(new File(same.getParent(), "a_0.jpg").getPath(), copies.get(0).path);
        assertTrue(new File(copies.get(0).path).exists());
        // The target folder's count goes from 1 to 2.
        assertEquals(2, manager.getFolderInfo(same.getParent()).count);

        // A sibling folder that does not exist yet. Copying into it creates it, keeps the original
        // name and registers a folder with count 1.
        File fresh = new File(src.getParentFile().getParentFile(), "Fresh");
        Wait w2 = new Wait();
        manager.copyImages(app, pick, fresh.getPath(), w2);
        assertEquals(1, w2.<List<ImageDetailInfo>>get().size());
        assertTrue(new File(fresh, "a.jpg").exists());
        assertEquals(1, manager.getFolderInfo(fresh.getPath()).count);
    }

    @Test
    public void renamingAFileMovesItsStoredRows() throws Exception {
        File a = TestMedia.jpeg("Pictures/Ren", "a.jpg", T0);
        // detail comes from the scan, while fav is a separate object with the same path that is
        // stored as a favourite row.
        ImageDetailInfo detail = folder(scan(), a.getParentFile()).details.get(0);
        ImageDetailInfo fav = new ImageDetailInfo();
        fav.path = a.getPath();
        fav.imageType = 2;
        AlbumDbManager.getInstance().saveImageDetail(fav);
        String newPath = a.getParent() + "/b.jpg";

        Wait w = new Wait();
        manager.renameImage(app, detail, newPath, w);

        assertEquals(1, w.<Integer>get().intValue());
        // The rename updates the passed detail in place and moves the stored row to the new path.
        assertEquals(newPath, detail.path);
        assertTrue(new File(newPath).exists());
        assertFalse(a.exists());
        assertNotNull(AlbumDbManager.getInstance().findImageDetailByPath(newPath));
        assertNull(AlbumDbManager.getInstance().findImageDetailByPath(a.getPath()));
        Wait missing = new Wait();
        // fav still holds the old path, whose file is gone, so the rename reports 0.
        manager.renameImage(app, fav, a.getParent() + "/c.jpg", missing);
        assertEquals(0, missing.<Integer>get().intValue());
    }

    /** A full media scan, as the folder list runs it at start. */
    static List<ImageInfo> scan(Application app) throws InterruptedException {
        Wait w = new Wait();
        AlbumImageManager.getInstance().loadImageInfos(app, true, w);
        return w.get();
    }

    /**
     * Keeps the input order, so tests can compare the sort order as a plain list.
     */
    static List<String> paths(List<ImageDetailInfo> details) {
        List<String> out = new ArrayList<String>();
        for (ImageDetailInfo d : details) out.add(d.path);
        return out;
    }
}
