/*
 * Drives the gallery's start-up against a local HTTP server whose files sit under the cache folder
 * "server". The first test walks the library download dialog on an x86 device through three cases:
 * cancel, a fetch with no server, and a fetched file that cannot be loaded. The second test checks
 * that the update check stores the served JSON in the update_info preferences, and that it writes
 * need_update false when the server is gone. Files must be written with serve before the server
 * started on that root can return them. Gallery.reset runs before every test.
 */
package com.obsavel.album.activity;

import static com.obsavel.album.activity.Gallery.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.albumpro.videoslide.galleryphoto.R;
import com.obsavel.album.TestMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import localserver.LocalHttpServer;

/** The start-up checks that talk to the server: the ffmpeg library download and the update check. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    /**
     * Root handed to TestMedia.startServer; serve places each file beneath it by its relative
     * path.
     */
    private final File served = new File(RuntimeEnvironment.getApplication().getCacheDir(), "server");

    @Before
    public void setUp() throws Exception {
        Gallery.reset();
    }

    private void serve(String path, byte[] content) throws Exception {
        File f = new File(served, path);
        // mkdirs creates nested folders such as "so" for "so/libffmpegx86.so"; without it
        // Files.write fails on a missing parent.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content);
    }

    /**
     * Asserts that the newest dialog is showing and carries the library download message before
     * returning it, so each click below lands on the download prompt and not on some other dialog.
     */
    private static Dialog downloadDialog(AlbumActivity gallery) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(gallery.getString(R.string.download_so_tips),
                ((TextView) dialog.findViewById(R.id.tv_dialog_message)).getText().toString());
        return dialog;
    }

    private static String toast() {
        // Reads the text view of the app's own toast layout. getLatestToast is null until a toast
        // has been shown, so callers check for null first where none may exist yet.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast_content)).getText().toString();
    }

    @Test
    public void anX86DeviceDownloadsTheLibraryOrLeaves() throws Exception {
        // With x86 as the only supported ABI, start-up shows the download dialog that
        // downloadDialog asserts.
        ShadowBuild.setSupportedAbis(new String[]{"x86"});
        AlbumActivity gallery = Gallery.start(null);
        downloadDialog(gallery).findViewById(R.id.bt_dialog_cancel).performClick();
        // Cancel ends the gallery instead of leaving it running without the library.
        assertTrue(gallery.isFinishing());

        gallery = Gallery.start(null);
        // no server: the download fails and is offered again
        downloadDialog(gallery).findViewById(R.id.bt_dialog_ok).performClick();
        // The null check comes first because toast() would throw before any toast exists.
        Gallery.waitFor(() -> ShadowToast.getLatestToast() != null
                && toast().equals(RuntimeEnvironment.getApplication().getString(R.string.download_fail_try_again)));
        byte[] library = "not a real ELF library".getBytes("UTF-8");
        // The server starts only after the failure above, so the first attempt had nothing to
        // reach.
        LocalHttpServer server = TestMedia.startServer(served);
        try {
            serve("so/libffmpegx86.so", library);
            downloadDialog(gallery).findViewById(R.id.bt_dialog_ok).performClick();
            // the file is fetched into the app's files, then System.load fails: the served bytes are no
            // real library (and no ffmpeg build can load under Robolectric). The gallery keeps running
            // and is_download stays false
            String success = gallery.getString(R.string.download_so_success);
            Gallery.waitFor(() -> toast().equals(success));
            // Extra idling lets whatever follows the failed load run before the gallery is checked
            // as still alive.
            idle(100);
            assertFalse(gallery.isFinishing());
        } finally {
            server.stop();
        }
        // Checked again after the server stops, so no later toast has replaced the success text.
        assertEquals(gallery.getString(R.string.download_so_success), toast());
        assertArrayEquals(library, Files.readAllBytes(new File(gallery.getFilesDir(), "libffmpegx86.so").toPath()));
        // The bytes arrived intact, yet the flag stays false because loading them failed.
        assertFalse(gallery.getSharedPreferences("so_info", Context.MODE_PRIVATE).getBoolean("is_download", false));
    }

    @Test
    public void theUpdateInfoIsStoredAndClearedWithoutAServer() throws Exception {
        // Each JSON field reappears under the same key in the update_info preferences asserted
        // below.
        serve("update_info.json", ("{\"version_name\":\"9.0\",\"app_down_url\":\"http://127.0.0.1/app.apk\","
                + "\"version_info\":\"new\",\"version_code\":90}").getBytes("UTF-8"));
        LocalHttpServer server = TestMedia.startServer(served);
        AlbumActivity gallery;
        SharedPreferences update;
        try {
            gallery = Gallery.start(null);
            update = gallery.getSharedPreferences("update_info", Context.MODE_PRIVATE);
            // need_update is written only when the check finishes, so its presence marks the end;
            // the server stops only after that.
            Gallery.waitFor(() -> update.contains("need_update"));
        } finally {
            server.stop();
        }
        assertEquals("9.0", update.getString("version_name", null));
        assertEquals("http://127.0.0.1/app.apk", update.getString("app_down_url", null));
        assertEquals(90, update.getInt("version_code", 0));
        assertTrue(update.getBoolean("need_update", false));

        // the next start finds no server: no update is offered
        gallery.finish();
        // This start runs with the server stopped, so its update check cannot succeed.
        Gallery.start(null);
        // Defaulting to true makes the wait end only once the flag is really stored as false, not
        // while it is missing.
        Gallery.waitFor(() -> !update.getBoolean("need_update", true));
    }
}
