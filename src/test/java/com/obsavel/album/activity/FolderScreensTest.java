/*
 * Checks the folder list and a folder's photo grid as a user drives them: sorting, choosing
 * through menu modes, deleting after the confirm dialog, pinch zoom, sharing, and copying or
 * moving through the folder picker. Every test starts from Gallery's sample folders, Camera with
 * three photos, Trips with two and Zoo with one, and from the folder list already loaded;
 * openFolder taps a row and waits for the grid. The sort methods are called on the fragments
 * directly, and repeating a key reverses the previous order, so the assertions depend on the order
 * of the calls. Results are read from the rows on screen and from the files on disk.
 */
package com.obsavel.album.activity;

import static com.obsavel.album.activity.Gallery.confirm;
import static com.obsavel.album.activity.Gallery.idle;
import static com.obsavel.album.activity.Gallery.list;
import static com.obsavel.album.activity.Gallery.row;
import static com.obsavel.album.activity.Gallery.rows;
import static com.obsavel.album.activity.Gallery.title;
import static com.obsavel.album.activity.Gallery.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.GridLayoutManager;
import android.view.MotionEvent;

import com.albumpro.videoslide.galleryphoto.R;
import com.obsavel.album.TestMedia;
import com.obsavel.album.folder.FolderFragment;
import com.obsavel.album.folder.FolderHelperFragment;
import com.obsavel.album.folder.FolderListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FolderScreensTest {
    private AlbumActivity gallery;

    @Before
    public void setUp() throws Exception {
        Gallery.reset();
        gallery = Gallery.open();
    }

    @Test
    public void foldersAreSortedByNameAndByDate() {
        // The gallery opens on the folder list, so the current fragment is that list.
        FolderListFragment folders = (FolderListFragment) gallery.currentFragment;
        // the sort popup's handler; the camera folder stays first
        folders.sortFolders("name");
        assertEquals("[Camera, Trips, Zoo]", rows(gallery).toString());
        // A second call on the same key reverses the order: Zoo now comes before Trips.
        folders.sortFolders("name");
        assertEquals("[Camera, Zoo, Trips]", rows(gallery).toString());
        // newest first, then oldest first (the folders are two months apart)
        folders.sortFolders("date");
        // Zoo's directory was modified a day ago and Trips sixty days ago, so newest first puts
        // Zoo before Trips.
        assertEquals("[Camera, Zoo, Trips]", rows(gallery).toString());
        folders.sortFolders("date");
        assertEquals("[Camera, Trips, Zoo]", rows(gallery).toString());
    }

    @Test
    public void selectedFoldersAreDeletedAfterTheConfirmDialog() throws Exception {
        // A long click enters choosing mode with Trips chosen, the click adds Zoo, and the title
        // shows the count.
        row(gallery, "Trips").performLongClick();
        row(gallery, "Zoo").performClick();
        assertEquals("2", title(gallery).toString());
        shadowOf(gallery).clickMenuItem(R.id.delete);
        confirm();

        // The delete runs on a worker; waiting for choosing mode to end and one row to remain
        // avoids reading the list mid-update.
        waitFor(() -> !gallery.currentFragment.selectMode && rows(gallery).size() == 1);
        assertEquals("[Camera]", rows(gallery).toString());
        // Deleting a folder removes its files from disk, not just its row.
        assertFalse(new File(TestMedia.dir("Pictures/Trips"), "t1.jpg").exists());
        assertFalse(new File(TestMedia.dir("Pictures/Zoo"), "z1.jpg").exists());
        assertFalse(gallery.currentFragment.selectMode);
    }

    @Test
    public void theGridZoomsByPinchThroughThreeFourSixAndEightColumns() throws Exception {
        openFolder("Camera", 3);
        // The grid opens at three columns.
        assertEquals(3, columns());
        // Fingers closing from 400 to 300 px apart raise the column count one level per pinch: 3,
        // then 4, 6 and 8.
        pinch(400, 300);
        assertEquals(4, columns());
        pinch(400, 300);
        assertEquals(6, columns());
        pinch(400, 300);
        assertEquals(8, columns());
        // Spreading the fingers apart steps back down one level, from 8 to 6.
        pinch(300, 400);
        assertEquals(6, columns());
    }

    @Test
    public void theGridSortsByNameDateAndSize() throws Exception {
        openFolder("Camera", 3);
        // The grid opens newest first by modified time: c2 (NOW - 2 days), c1 (NOW - 3 days), c3
        // (NOW - 4 days).
        assertEquals("[c2.jpg, c1.jpg, c3.jpg]", rows(gallery).toString());
        FolderFragment grid = (FolderFragment) gallery.currentFragment;
        // The first call on name sorts ascending, and the repeat reverses it.
        grid.sortItems("name");
        assertEquals("[c1.jpg, c2.jpg, c3.jpg]", rows(gallery).toString());
        grid.sortItems("name");
        assertEquals("[c3.jpg, c2.jpg, c1.jpg]", rows(gallery).toString());
        // Switching to date starts oldest first (c3, c1, c2), and the next call returns to newest
        // first.
        grid.sortItems("date");
        assertEquals("[c3.jpg, c1.jpg, c2.jpg]", rows(gallery).toString());
        grid.sortItems("date");
        assertEquals("[c2.jpg, c1.jpg, c3.jpg]", rows(gallery).toString());
        // The JPEG sizes depend on the encoder, so only the two ends are compared: biggest first.
        grid.sortItems("size");
        long first = new File(TestMedia.dir("DCIM/Camera"), rows(gallery).get(0)).length();
        long last = new File(TestMedia.dir("DCIM/Camera"), rows(gallery).get(2)).length();
        assertTrue(first >= last);
    }

    @Test
    public void chosenItemsAreSharedAndSelectAllChecksEveryItem() throws Exception {
        openFolder("Camera", 3);
        // Share mode starts with nothing chosen, and the title asks for files until a tap gives a
        // count.
        shadowOf(gallery).clickMenuItem(R.id.action_share);
        assertEquals(gallery.getString(R.string.info_select_files), title(gallery).toString());
        row(gallery, "c1.jpg").performClick();
        row(gallery, "c3.jpg").performClick();
        assertEquals("2", title(gallery).toString());
        shadowOf(gallery).clickMenuItem(R.id.select_all);
        assertEquals("3", title(gallery).toString());
        // After deselect all, the same two items are chosen again, so the share carries exactly c1
        // and c3.
        shadowOf(gallery).clickMenuItem(R.id.deselect_all);
        row(gallery, "c1.jpg").performClick();
        row(gallery, "c3.jpg").performClick();
        shadowOf(gallery).clickMenuItem(R.id.share);

        // Read straight from the queue without polling, because the share intent is expected as
        // soon as the menu click returns.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // A wildcard image type, with both files as EXTRA_STREAM URIs.
        assertEquals("image/*", share.getType());
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Arrays.asList(Uri.fromFile(new File(TestMedia.dir("DCIM/Camera"), "c1.jpg")),
                Uri.fromFile(new File(TestMedia.dir("DCIM/Camera"), "c3.jpg"))), files);
    }

    @Test
    public void chosenItemsAreDeletedAfterTheConfirmDialog() throws Exception {
        openFolder("Camera", 3);
        // The edit item enters the choosing mode used for delete, copy and move.
        shadowOf(gallery).clickMenuItem(R.id.action_edit);
        row(gallery, "c1.jpg").performClick();
        shadowOf(gallery).clickMenuItem(R.id.delete);
        confirm();

        // the worker drops the items from the shown list before the screen is told: wait for the screen
        waitFor(() -> !gallery.currentFragment.selectMode && rows(gallery).size() == 2);
        // The remaining items keep newest-first order.
        assertEquals("[c2.jpg, c3.jpg]", rows(gallery).toString());
        assertFalse(new File(TestMedia.dir("DCIM/Camera"), "c1.jpg").exists());
        assertFalse(gallery.currentFragment.selectMode);
    }

    @Test
    public void chosenItemsAreCopiedAndMovedToAnotherFolder() throws Exception {
        openFolder("Camera", 3);
        shadowOf(gallery).clickMenuItem(R.id.action_edit);
        row(gallery, "c1.jpg").performClick();
        // Copy opens a folder picker page titled with the copy label; the picker fills on a
        // worker, so the test waits for the Zoo row.
        shadowOf(gallery).clickMenuItem(R.id.action_copy);
        idle(100);
        assertTrue(gallery.currentFragment instanceof FolderHelperFragment);
        assertEquals(gallery.getString(R.string.menu_copy), title(gallery).toString());
        waitFor(() -> rows(gallery).contains("Zoo"));
        // The source folder is not offered as a target.
        assertFalse(rows(gallery).contains("Camera"));
        row(gallery, "Zoo").performClick();

        // Choosing a target runs the copy and returns to the grid.
        waitFor(() -> gallery.currentFragment instanceof FolderFragment);
        assertTrue(new File(TestMedia.dir("Pictures/Zoo"), "c1.jpg").exists());
        // A copy leaves the original in place.
        assertTrue(new File(TestMedia.dir("DCIM/Camera"), "c1.jpg").exists());

        shadowOf(gallery).clickMenuItem(R.id.action_edit);
        row(gallery, "c2.jpg").performClick();
        // Move uses the same picker, titled with the move label.
        shadowOf(gallery).clickMenuItem(R.id.action_move);
        idle(100);
        assertEquals(gallery.getString(R.string.menu_move), title(gallery).toString());
        waitFor(() -> rows(gallery).contains("Trips"));
        row(gallery, "Trips").performClick();

        // After the move the Camera grid drops to two rows; waiting on the count rules out reading
        // the grid before it reloads.
        waitFor(() -> gallery.currentFragment instanceof FolderFragment && rows(gallery).size() == 2);
        assertTrue(new File(TestMedia.dir("Pictures/Trips"), "c2.jpg").exists());
        assertFalse(new File(TestMedia.dir("DCIM/Camera"), "c2.jpg").exists());
        assertEquals("[c1.jpg, c3.jpg]", rows(gallery).toString());
    }

    private void openFolder(String name, int count) throws Exception {
        row(gallery, name).performClick();
        idle(100);
        // The count makes the wait last until the grid has bound all its rows, not only until the
        // fragment has switched.
        waitFor(() -> gallery.currentFragment instanceof FolderFragment && rows(gallery).size() == count);
    }

    private int columns() {
        // The column count is the span count of the grid's GridLayoutManager.
        return ((GridLayoutManager) list(gallery).getLayoutManager()).getSpanCount();
    }

    /** Two fingers down at the given distance, moved to the other distance, lifted. */
    private void pinch(int fromSpan, int toSpan) {
        // Every event shares one down time and event time; only the finger positions change.
        long t = SystemClock.uptimeMillis();
        android.view.View grid = list(gallery);
        // Pointer 0 stays at x 40 throughout. Pointer 1 starts fromSpan to its right and moves to
        // toSpan, so the distance changes by toSpan - fromSpan px.
        grid.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 40));
        // The second finger's down, and its up below, carry pointer index 1 in the action's index
        // bits, as a multi-touch event needs.
        grid.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 40, 40 + fromSpan));
        grid.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, 40, 40 + toSpan));
        grid.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 40, 40 + toSpan));
        grid.dispatchTouchEvent(touch(t, MotionEvent.ACTION_UP, 40));
        // Lets the grid apply the new span count and lay out again before it is read.
        idle(200);
    }

    private static MotionEvent touch(long time, int action, float... xs) {
        // One pointer per x value, with ids 0 to n - 1 in order, all at y 100 with full pressure.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 100;
            coords[i].pressure = 1;
        }
        // After the coordinates come meta state and button state (0), x and y precision (1), then
        // device id, edge flags, source and flags (0).
        return MotionEvent.obtain(time, time, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
