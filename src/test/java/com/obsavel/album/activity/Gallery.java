/*
 * Shared driver for the activity tests. reset() rebuilds the sample folders, open() starts
 * AlbumActivity and waits for the folder list, and the list helpers read the rows a user would
 * see. Time moves only when idle or waitFor advances the main looper, so every tap that posts work
 * must be followed by one of them. The list helpers measure and lay out the RecyclerView
 * themselves, so row indices match its children.
 */
package com.obsavel.album.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.albumpro.videoslide.galleryphoto.R;
import com.obsavel.album.TestMedia;
import com.obsavel.album.folder.FolderListFragment;

import com.obsavel.album.vo.ImageDetailInfo;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Drives the gallery as a user does: sample folders, the started shell, taps, waits. */
final class Gallery {
    /**
     * Milliseconds in a day.
     */
    static final long DAY = 86400000L;
    /**
     * Taken once when the class is initialised; all sample file times are offsets from it, so the
     * files' ages relative to each other stay fixed.
     */
    static final long NOW = System.currentTimeMillis();

    private Gallery() {
    }

    /** Camera (3 photos), Trips (2) and Zoo (1), Zoo newest, Trips oldest (more than a month apart). */
    static void media() throws Exception {
        // Storage reports mounted before any file is written or scanned.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestMedia.jpeg("DCIM/Camera", "c1.jpg", Color.RED, NOW - 3 * DAY);
        TestMedia.jpeg("DCIM/Camera", "c2.jpg", Color.GREEN, NOW - 2 * DAY);
        TestMedia.jpeg("DCIM/Camera", "c3.jpg", Color.BLUE, NOW - 4 * DAY);
        TestMedia.jpeg("Pictures/Trips", "t1.jpg", Color.YELLOW, NOW - 60 * DAY);
        TestMedia.jpeg("Pictures/Trips", "t2.jpg", Color.CYAN, NOW - 61 * DAY);
        TestMedia.jpeg("Pictures/Zoo", "z1.jpg", Color.MAGENTA, NOW - DAY);
        // Directory times are set after all files are written, because adding a file to a
        // directory changes that directory's modified time. They make Zoo (a day old) the newest
        // folder and Trips (sixty days) the oldest.
        new File(TestMedia.dir("Pictures/Trips"), "t1.jpg").getParentFile().setLastModified(NOW - 60 * DAY);
        new File(TestMedia.dir("Pictures/Zoo"), "z1.jpg").getParentFile().setLastModified(NOW - DAY);
        new File(TestMedia.dir("DCIM/Camera"), "c1.jpg").getParentFile().setLastModified(NOW - 2 * DAY);
    }

    /** A camera photo taken at the given EXIF time, its file written at the given time (ms). */
    static void photo(String name, String taken, long written) throws Exception {
        File f = TestMedia.jpeg("DCIM/Camera", name + ".jpg", Color.GRAY, written);
        ExifInterface exif = new ExifInterface(f.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME, taken);
        exif.saveAttributes();
        // Set after saveAttributes, which writes the file again and would otherwise leave it with
        // the current time.
        f.setLastModified(written);
    }

    /** A fresh start: the app's static state of a new process, the sample folders. */
    static void reset() throws Exception {
        TestMedia.reset();
        media();
    }

    /** The controller of the last started gallery (to pause and resume it). */
    static ActivityController<AlbumActivity> shell;

    /** The gallery started with that intent (null: from the launcher), past its start-up checks. */
    static AlbumActivity start(Intent intent) {
        // The test provider is registered before the activity is built, so it is there from the
        // activity's first lifecycle call.
        TestMedia.registerProvider();
        // setup() runs the activity through create, start, resume and visible; the controller is
        // kept so tests can drive later lifecycle steps.
        shell = Robolectric.buildActivity(AlbumActivity.class, intent).setup();
        // 600 ms of main-looper time runs the delayed start-up work before the activity is handed
        // back.
        idle(600);
        return shell.get();
    }

    /** The gallery started past its start-up checks, with the folder list loaded. */
    static AlbumActivity open() throws Exception {
        AlbumActivity activity = start(null);
        // The rows load on a worker, so the activity is returned only once the folder list shows
        // at least one row.
        waitFor(() -> activity.currentFragment instanceof FolderListFragment && rows(activity).size() > 0);
        return activity;
    }

    static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every task due by then; posted
        // work does not run otherwise.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds (workers and AsyncTasks answer there). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 400 rounds of 20 ms looper time and a 10 ms real sleep: about 8 s of looper time
        // and at least 4 s of wall time.
        for (int i = 0; i < 400; i++) {
            idle(20);
            if (condition.call()) {
                return;
            }
            // The real sleep gives worker threads time to post their answers.
            Thread.sleep(10);
        }
        // The message names the current fragment and its rows, and stays empty when no activity
        // instance is recorded.
        fail("the screen never got there: " + (AlbumActivity.currentInstance == null ? "" : AlbumActivity.currentInstance.currentFragment + " " + rows(AlbumActivity.currentInstance)));
    }

    static RecyclerView list(Activity activity) {
        return list(activity, R.id.recycler);
    }

    /** The page's list of that id, laid out on a tall screen so that every row is there. */
    static RecyclerView list(Activity activity, int id) {
        // Searched within contentView, so views with the same id outside the page, such as the
        // drawer's, are not matched.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.contentView).findViewById(id);
        // Measuring exactly 480 by 4000 and laying out at that size makes the RecyclerView bind
        // every row that fits, which the index-based helpers depend on.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /** The folder names (folder list) or the file tags (grid) of the rows on screen. */
    static List<String> rows(Activity activity) {
        RecyclerView list = list(activity);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View title = list.getChildAt(i).findViewById(R.id.titleView);
            // Folder rows have a title view; grid tiles have none and are named by the path in
            // their time view's tag.
            if (title != null) {
                rows.add(((TextView) title).getText().toString());
            } else {
                Object tag = list.getChildAt(i).findViewById(R.id.timeView).getTag();
                rows.add(new File(((ImageDetailInfo) tag).path).getName());
            }
        }
        return rows;
    }

    static View row(Activity activity, String name) {
        RecyclerView list = list(activity);
        List<String> rows = rows(activity);
        // indexOf gives -1 for a missing name, and getChildAt(-1) returns null.
        return list.getChildAt(rows.indexOf(name));
    }

    static CharSequence title(AlbumActivity activity) {
        // The action bar title serves as the item name in the pager and as the chosen count in
        // choosing modes.
        return activity.getSupportActionBar().getTitle();
    }

    static void confirm() {
        // Presses OK on the most recent dialog, the one opened by the last delete or rename.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.bt_dialog_ok).performClick();
    }
}
