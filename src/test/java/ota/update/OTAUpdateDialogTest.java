/*
 * Robolectric tests of OTAUpdateDialog.show against a bare Activity. With "ota_force_update" set
 * to true in the "extra" preferences, show must return a dialog that Back leaves open. Its update
 * button must then launch a Play Store page in a new task. With nothing stored, show must return
 * null, put up no dialog and leave the activity running.
 */
package ota.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OTAUpdateDialogTest {

    @Test
    public void forcedUpdateShowsDialogThatBackDoesNotCloseAndOpensStore() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getSharedPreferences("extra", Context.MODE_PRIVATE).edit()
                .putBoolean("ota_force_update", true).commit();

        OTAUpdateDialog dialog = OTAUpdateDialog.show(activity);
        // Runs the work posted to the main thread, so a dialog shown through a posted call is
        // already up before the checks below.
        ShadowLooper.idleMainLooper();

        assertNotNull(dialog);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        // Back goes to the platform dialog, yet the returned OTAUpdateDialog must still report
        // showing, so a forced update cannot be dismissed this way.
        shown.onBackPressed();
        assertTrue(dialog.isShowing());

        // The id is looked up by name at run time; getIdentifier gives 0 when no id is named
        // button_update, and findViewById then yields null, failing the test.
        int id = activity.getResources().getIdentifier("button_update", "id", activity.getPackageName());
        shown.findViewById(id).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertTrue(started.getDataString().startsWith("https://play.google.com/store/apps/details?id="));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void nothingStoredShowsNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertNull(OTAUpdateDialog.show(activity));
        ShadowLooper.idleMainLooper();
        // Robolectric resets the latest dialog between tests, so null here means this test showed
        // none.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());
    }
}
