/*
 * Exercises AlbumDbManager on media files written by TestMedia and indexed by the scan shared with
 * AlbumImageManagerTest. It covers stored favourites with their rename and removal, moments
 * grouped by day from camera photos, moment drafts, and the slideshow launch that hands chosen
 * images to the editor. Asynchronous calls answer through a Wait, whose get runs the main looper
 * until onResult or onEmpty arrives. setUp resets the media, takes the singleton and registers the
 * provider, in that order, before every test.
 */
package com.obsavel.album.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;

import com.obsavel.album.TestMedia;
import com.obsavel.album.common.AlbumState;
import com.obsavel.album.vo.ImageDetailInfo;
import com.obsavel.album.vo.MomentsInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xvideo.videoeditor.database.MediaDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlbumDbManagerTest {

    /**
     * Modification time given to every test file unless a test adds an offset.
     */
    private static final long T0 = 1714550400000L; // 2024-05-01
    /**
     * Day key that moments built in buildMoments carry; it must match the EXIF dates written
     * there.
     */
    private static final String DAY = "2024-05-01";
    private Application app;
    private AlbumDbManager db;

    @Before
    public void setUp() throws Exception {
        TestMedia.reset();
        app = RuntimeEnvironment.getApplication();
        db = AlbumDbManager.getInstance();
        TestMedia.registerProvider();
    }

    /**
     * Stores a detail row with imageType 2, the value these tests give favourites, using
     * favouriteTime as the sort key. Returns the detail.
     */
    private ImageDetailInfo favourite(File file, long when) {
        ImageDetailInfo info = new ImageDetailInfo();
        info.path = file.getPath();
        info.imageType = 2;
        info.favouriteTime = when;
        db.saveImageDetail(info);
        return info;
    }

    @Test
    public void favouritesAreListedNewestFirstRenamedAndRemoved() throws Exception {
        File a = TestMedia.jpeg("Pictures/Fav", "a.jpg", T0);
        File b = TestMedia.jpeg("Pictures/Fav", "b.jpg", T0);
        File gone = TestMedia.jpeg("Pictures/Fav", "gone.jpg", T0);
        favourite(a, 1000);
        favourite(b, 2000);
        favourite(gone, 3000);
        // Deleting the file after its row was saved checks that loading drops entries whose file
        // no longer exists.
        gone.delete();

        Wait w = new Wait();
        db.loadFavouriteImages(w);
        List<ImageDetailInfo> favs = w.get();
        // Order is favouriteTime descending: b (2000) comes before a (1000), and gone (3000) is
        // left out because its file was deleted.
        assertEquals(Arrays.asList(b.getPath(), a.getPath()), AlbumImageManagerTest.paths(favs));
        assertNotNull(db.findImageDetailByPath(a.getPath()));
        // After the load the missing file's row is gone from storage, not merely hidden from the
        // list.
        assertNull(db.findImageDetailByPath(gone.getPath()));

        File renamed = new File(b.getParent(), "b2.jpg");
        b.renameTo(renamed);
        // The path is changed on the in-memory detail by hand; updateImagePaths then writes it to
        // the stored row.
        favs.get(0).path = renamed.getPath();
        db.updateImagePaths(favs.subList(0, 1));
        assertNotNull(db.findImageDetailByPath(renamed.getPath()));

        // favs index 1 is a, so after this delete only the renamed file is listed.
        db.deleteImageDetailsByPath(favs.subList(1, 2));
        Wait after = new Wait();
        db.loadFavouriteImages(after);
        assertEquals(Arrays.asList(renamed.getPath()), AlbumImageManagerTest.paths(after.<List<ImageDetailInfo>>get()));
    }

    /** Five camera photos taken 20 s apart on DAY and one undated photo; returns the scan's answer. */
    private Wait buildMoments() throws Exception {
        // Set directly instead of being detected by hasCameraImages.
        AlbumState.hasCameraImages = true;
        for (int i = 0; i < 5; i++) {
            File f = TestMedia.jpeg("DCIM/Camera", "m" + i + ".jpg", Color.rgb(40 * i, 0, 0), T0);
            ExifInterface exif = new ExifInterface(f.getPath());
            // Photo i gets minute i with 20 seconds, all on DAY, so all five fall into a single
            // day group.
            exif.setAttribute(ExifInterface.TAG_DATETIME, "2024:05:01 10:0" + i + ":20");
            exif.saveAttributes();
            // Modification times 1 s apart give the five photos a fixed order.
            f.setLastModified(T0 + i * 1000);
        }
        // This photo has no EXIF date; the results below still show one moment of five pictures,
        // so it is not counted in DAY.
        TestMedia.jpeg("DCIM/Camera", "undated.jpg", T0);
        AlbumImageManagerTest.scan(app);
        Wait w = new Wait();
        // The Wait receives the number of days in data (1) and the day found in extra (DAY).
        db.initMomentsImages(app, false, w, null);
        w.get();
        return w;
    }

    private MomentsInfo moment(String day) {
        for (MomentsInfo m : db.getMoments()) {
            if (m.dateStr.equals(day)) return m;
        }
        return null;
    }

    @Test
    public void momentsAreBuiltByDayQueriedAndSoftDeleted() throws Exception {
        Wait scan = buildMoments();
        assertEquals(1, scan.data);
        assertEquals(DAY, scan.extra);
        MomentsInfo m = moment(DAY);
        assertEquals(5, m.pictureCount);
        assertTrue(m.coverPath.endsWith(".jpg"));
        assertEquals(1, db.getMoments().size());

        Wait pics = new Wait();
        db.refreshMomentImages(DAY, pics);
        List<ImageDetailInfo> list = pics.get();
        assertEquals(5, list.size());

        // A soft delete with false: both the day's image list and the moment's count drop from 5
        // to 4.
        db.deleteImages(list.subList(0, 1), false, app);
        assertEquals(4, db.getImagesByDate(DAY).size());
        assertEquals(4, db.getMomentByDate(DAY).pictureCount);
        // deleted from the camera folder's grid after a rescan: a detail that knows no day
        File second = new File(list.get(1).path);
        AlbumImageManagerTest.scan(app);
        List<ImageDetailInfo> scanned = AlbumImageManager.getInstance().getFolderDetails(second.getParent());
        // indexOf relies on ImageDetailInfo equality to find the folder grid's copy of
        // list.get(1). That copy carries no day, yet deleting it with true still lowers the moment
        // count to 3.
        db.deleteImages(scanned.subList(scanned.indexOf(list.get(1)), scanned.indexOf(list.get(1)) + 1), true, app);
        assertEquals(3, db.getMomentByDate(DAY).pictureCount);

        Wait none = new Wait();
        db.refreshMomentImages("2024-01-01", none);
        none.get();
        // A day with no moment answers through onEmpty, so data stays null and the empty flag is
        // set.
        assertTrue(none.empty);
    }

    @Test
    public void momentDraftsAreSaved() throws Exception {
        buildMoments();

        // Saving runs in the background with no callback, so the loop polls for draft rows up to
        // 500 times, sleeping 10 ms each time.
        db.saveMomentDrafts(app);
        List<MomentsInfo> drafted = null;
        for (int i = 0; i < 500 && (drafted == null || drafted.isEmpty()); i++) {
            Thread.sleep(10);
            drafted = db.getMomentsByDraft(1);
        }

        assertEquals(DAY, drafted.get(0).dateStr);
        assertTrue(new File(drafted.get(0).draftPath).exists());
    }

    @Test
    public void slideshowOfChosenImagesOpensTheEditor() throws Exception {
        // Screen size is fixed by hand for the editor launch, whose width extra is checked below.
        AlbumState.screenWidth = 720;
        AlbumState.screenHeight = 1280;
        List<ImageDetailInfo> chosen = new ArrayList<ImageDetailInfo>();
        for (String name : new String[]{"s1.jpg", "s2.jpg"}) {
            ImageDetailInfo info = new ImageDetailInfo();
            info.path = TestMedia.jpeg("Pictures/Show", name, T0).getPath();
            chosen.add(info);
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The intent is recorded only after work posted to the main looper runs, so the loop idles
        // the looper between polls until a start appears.
        db.openHighlightFromImages(activity, new Handler(Looper.getMainLooper()), chosen, false, false);
        Intent started = null;
        for (int i = 0; i < 500 && started == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(activity).getNextStartedActivity();
        }

        assertEquals("com.obsavel.album.activity.MomentHighlightActivity", started.getComponent().getClassName());
        assertEquals("image/video", started.getStringExtra("load_type"));
        assertEquals("editor_video", started.getStringExtra("editor_type"));
        assertEquals(AlbumState.source, started.getIntExtra("source", -1));
        assertTrue(started.getBooleanExtra("isPlaying", false));
        // The first clip path matches the first chosen image, so the clips keep the order they
        // were chosen in.
        MediaDatabase media = (MediaDatabase) started.getSerializableExtra("serializableImgData");
        assertEquals(chosen.get(0).path, media.getClipArray().get(0).path);
        assertEquals(2, media.getClipArray().size());
        assertTrue(started.getIntExtra("glWidthEditor", 0) > 0);
    }
}
