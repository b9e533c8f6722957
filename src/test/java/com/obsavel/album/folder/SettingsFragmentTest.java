/*
 * Drives the gallery's drawer Settings page under Robolectric. Each test builds an AlbumActivity,
 * idles the main looper with real sleeps so background work can post, then clicks Settings. Any
 * intents started during start-up are drained first, so that nextStarted and started see only the
 * intents from the test's own clicks. The update badge tests serve update_info.json from a local
 * server before start-up. Other tests check stored switches, the intents behind the evaluate,
 * feedback and follow rows, the About screens, and the first-launch guide.
 */
package com.obsavel.album.folder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.albumpro.videoslide.galleryphoto.R;
import com.obsavel.album.TestMedia;
import com.obsavel.album.activity.AlbumActivity;
import com.obsavel.album.activity.AlbumActivityTest;
import com.obsavel.album.activity.NotificationSettingActivity;
import com.obsavel.videoeditor.AppConfig;
import com.obsavel.videoeditor.VideoEditorApplication;
import com.obsavel.videoeditor.activity.AboutDialog;
import com.obsavel.videoeditor.activity.FuncGuideActivity;
import com.obsavel.videoeditor.activity.SettingTermsPrivacyActivity;
import com.obsavel.videoeditor.tool.VideoEditorPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.io.FileWriter;
import java.util.Locale;

import localserver.LocalHttpServer;

/** The drawer's Settings page, its screens and the first-launch guide. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * Saved so tearDown can undo the locale change made in followButtonsDependOnTheLanguage.
     */
    private final Locale locale = Locale.getDefault();
    private AlbumActivity gallery;

    @Before
    public void setUp() throws Exception {
        TestMedia.reset();
        TestMedia.jpeg("DCIM/Camera", "a.jpg", Color.RED, 1714550400000L);
        TestMedia.dir("dcim/Camera"); // the camera watchers need their folders under Robolectric
        TestMedia.registerProvider();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    private static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            // Each round advances the main looper clock by 10 ms and then sleeps 10 ms of real
            // time, so background threads get a chance to post.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /**
     * Drains started intents in order, discarding the ones for other classes, and builds the first
     * match from its own intent. Returns null when none matches, which the guide test relies on.
     */
    private Activity started(Class<? extends Activity> type) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return Robolectric.buildActivity(type, intent).setup().get();
            }
        }
        return null;
    }

    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the gallery and picks Settings in the drawer. */
    private View openSettings() throws Exception {
        gallery = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        idle(60);
        return pickSettings();
    }

    private View pickSettings() throws Exception {
        gallery.findViewById(R.id.settingsView).performClick();
        idle(5);
        // Empties the queue of started intents left by start-up and by the click.
        while (nextStarted() != null) {
        }
        // The about row serves only as a handle on the settings view, for example to reach its
        // root.
        return gallery.findViewById(R.id.ln_setting_about);
    }

    @Test
    public void shortcutAndNotificationSwitchesAreStored() throws Exception {
        openSettings();
        // Read before toggling so the assertion holds whatever the starting value is.
        boolean before = AppConfig.isShortcutEnabled(gallery);
        ((CompoundButton) gallery.findViewById(R.id.bt_setting_shortcut_switch)).toggle();
        assertEquals(!before, AppConfig.isShortcutEnabled(gallery));

        gallery.findViewById(R.id.ln_setting_notifications).performClick();
        Activity notifications = started(NotificationSettingActivity.class);
        boolean version = VideoEditorPrefs.isVersionPushMessage(gallery);
        boolean moment = VideoEditorPrefs.isMomentPushMessage(gallery);
        ((CompoundButton) notifications.findViewById(R.id.bt_setting_version_push_switch)).toggle();
        ((CompoundButton) notifications.findViewById(R.id.bt_setting_moment_push_switch)).toggle();
        assertEquals(!version, VideoEditorPrefs.isVersionPushMessage(gallery));
        assertEquals(!moment, VideoEditorPrefs.isMomentPushMessage(gallery));
        notifications.findViewById(R.id.rl_back).performClick();
        assertTrue(notifications.isFinishing());
    }

    /** The start-up update check stores what the server offers; the settings badge shows a newer version only. */
    private int badgeWithServerVersion(int versionCode) throws Exception {
        File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "server");
        root.mkdirs();
        FileWriter out = new FileWriter(new File(root, "update_info.json"));
        out.write("{\"version_name\":\"9.0\",\"app_down_url\":\"http://127.0.0.1/app.apk\",\"version_info\":\"new\",\"version_code\":" + versionCode + "}");
        out.close();
        LocalHttpServer server = TestMedia.startServer(root);
        try {
            gallery = Robolectric.buildActivity(AlbumActivity.class).setup().get();
            // Polls for up to 500 single idle rounds until need_update is stored, before opening
            // Settings.
            for (int i = 0; i < 500 && !gallery.getSharedPreferences("update_info", Context.MODE_PRIVATE).contains("need_update"); i++) {
                idle(1);
            }
            // The badge is looked up from the root view of the settings page.
            return pickSettings().getRootView().findViewById(R.id.iv_need_update_setting).getVisibility();
        } finally {
            server.stop();
        }
    }

    @Test
    public void updateBadgeShowsForANewerVersionOnly() throws Exception {
        // Server code 2 shows the badge, while code 1 in the other badge test leaves it hidden.
        assertEquals(View.VISIBLE, badgeWithServerVersion(2));
        // no market app here: the download the server offered
        gallery.findViewById(R.id.ln_setting_update).performClick();
        Intent download = nextStarted();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://127.0.0.1/app.apk", download.getDataString());

        // Registers an activity that resolves the market search; with it in place, the same click
        // opens the market link instead of the download URL.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:" + gallery.getPackageName()));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        shadowOf(gallery.getPackageManager()).addResolveInfoForIntent(market, store);
        gallery.findViewById(R.id.ln_setting_update).performClick();
        assertEquals(market.getDataString(), nextStarted().getDataString());
    }

    @Test
    public void evaluateOpensThePlayPageInABrowserWhenTheStoreLacksTheNamedScreen() throws Exception {
        AlbumActivityTest.installStoreApp();
        openSettings();
        gallery.findViewById(R.id.ln_setting_evaluate).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_dialog_cancel).performClick();
        // Cancel in the rating dialog leads to a VIEW intent with no component, aimed at
        // marketUrl.
        Intent page = nextStarted();
        assertNull(page.getComponent());
        assertEquals(VideoEditorApplication.marketUrl, page.getDataString());
    }

    @Test
    public void updateBadgeStaysHiddenForTheSameVersion() throws Exception {
        assertEquals(View.GONE, badgeWithServerVersion(1));
    }

    @Test
    public void feedbackOpensAMailChooser() throws Exception {
        openSettings();
        gallery.findViewById(R.id.ln_setting_feekback).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real mail intent as EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("1.0"));
    }

    @Test
    public void aboutShowsNameAndVersionAndTermsOpen() throws Exception {
        openSettings();
        gallery.findViewById(R.id.ln_setting_about).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about instanceof AboutDialog);
        assertEquals(gallery.getString(R.string.app_name), ((TextView) about.findViewById(R.id.about_app_name)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.about_version)).getText().toString().contains("1.0"));

        gallery.findViewById(R.id.ln_setting_terms_privacy).performClick();
        Activity terms = started(SettingTermsPrivacyActivity.class);
        assertEquals(gallery.getString(R.string.terms_privacy_text), ((TextView) terms.findViewById(R.id.terms_text)).getText().toString());
    }

    @Test
    public void drawerAboutPageShowsTheVersion() throws Exception {
        openSettings();
        gallery.findViewById(R.id.aboutView).performClick();
        idle(5);
        assertTrue(((TextView) gallery.findViewById(R.id.about_version)).getText().toString().contains("1.0"));
        // The close button is hidden when About is shown inside the drawer.
        assertEquals(View.GONE, gallery.findViewById(R.id.about_close).getVisibility());
    }

    @Test
    public void followButtonsDependOnTheLanguage() throws Exception {
        openSettings();
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.setting_follow_facebook).getVisibility());
        assertEquals(View.GONE, gallery.findViewById(R.id.setting_follow_wechat).getVisibility());
        gallery.findViewById(R.id.setting_follow_youtube).performClick();
        Intent youtube = nextStarted();
        assertEquals(Intent.ACTION_VIEW, youtube.getAction());
        assertTrue(youtube.getDataString().contains("youtube.com"));

        // Switching the default locale before a second openSettings swaps which follow buttons are
        // shown.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        openSettings();
        assertEquals(View.GONE, gallery.findViewById(R.id.setting_follow_facebook).getVisibility());
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.setting_follow_wechat).getVisibility());
        gallery.findViewById(R.id.setting_follow_wechat).performClick();
        // The dialog's decor view is searched recursively for the account text.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(hasText(dialog, VideoEditorPrefs.getAccountWechat()));
    }

    /**
     * Depth-first search. The instanceof check in the loop condition stops the loop before the
     * cast for views that are not groups.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void theGuideShowsOnTheFirstLaunchOnly() throws Exception {
        // The first start in a test opens the guide with isFirst true; the second start in the
        // same test opens none.
        Robolectric.buildActivity(AlbumActivity.class).setup();
        Activity guide = started(FuncGuideActivity.class);
        assertTrue(guide.getIntent().getBooleanExtra("isFirst", false));
        guide.findViewById(R.id.guide_start).performClick();
        assertTrue(guide.isFinishing());

        Robolectric.buildActivity(AlbumActivity.class).setup();
        assertNull(started(FuncGuideActivity.class));
    }
}
