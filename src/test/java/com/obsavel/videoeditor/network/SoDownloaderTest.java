/*
 * Checks that SoDownloader.requestUpdateInfo and DeviceReporter.report reach a local HTTP server
 * and deliver their answer on the main thread. It also checks that a missing server yields a
 * failure callback rather than silence. The server started by TestMedia serves files from a
 * temporary folder and records POST bodies. The test therefore writes the update JSON into that
 * folder before starting the server, and stops the server in finally.
 */
package com.obsavel.videoeditor.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.obsavel.album.TestMedia;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

import localserver.LocalHttpServer;

@RunWith(RobolectricTestRunner.class)
public class SoDownloaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /** Records one answer; the callback must come on the main thread. */
    private static class Answer implements SoDownloader.DownloadCallback {
        /**
         * The fields are volatile so that values written by the callback's thread are seen by the
         * polling loop in await.
         */
        volatile Object success;
        volatile String failure;
        volatile boolean done;
        volatile boolean onMain;

        @Override
        public void onSuccess(Object responseString) {
            success = responseString;
            // Comparing the current looper with the main looper records whether the callback ran
            // on the main thread.
            onMain = Looper.myLooper() == Looper.getMainLooper();
            done = true;
        }

        @Override
        public void onFailed(String msg) {
            failure = msg;
            onMain = Looper.myLooper() == Looper.getMainLooper();
            done = true;
        }

        /**
         * Polls up to 1500 times with a 10 ms sleep, about 15 seconds in all, idling the main
         * looper each time so that callbacks posted to it actually run; it fails with "no answer"
         * if none arrives.
         */
        Answer await() throws InterruptedException {
            for (int i = 0; i < 1500 && !done; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertTrue("no answer", done);
            return this;
        }
    }

    @Test
    public void updateInfoComesFromTheServerOfTheSetting() throws Exception {
        FileWriter w = new FileWriter(new File(folder.getRoot(), "update_info.json"));
        w.write("{\"version_name\":\"2.0\",\"app_down_url\":\"http://127.0.0.1/app.apk\",\"version_info\":\"new\",\"version_code\":20}");
        w.close();
        LocalHttpServer server = TestMedia.startServer(folder.getRoot());
        try {
            Answer answer = new Answer();
            SoDownloader.requestUpdateInfo(context, answer);
            answer.await();
            assertTrue(answer.onMain);
            // The success value is the raw response text; parsing it shows that the file's
            // version_code of 20 came through intact.
            assertEquals(20, new JSONObject((String) answer.success).getInt("version_code"));

            Answer report = new Answer();
            // There is no await here: the report's answer is expected to be set already when
            // report returns.
            DeviceReporter.report("{\"osType\":1}", report);
            assertEquals("ok", report.success);
            // The server's first recorded POST body must equal the JSON that was sent.
            assertEquals("{\"osType\":1}", server.posts().get(0));
        } finally {
            server.stop();
        }
    }

    @Test
    public void noServerGivesAFailure() throws Exception {
        // No server is started in this test, so the request has nothing to connect to.
        Answer answer = new Answer();
        SoDownloader.requestUpdateInfo(context, answer);
        answer.await();
        assertNull(answer.success);
        assertNotNull(answer.failure);
        assertTrue(answer.onMain);
    }
}
