/*
 * Robolectric tests that drive the album screen through the Gallery helpers and create media files
 * with TestMedia. Each test announces new media by firing a change on the external images URI,
 * then waits with waitFor or idle for the gallery's reaction. The tests then check the new-media
 * header, folder row counts, the overlays attached to the window manager, the intent that opens
 * the detail screen, the moments page and the rows the database stores. The private overlays and
 * count helpers read that state back out of the window manager and the folder list.
 */
package com.obsavel.album.activity;

import static com.obsavel.album.activity.Gallery.idle;
import static com.obsavel.album.activity.Gallery.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.albumpro.videoslide.galleryphoto.R;
import com.obsavel.album.TestMedia;
import com.obsavel.album.db.AlbumDbManager;
import com.obsavel.album.db.Wait;
import com.obsavel.album.folder.FolderFragment;
import com.obsavel.album.folder.FolderListFragment;
import com.obsavel.album.service.FileScanService;
import com.obsavel.album.vo.ImageDetailInfo;
import com.obsavel.album.vo.ImageInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewCaptureTest {

    @Before
    public void setUp() throws Exception {
        // Resets the Gallery helpers before every test, so no test starts from state that an
        // earlier one left behind.
        Gallery.reset();
    }

    @Test
    public void aNewCaptureShowsInTheHeaderAndAsTheOverlayWhoseTapOpensTheDetailScreen() throws Exception {
        AlbumActivity gallery = Gallery.open();
        // The scan service is only built and created. Its window manager is read later to find the
        // overlays, and its watcher runs next to the gallery's own.
        FileScanService service = Robolectric.buildService(FileScanService.class).create().get();
        // a folder opened and left first: the list page comes back from the cache and still hears
        Gallery.row(gallery, "Zoo").performClick();
        waitFor(() -> gallery.currentFragment instanceof FolderFragment);
        gallery.onBackPressed();
        waitFor(() -> gallery.currentFragment instanceof FolderListFragment);

        // the camera app saves a photo and the media scanner announces it
        File shot = TestMedia.jpeg("DCIM/Camera", "new.jpg", Color.WHITE, System.currentTimeMillis());
        // A null observer means every observer registered on the images URI hears the change.
        // idle(100) then lets the posted work run.
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        idle(100);

        View header = gallery.findViewById(R.id.new_media_layout);
        waitFor(() -> header.getVisibility() == View.VISIBLE);
        assertEquals("Camera", ((Button) gallery.findViewById(R.id.btn_from_folder)).getText().toString());
        // the gallery's own watcher and the scan service's both saw it: counted once, one overlay
        waitFor(() -> Gallery.rows(gallery).size() == 3 && !count(gallery, "Camera").equals("3"));
        assertEquals("4", count(gallery, "Camera"));

        WindowManager windows = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        List<View> overlays = overlays(windows);
        // Exactly one overlay shows that the two watchers did not each attach one.
        assertEquals(1, overlays.size());
        overlays.get(0).performClick();

        // Pops the next intent from the application's queue of started activities, which here is
        // the one the overlay tap sent.
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ImageDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getBooleanExtra("isFromCamera", false));
        List<ImageDetailInfo> images = detail.getParcelableArrayListExtra("imageList");
        assertEquals(shot.getPath(), images.get(0).path);

        // the next photo's overlay, left alone, fades and leaves the window
        TestMedia.jpeg("DCIM/Camera", "next.jpg", Color.BLACK, shot.lastModified() + 1000);
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        // The second photo is stamped one second after the first, and the test waits until its
        // overlay is the only one attached.
        waitFor(() -> overlays(windows).size() == 1);
        // The overlay is left untouched for 4.5 s and must be gone from the window manager by
        // then.
        idle(4500);
        assertEquals(0, overlays(windows).size());
    }

    /** The camera overlays attached to the window manager. */
    private static List<View> overlays(WindowManager windows) {
        List<View> overlays = new ArrayList<View>();
        // The shadow lists every view added to the window manager. Only views containing
        // float_layout count as camera overlays, so other windows are skipped.
        for (View view : ((ShadowWindowManagerImpl) shadowOf(windows)).getViews()) {
            if (view.findViewById(R.id.float_layout) != null) {
                overlays.add(view);
            }
        }
        return overlays;
    }

    @Test
    public void aScreenshotTakenWhileTheGalleryIsClosedShowsInTheHeaderWhenItStartsAgain() throws Exception {
        AlbumActivity gallery = Gallery.open();
        // The service is created and kept alive while the activity is torn down, so it alone sees
        // the screenshot.
        Robolectric.buildService(FileScanService.class).create(); // it watches while the gallery is closed
        gallery.onBackPressed();
        // Takes the activity through pause, stop and destroy, so the gallery is fully closed
        // before the screenshot is saved.
        Gallery.shell.pause().stop().destroy();

        // a screenshot: no overlay shows it (the overlay, like the header, marks what it showed)
        TestMedia.jpeg("Pictures/Screenshots", "new.jpg", Color.WHITE, System.currentTimeMillis());
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        idle(100);

        // A fresh gallery is opened, and its header must show the folder of the media that arrived
        // while it was closed.
        AlbumActivity again = Gallery.open();
        View header = again.findViewById(R.id.new_media_layout);
        waitFor(() -> header.getVisibility() == View.VISIBLE);
        assertEquals("Screenshots", ((Button) again.findViewById(R.id.btn_from_folder)).getText().toString());
    }

    @Test
    public void theFifthCameraPhotoOfADayListsTheDayOnTheMomentsPage() throws Exception {
        Date now = new Date();
        // The date pattern matches the date part of the date-time strings passed to Gallery.photo.
        // The same day is given to all five photos.
        String today = new SimpleDateFormat("yyyy:MM:dd").format(now);
        for (int i = 1; i <= 4; i++) {
            // Four photos at 08:01 to 08:04, each with a file time ten minutes (600000 ms) before
            // now.
            Gallery.photo("m" + i, today + " 08:0" + i + ":00", now.getTime() - 10 * 60000);
        }
        AlbumActivity gallery = Gallery.open();

        // no scan service here: the gallery's own watcher hands the photo on
        Gallery.photo("m5", today + " 08:05:00", now.getTime());
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        // Waits until the database has built moments, which happens only after the fifth photo
        // arrives.
        waitFor(() -> AlbumDbManager.getInstance().getMoments() != null);

        gallery.findViewById(R.id.momentsView).performClick();
        // One child in the moments list means one day row for all five photos.
        waitFor(() -> Gallery.list(gallery, R.id.momentsRecycler).getChildCount() == 1);
        View day = Gallery.list(gallery, R.id.momentsRecycler).getChildAt(0);
        assertEquals(new SimpleDateFormat("MMM.dd.yyyy").format(now), ((TextView) day.findViewById(R.id.dateView)).getText().toString());
    }

    @Test
    public void twoScreenshotsIntoAFolderTheListDidNotShowAreBothCountedInItsStoredRow() throws Exception {
        AlbumActivity gallery = Gallery.open();
        Gallery.row(gallery, "Zoo").performClick();
        waitFor(() -> gallery.currentFragment instanceof FolderFragment);

        long now = System.currentTimeMillis();
        for (int i = 1; i <= 2; i++) {
            // Times are now minus 4000 ms for s1 and now minus 2000 ms for s2, so s2 is the newer
            // one. Each photo gets its own change notification.
            TestMedia.jpeg("Pictures/Screenshots", "s" + i + ".jpg", Color.WHITE, now - (3 - i) * 2000);
            RuntimeEnvironment.getApplication().getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
            idle(100);
        }

        Wait stored = new Wait();
        // Reads the folder rows the database stores, not what the list shows. The Screenshots
        // folder was never displayed while the Zoo folder was open.
        AlbumDbManager.getInstance().loadExistingImages(stored);
        List<Integer> screenshots = new ArrayList<Integer>();
        for (ImageInfo folder : stored.<List<ImageInfo>>get()) {
            if (folder.folderPath.endsWith("/Screenshots")) {
                screenshots.add(folder.count);
            }
        }
        // Collecting every row whose path ends in /Screenshots makes a duplicated row show as two
        // entries. "[2]" therefore means one row holding a count of 2.
        assertEquals("[2]", screenshots.toString()); // one row, both counted
    }

    /** The item count a folder's row shows. */
    private static String count(AlbumActivity gallery, String folder) {
        // Reads the count label from the row Gallery.row finds by folder name.
        return ((TextView) Gallery.row(gallery, folder).findViewById(R.id.countView)).getText().toString();
    }
}
