/*
 * Tests AlbumSelectActivity as the target of another app's ACTION_PICK. openTrips resolves the
 * pick to the splash, follows the forwarded start into the picker, waits for the folder grid and
 * opens "Trips". Each test then taps Trips' two photos or works the options menu. Every test calls
 * openTrips first: it sets picker and controller, which the helpers and tearDown rely on.
 * waitUntil, child, fileAt and tap wrap polling and clicks, because the picker fills its grids
 * from background work.
 */
package com.obsavel.album.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.albumpro.videoslide.galleryphoto.R;
import com.obsavel.album.TestMedia;
import com.obsavel.album.vo.ImageDetailInfo;
import com.obsavel.album.vo.ImageInfo;
import com.obsavel.videoeditor.activity.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.xvideo.videoeditor.database.MediaDatabase;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** Another app picks a photo through the editor splash and the picker, and uses its grid's menus. */
@RunWith(RobolectricTestRunner.class)
public class AlbumSelectActivityTest {
    private static final long T0 = 1714550400000L; // 2024-05-01
    /**
     * The two Trips photos; the sort test compares grid order with them.
     */
    private File older, newer;
    /**
     * Set by openTrips and closed in tearDown, so each picker and its background work end with its
     * test.
     */
    private ActivityController<AlbumSelectActivity> controller;
    private AlbumSelectActivity picker;

    @Before
    public void setUp() throws Exception {
        // TestMedia.reset comes first so each test sees only the files written below.
        TestMedia.reset();
        // a.jpg is stamped T0 plus 40 times Gallery.DAY and b.jpg T0, so a.jpg is the newer one;
        // the two also differ in colour.
        newer = TestMedia.jpeg("Pictures/Trips", "a.jpg", Color.RED, T0 + 40 * Gallery.DAY);
        older = TestMedia.jpeg("Pictures/Trips", "b.jpg", Color.GREEN, T0);
        TestMedia.dir("dcim/Camera"); // the camera watchers need their folders under Robolectric
        // The provider is registered only once the files exist.
        TestMedia.registerProvider();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Polls up to 500 times; each pass runs main-looper tasks due within 10 ms and sleeps 10 ms of
     * real time for worker threads, so it gives up after about 5 s and fails with "timed out".
     */
    private static void waitUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue("timed out", done.call());
    }

    /**
     * Waits until the grid has laid out children, then turns an adapter position into a child
     * index by subtracting the first visible position: with first position 0, position 1 is child
     * 1.
     */
    private static View child(final GridView grid, int position) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getChildCount() > 0;
            }
        });
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    /** The pick request goes through the splash to the picker; the folder list shows and "Trips" opens. */
    private GridView openTrips() throws Exception {
        // The pick must resolve to SplashActivity; the splash must finish and start the picker
        // with FLAG_ACTIVITY_FORWARD_RESULT, so the picker's result goes back to the app that
        // asked.
        Intent pick = new Intent(Intent.ACTION_PICK).setType("image/*");
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(pick, 0);
        assertEquals(SplashActivity.class.getName(), target.activityInfo.name);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, pick).setup().get();
        // The splash starts the picker asynchronously, so the application's started-activity queue
        // is polled before the intent is taken.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        });
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AlbumSelectActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(splash.isFinishing());

        controller = Robolectric.buildActivity(AlbumSelectActivity.class, next).setup();
        picker = controller.get();
        // The folder grid is the first child of contentView, and its adapter fills in the
        // background.
        final GridView folders = (GridView) ((ViewGroup) picker.findViewById(R.id.contentView)).getChildAt(0);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return folders.getAdapter().getCount() > 0;
            }
        });
        // Trips is found by name rather than assumed at a position, since folder order depends on
        // the picker.
        int trips = -1;
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            if ("Trips".equals(((ImageInfo) folders.getAdapter().getItem(i)).name)) trips = i;
        }
        // performItemClick needs the item's view from the laid-out grid; draining the looper lets
        // the photo grid replace the folder grid.
        folders.performItemClick(child(folders, trips), trips, trips);
        shadowOf(Looper.getMainLooper()).idle();
        final GridView photos = (GridView) picker.findViewById(R.id.mGridView);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return photos.getAdapter().getCount() == 2;
            }
        });
        return photos;
    }

    private static File fileAt(GridView photos, int position) throws Exception {
        // Each grid item keeps its ImageDetailInfo as the tag of its timeView; that path tells
        // which file sits at a position.
        return new File(((ImageDetailInfo) child(photos, position).findViewById(R.id.timeView).getTag()).path);
    }

    private static void tap(GridView photos, int position) throws Exception {
        // Draining the main looper after each tap makes the picker's reaction, finishing or
        // marking a selection, visible at once.
        photos.performItemClick(child(photos, position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tappingAPhotoReturnsItsFileToTheAskingApp() throws Exception {
        GridView photos = openTrips();
        // In the default mode a tap ends the pick: RESULT_OK with a file URI of that photo, and
        // the picker finishes.
        File file = fileAt(photos, 0);
        tap(photos, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(Uri.parse("file://" + file.getAbsolutePath()), shadowOf(picker).getResultIntent().getData());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void shareSendsTheSelectedPhotos() throws Exception {
        GridView photos = openTrips();
        // action_share turns taps into selection; the share item then sends only the selected
        // photo as ACTION_SEND_MULTIPLE inside a chooser.
        shadowOf(picker).clickMenuItem(R.id.action_share);
        File file = fileAt(photos, 1);
        tap(photos, 1);
        assertFalse("a tap in the share mode selects", picker.isFinishing());
        shadowOf(picker).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(picker).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, uris.size());
        assertEquals(Uri.fromFile(file), uris.get(0));
    }

    @Test
    public void deleteRemovesTheSelectedPhotoAfterTheConfirmDialog() throws Exception {
        final GridView photos = openTrips();
        // action_edit enters edit mode, where a tap selects; delete asks for confirmation before
        // anything is removed.
        shadowOf(picker).clickMenuItem(R.id.action_edit);
        File file = fileAt(photos, 0);
        tap(photos, 0);
        shadowOf(picker).clickMenuItem(R.id.delete);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.bt_dialog_ok).performClick();
        // while the worker walks the selection, a dialog takes the taps that would change it
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Done only when the progress dialog has closed and the grid is down to one child.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !progress.isShowing() && photos.getChildCount() == 1;
            }
        });
        assertFalse(file.exists());
        // After the delete the picker is back in pick mode, so tapping the remaining photo returns
        // it as the result.
        File left = fileAt(photos, 0);
        tap(photos, 0);
        assertTrue("selection mode is over: the tap picks", picker.isFinishing());
        assertEquals(Uri.parse("file://" + left.getAbsolutePath()), shadowOf(picker).getResultIntent().getData());
    }

    @Test
    public void playHandsTheChosenPhotosToTheSlideshowEditor() throws Exception {
        GridView photos = openTrips();
        // play mode waits for the folder's clip database
        waitUntil(new Callable<Boolean>() {
            // clickMenuItem returns false while the picker does not handle play, so it is retried
            // until it takes effect.
            public Boolean call() {
                return shadowOf(picker).clickMenuItem(R.id.play);
            }
        });
        // Taps go to position 1, then 0; the editor must receive the clips in tap order, so
        // position 1's file comes first.
        File first = fileAt(photos, 1), second = fileAt(photos, 0);
        tap(photos, 1);
        tap(photos, 0);
        shadowOf(picker).clickMenuItem(R.id.select_play);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        });
        Intent toEditor = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MomentHighlightActivity.class.getName(), toEditor.getComponent().getClassName());
        // The chosen clips travel to MomentHighlightActivity as a serialized MediaDatabase under
        // serializableImgData.
        MediaDatabase chosen = (MediaDatabase) toEditor.getSerializableExtra("serializableImgData");
        assertEquals(2, chosen.getClipArray().size());
        assertEquals(first.getPath(), chosen.getClipArray().get(0).path);
        assertEquals(second.getPath(), chosen.getClipArray().get(1).path);
    }

    @Test
    public void copyAndMoveTakeAChosenPhotoToAnotherFolder() throws Exception {
        // Zoo is created with one photo so it appears as a target folder; copy must keep the
        // source, move must remove it, leaving Trips with one photo.
        File zoo = TestMedia.jpeg("Pictures/Zoo", "z.jpg", Color.BLUE, T0).getParentFile();
        openTrips();
        File copied = transfer(R.id.action_copy, R.string.menu_copy, 0);
        assertTrue(new File(zoo, copied.getName()).exists());
        assertTrue(copied.exists());
        File moved = transfer(R.id.action_move, R.string.menu_move, 1);
        assertTrue(new File(zoo, moved.getName()).exists());
        assertFalse(moved.exists());
        assertEquals(1, ((GridView) picker.findViewById(R.id.mGridView)).getAdapter().getCount());
    }

    /** Chooses the photo at that place in the edit mode, takes the action and picks "Zoo"; back on the grid. */
    private File transfer(int action, int title, int position) throws Exception {
        // Edit mode is entered anew on each call; the chosen action then shows a folder list
        // titled with that action's name.
        GridView photos = (GridView) picker.findViewById(R.id.mGridView);
        shadowOf(picker).clickMenuItem(R.id.action_edit);
        File file = fileAt(photos, position);
        tap(photos, position);
        shadowOf(picker).clickMenuItem(action);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(picker.getString(title), picker.getSupportActionBar().getTitle());
        // Gallery.row finds the Zoo row by its label in the picker's folder list.
        Gallery.row(picker, "Zoo").performClick();
        // The transfer counts as done when the photo grid is back and the latest dialog is closed;
        // the title then returns to Trips.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return picker.findViewById(R.id.mGridView) != null && !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        assertEquals("Trips", picker.getSupportActionBar().getTitle());
        return file;
    }

    @Test
    public void sortByDateFlipsTheOrder() throws Exception {
        // Each by-date choice reverses the order: the first puts b.jpg (T0) first, the second
        // a.jpg.
        GridView photos = openTrips();
        shadowOf(picker).clickMenuItem(R.id.action_sort);
        sortBy(R.id.action_by_date);
        assertEquals(older, fileAt(photos, 0));
        assertEquals(newer, fileAt(photos, 1));
        shadowOf(picker).clickMenuItem(R.id.action_sort);
        sortBy(R.id.action_by_date);
        assertEquals(newer, fileAt(photos, 0));
    }

    /** Picks the item of the sort popup the menu button opened. */
    private static void sortBy(int itemId) {
        // action_sort opens a popup whose list holds menu items; the one with the wanted id is
        // clicked by position, with no view.
        ListView list = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, i);
            }
        }
        // 100 ms of looper time lets the re-sorted order reach the grid.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Depth-first search for the first ListView in the popup's view tree; returns null if none is
     * found.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }
}
