/*
 * Covers work that runs beside the screens: the picker's start-up report and service starts, its
 * storage check and camera watching, the scan services and the push notices. Pickers built through
 * picker() are kept in a list so tearDown closes them after each test. startedService reads the
 * application's queue of started services and removes what it passes over. Notices are produced by
 * running MyPushIntentService directly through post and are read back from the shadow
 * NotificationManager.
 */
package com.obsavel.album.activity;

import static com.obsavel.album.activity.Gallery.idle;
import static com.obsavel.album.activity.Gallery.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.albumpro.videoslide.galleryphoto.R;
import com.obsavel.album.TestMedia;
import com.obsavel.album.common.AlbumState;
import com.obsavel.album.service.FileScanService;
import com.obsavel.album.service.FileScanServiceProtect;
import com.obsavel.album.vo.MomentsInfo;
import com.obsavel.videoeditor.service.LoginRewardsService;
import com.obsavel.videoeditor.tool.VideoEditorPrefs;
import com.obsavel.videoeditor.umengpush.MyPushIntentService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import localserver.LocalHttpServer;

/** What runs beside the screens: the picker's start-up, the camera watchers, the scan services, push notices. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every picker from picker() is collected here and torn down after the test.
     */
    private final List<ActivityController<AlbumSelectActivity>> pickers = new ArrayList<ActivityController<AlbumSelectActivity>>();

    @Before
    public void setUp() throws Exception {
        Gallery.reset();
        TestMedia.dir("dcim/Camera"); // the picker's second camera watcher needs its folder under Robolectric
        TestMedia.registerProvider();
    }

    @After
    public void tearDown() {
        for (ActivityController<AlbumSelectActivity> picker : pickers) {
            picker.pause().stop().destroy();
        }
    }

    /** The picker as another app opens it; closed after the test (its pages are cached for the next one). */
    private ActivityController<AlbumSelectActivity> picker() {
        ActivityController<AlbumSelectActivity> picker = Robolectric.buildActivity(AlbumSelectActivity.class).setup();
        pickers.add(picker);
        return picker;
    }

    /**
     * Takes started services off the queue in order until one matches; skipped intents are gone,
     * so searching again for a service started earlier returns null.
     */
    private Intent startedService(Class<?> service) {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(service.getName())) return i;
        }
        return null;
    }

    @Test
    public void thePickerReportsTheDeviceOncePerInstallAndStartsTheLoginRewards() throws Exception {
        // A local HTTP server rooted at TestMedia.root() receives the picker's device report; each
        // post body is kept in posts().
        LocalHttpServer server = TestMedia.startServer(TestMedia.root());
        try {
            ActivityController<AlbumSelectActivity> picker = Robolectric.buildActivity(AlbumSelectActivity.class).setup();
            // The first start must post exactly one report, with osType 1 and a 17-character
            // clientTime, and must start LoginRewardsService.
            waitFor(() -> server.posts().size() == 1);
            JSONObject report = new JSONObject(server.posts().get(0));
            assertEquals(1, report.getInt("osType"));
            assertEquals(17, report.getString("clientTime").length());
            assertTrue(startedService(LoginRewardsService.class) != null);
            assertFalse(picker.get().isFinishing());
            picker.pause().stop().destroy();

            AlbumState.appStarted = false; // the app is started again
            picker();
            waitFor(() -> startedService(LoginRewardsService.class) != null);
            // After the second picker has started the rewards service, 300 ms of real time lets
            // any late post arrive; the count must still be 1.
            Thread.sleep(300);
            assertEquals(1, server.posts().size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void thePickerLeavesWithAToastWithoutACard() {
        // With external storage unmounted, the picker must finish and show the error_sd toast in
        // its custom view.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        AlbumSelectActivity picker = picker().get();
        idle(600);
        assertTrue(picker.isFinishing());
        TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast_content);
        assertEquals(picker.getString(R.string.error_sd), toast.getText().toString());
    }

    @Test
    public void aPhotoTakenWhileThePickerIsOpenShowsInTheGalleryHeader() throws Exception {
        picker();
        idle(600);
        // A photo written into DCIM/Camera while the picker runs must set
        // AlbumState.dbUpdatePending; a gallery opened afterwards then shows Camera in its
        // new-media header.
        TestMedia.jpeg("DCIM/Camera", "new.jpg", Color.WHITE, System.currentTimeMillis());
        waitFor(() -> AlbumState.dbUpdatePending);

        AlbumActivity gallery = Gallery.open();
        View header = gallery.findViewById(R.id.new_media_layout);
        waitFor(() -> header.getVisibility() == View.VISIBLE);
        assertEquals("Camera", ((Button) gallery.findViewById(R.id.btn_from_folder)).getText().toString());
    }

    @Test
    public void theScanServicesAnnounceANewMomentWhoseTapCarriesItsDay() throws Exception {
        // today uses the date part of the EXIF time format; the moment's dateStr is later expected
        // in the same form with dashes.
        String today = new SimpleDateFormat("yyyy:MM:dd").format(new Date());
        for (int i = 1; i <= 4; i++) {
            // Four photos dated today, a minute apart and modified a minute ago, exist before the
            // gallery opens.
            Gallery.photo("m" + i, today + " 08:0" + i + ":00", System.currentTimeMillis() - 60000);
        }
        AlbumActivity gallery = Gallery.open();
        // the gallery starts both services; the guard starts the scan service again when it is gone
        assertTrue(startedService(FileScanService.class) != null);
        // Each service is run with the very intent the gallery queued, the guard before the scan
        // service.
        Robolectric.buildService(FileScanServiceProtect.class, startedService(FileScanServiceProtect.class)).create().startCommand(0, 1);
        TestMedia.resetManagers(); // the scan service runs in its own process (":service1")
        AlbumState.hasCameraImages = false;
        Robolectric.buildService(FileScanService.class, startedService(FileScanService.class)).create().startCommand(0, 1);

        // A fifth photo and a change notification on the images URI make the scan service start
        // the push service with the message it must post.
        Gallery.photo("m5", today + " 08:05:00", System.currentTimeMillis());
        app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Notification notice = post(startedService(MyPushIntentService.class));
        assertEquals(gallery.getString(R.string.drawer_moments), notice.extras.getString(Notification.EXTRA_TITLE));

        // Tapping the notice must open AlbumActivity carrying the moment of today with all five
        // photos.
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(AlbumActivity.class.getName(), tap.getComponent().getClassName());
        MomentsInfo moment = tap.getParcelableExtra("moment");
        assertEquals(today.replace(':', '-'), moment.dateStr);
        assertEquals(5, moment.pictureCount);
    }

    @Test
    public void aVersionNoticeShowsWhileItsSwitchIsOnAndOpensTheFolders() throws Exception {
        // A version push is dropped while its preference is off: after 300 ms and idling there is
        // still no notification.
        Intent push = new Intent(app, MyPushIntentService.class).putExtra("type", "version").putExtra("title", "2.0");
        VideoEditorPrefs.setVersionPushMessage(app, false);
        Robolectric.buildService(MyPushIntentService.class, push).create().startCommand(0, 1);
        Thread.sleep(300);
        idle(100);
        assertTrue(notifications().isEmpty());

        // With the preference on, the same intent posts a notice titled with the message's title,
        // and its tap opens AlbumActivity with index 1.
        VideoEditorPrefs.setVersionPushMessage(app, true);
        Notification notice = post(push);
        assertEquals("2.0", notice.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(AlbumActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(1, tap.getIntExtra("index", -1));
    }

    /** Hands the message to the push service as the push library does; the notification it posts. */
    private Notification post(Intent message) throws Exception {
        // Waits until the notification manager holds a notice and returns the first one, so
        // callers expect no notices posted earlier in the test.
        Robolectric.buildService(MyPushIntentService.class, message).create().startCommand(0, 1);
        waitFor(() -> !notifications().isEmpty());
        return notifications().get(0);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

}
