/*
 * Opens ShareResultActivity with the intent extras other screens pass it, then checks its text,
 * the intents it starts, the event ids it posts and the AlbumState flags it sets. The trim test
 * runs TrimActivity first and feeds the intent it started straight into the result screen, so both
 * screens must agree on the extras. One listener, registered for ids 18 and 17, records the posted
 * ids in order. It is unregistered in finally because EventBus is a shared singleton.
 * TestMedia.reset runs before each test so that files made by one test cannot leak into the next.
 */
package com.obsavel.videoeditor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.albumpro.videoslide.galleryphoto.R;
import com.obsavel.album.TestMedia;
import com.obsavel.album.common.AlbumState;
import com.obsavel.videoeditor.event.EventBus;
import com.obsavel.videoeditor.event.EventListener;
import com.obsavel.videoeditor.event.EventMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/** The result screen after a trim or compress, and after an export. */
@RunWith(RobolectricTestRunner.class)
public class ShareResultActivityTest {

    @Before
    public void setUp() throws Exception {
        TestMedia.reset();
    }

    /**
     * Returns a TextView's text as a String so that assertEquals can compare it with a plain
     * string.
     */
    private static String text(ShareResultActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Makes a video file and then sets its length with RandomAccessFile, which extends or
     * truncates the file, so the screen's size readouts see an exact byte count; 1048576 bytes is
     * one MB.
     */
    private static File sized(String name, long bytes) throws Exception {
        File f = TestMedia.video("DCIM/Camera", name, 1000L);
        RandomAccessFile raf = new RandomAccessFile(f, "rw");
        raf.setLength(bytes);
        raf.close();
        return f;
    }

    @Test
    public void trimmedVideoResultPlaysAndDeletesTheOriginal() throws Exception {
        File video = TestMedia.video("DCIM/Camera", "v.mp4", 1000L);
        String path = video.getPath();
        final List<Integer> events = new ArrayList<Integer>();
        EventListener listener = new EventListener() {
            @Override
            public void onEvent(EventMessage message) {
                events.add(message.getId());
            }
        };
        EventBus.getInstance().register(18, listener);
        EventBus.getInstance().register(17, listener);
        // Reset to 0 so that the later check for 1 proves the result screen set it.
        AlbumState.folderFlag = 0;
        try {
            // as the detail activity opens the trim screen
            Intent toTrim = new Intent(RuntimeEnvironment.getApplication(), TrimActivity.class);
            toTrim.putExtra("editor_type", "trim");
            toTrim.putExtra("name", video.getName());
            toTrim.putExtra("path", path);
            toTrim.putExtra("isFromDetaiActivity", true);
            TrimActivity trim = Robolectric.buildActivity(TrimActivity.class, toTrim).setup().get();
            trim.findViewById(R.id.engine_trim_ok).performClick();
            // Robolectric records the intent the trim screen tried to start instead of launching
            // it; its path extra names the trimmed output.
            Intent toResult = shadowOf(trim).getNextStartedActivity();
            String output = toResult.getStringExtra("path");
            // The shadow retriever answers only for registered paths, so the output's duration is
            // registered by hand: 65000 ms is one minute five seconds, shown as 01:05.
            ShadowMediaMetadataRetriever.addMetadata(output, MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
            ShareResultActivity result = Robolectric.buildActivity(ShareResultActivity.class, toResult).setup().get();
            // Idling the main looper runs the work the screen posted during setup before its views
            // are read.
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(result.getString(R.string.trim_title_text), text(result, R.id.tv_title));
            assertEquals(result.getString(R.string.file_path) + output, text(result, R.id.tv_video_path_compress));
            // The trimmed output is under one MB, so its size reads as 0MB.
            assertEquals("01:05(0MB )", text(result, R.id.tv_video_time_size_compress));
            // the export block's preview, path and duration are not shown a second time
            assertFalse(result.findViewById(R.id.share_video_frame).isShown());
            assertFalse(result.findViewById(R.id.tv_video_path).isShown());
            // So far only id 18 has been posted; 17 comes only after the delete below.
            assertEquals("[18]", events.toString());
            // a new file exists: the folder list reloads
            assertEquals(1, AlbumState.folderFlag);

            result.findViewById(R.id.bt_share_pre_compress).performClick();
            Intent play = shadowOf(result).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, play.getAction());
            assertEquals("file://" + output, play.getDataString());
            assertEquals("video/*", play.getType());

            // Deleting the original asks for confirmation first; the OK click and the idle that
            // follows complete it, post 17 and leave the delete icon INVISIBLE, so it still takes
            // up its space.
            result.findViewById(R.id.img_video_old_delect).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.bt_dialog_ok).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("[18, 17]", events.toString());
            assertEquals(View.INVISIBLE, result.findViewById(R.id.img_video_old_delect).getVisibility());

            // Cleared first so that the check after the back click shows the back press set it.
            AlbumState.refreshPending = false;
            result.findViewById(R.id.rl_back).performClick();
            assertTrue(result.isFinishing());
            assertTrue(AlbumState.refreshPending);
        } finally {
            EventBus.getInstance().unregister(18, listener);
            EventBus.getInstance().unregister(17, listener);
        }
    }

    @Test
    public void compressResultScalesItsBarToTheOriginal() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareResultActivity.class);
        intent.putExtra("path", sized("small.mp4", 1048576L).getPath());
        intent.putExtra("oldPath", sized("large.mp4", 2 * 1048576L).getPath());
        intent.putExtra("fromCompress", true);
        intent.putExtra("isOpenedByOther", true);
        ShareResultActivity result = Robolectric.buildActivity(ShareResultActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric does not deliver window focus on its own, so the test calls
        // onWindowFocusChanged itself before reading the bar widths.
        result.onWindowFocusChanged(true);

        assertEquals("2MB", text(result, R.id.tv_video_size));
        assertEquals("1MB", text(result, R.id.tv_video_export_size));
        assertEquals("1MB", text(result, R.id.tv_old_video_size));
        int reference = result.findViewById(R.id.bar_video_size).getWidth();
        assertTrue(reference > 0);
        // One MB against two MB gives half the reference bar's width; the delta of 1 allows for
        // integer rounding of pixel sizes.
        assertEquals(reference / 2, ((TextView) result.findViewById(R.id.bar_video_export_size)).getMaxWidth(), 1);
    }

    @Test
    public void exportSuccessTellsTheFolderList() throws Exception {
        // Cleared so that the final assertion shows that opening the screen set it.
        AlbumState.exportFinished = false;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareResultActivity.class);
        intent.putExtra("path", TestMedia.video("Movies", "export.mp4", 1000L).getPath());
        // With a shareChannel and no fromCompress extra, the screen takes its export layout, with
        // the share-result title and the congratulation text.
        intent.putExtra("shareChannel", 1);
        ShareResultActivity result = Robolectric.buildActivity(ShareResultActivity.class, intent).setup().get();

        assertEquals(result.getString(R.string.share_result), text(result, R.id.tv_title));
        assertEquals(result.getString(R.string.congratulation_export_success), text(result, R.id.tv_congratulation));
        assertTrue(AlbumState.exportFinished);
    }
}
