/*
 * Checks that VideoEditorPrefs reads the bundled properties file and shared preferences, and
 * checks the counters that decide when prompts appear. It also checks that LanguageHelper applies
 * a saved language to the next screen. Robolectric gives each test fresh preferences, so every
 * counter starts from its first call.
 */
package com.obsavel.videoeditor.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obsavel.album.activity.NotificationSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class VideoEditorPrefsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void propertiesFileAndStoredPreferencesAreRead() {
        // These values come from the properties file on the test classpath; an unknown key reads
        // as null.
        assertEquals("http://127.0.0.1:18765", VideoEditorPrefs.getProperty("server_url"));
        assertEquals("000000000", VideoEditorPrefs.getAccountQqs());
        assertNull(VideoEditorPrefs.getProperty("no_such_key"));

        assertTrue(VideoEditorPrefs.isVersionPushMessage(context));
        VideoEditorPrefs.setVersionPushMessage(context, false);
        assertFalse(VideoEditorPrefs.isVersionPushMessage(context));
        // While no export type is stored, the caller's default of 7 comes back.
        assertEquals(7, VideoEditorPrefs.getExportType(context, 7));
        VideoEditorPrefs.setExportType(context, 2);
        assertEquals(2, VideoEditorPrefs.getExportType(context, 7));
    }

    @Test
    public void countersShowPromptsOnTheirTurns() {
        boolean[] evaluate = new boolean[6];
        boolean[] version = new boolean[4];
        // The export-evaluate tip shows on the first call and then every fifth call after it, so
        // calls 1 and 6 return true.
        for (int i = 0; i < evaluate.length; i++) {
            evaluate[i] = VideoEditorPrefs.shouldShowExportEvaluateTips(context);
        }
        // The version prompt for version 20 shows on calls 1 and 4, that is every third call after
        // the first.
        for (int i = 0; i < version.length; i++) {
            version[i] = VideoEditorPrefs.shouldShowAppVersionPrompt(context, 20);
        }
        assertEquals("[true, false, false, false, false, true]", java.util.Arrays.toString(evaluate));
        assertEquals("[true, false, false, true]", java.util.Arrays.toString(version));
        // Storing -1 turns the tip off, so the next call returns false.
        VideoEditorPrefs.setExportEvaluateTips(context, -1);
        assertFalse(VideoEditorPrefs.shouldShowExportEvaluateTips(context));
    }

    @Test
    public void savedLanguageIsAppliedToTheNextScreen() {
        // The test runs in a US locale, so any change must come from the saved setting.
        assertEquals(Locale.US, context.getResources().getConfiguration().locale);
        LanguageHelper.saveLanguage(context, 2);

        // A new activity picks up the saved index 2 as Simplified Chinese when it is created.
        NotificationSettingActivity screen = Robolectric.setupActivity(NotificationSettingActivity.class);

        assertEquals(Locale.SIMPLIFIED_CHINESE, screen.getResources().getConfiguration().locale);
        assertEquals(2, LanguageHelper.getSavedLanguage(context));
    }
}
