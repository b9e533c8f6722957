/*
 * Exercises the small UI helpers of the tool package under Robolectric: the custom toast, the
 * progress and loading dialogs, the mSeekbar touch mapping, ScreenWidthDialog sizing and the
 * one-time tip popup. Each test starts from a fresh blank Activity made in setUp, which supplies
 * the context and window that the dialogs and popups attach to. ShadowToast and the application
 * shadow record every toast shown, so the tests read back the text and duration of the latest one
 * and count how many appeared.
 */
package com.obsavel.videoeditor.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.albumpro.videoslide.galleryphoto.R;
import com.obsavel.album.TestMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToolDialogsTest {

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        TestMedia.reset();
        activity = Robolectric.setupActivity(Activity.class);
    }

    /**
     * The toast uses a custom layout, so its text is read from tv_toast_content inside the toast's
     * view rather than from the toast itself.
     */
    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast_content)).getText().toString();
    }

    @Test
    public void toastsShowTextAndResourcesAndALongOneStays() throws Exception {
        ToastHelper.show("Saved");
        assertEquals("Saved", toastText());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());

        // A trailing argument of 1 here, and a 3000 ms duration in the next call, both give
        // LENGTH_LONG.
        ToastHelper.showResource(R.string.error_sd, -1, 1);
        assertEquals(activity.getString(R.string.error_sd), toastText());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        ToastHelper.showResource(R.string.error_sd, 3000);
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        // 6000 ms: shown long, then re-shown every 100 ms for the 2500 ms beyond (25 times)
        int before = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size();
        // The count taken beforehand keeps toasts from earlier calls out of the tally; 26 is the
        // first showing plus the 25 re-shows.
        ToastHelper.showToast("Not enough space", -1, 6000);
        // Waits up to 200 × 50 ms, ten seconds, because the re-shows come from a timer and not
        // from the test thread.
        for (int i = 0; i < 200 && shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size() < before + 26; i++) {
            Thread.sleep(50);
        }
        assertEquals(before + 26, shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size());
        assertEquals("Not enough space", toastText());
    }

    @Test
    public void progressWheelShowsTheDefaultOrTheBlueWheel() {
        // show returns the dialog without showing it, so the test calls show itself.
        ProgressWheelDialog wheel = ProgressWheelDialog.show(activity);
        assertFalse(wheel.isShowing());
        wheel.show();
        assertTrue(wheel.isShowing());
        assertEquals(View.VISIBLE, wheel.findViewById(R.id.progress_wheel).getVisibility());
        assertEquals(View.GONE, wheel.findViewById(R.id.progress_wheel_blue).getVisibility());
        // A dim amount of 0 leaves the screen behind the wheel undimmed.
        assertEquals(0f, wheel.getWindow().getAttributes().dimAmount, 0f);

        ProgressWheelDialog blue = ProgressWheelDialog.showBlueWheel(activity);
        assertEquals(View.GONE, blue.findViewById(R.id.progress_wheel).getVisibility());
        assertEquals(View.VISIBLE, blue.findViewById(R.id.progress_wheel_blue).getVisibility());
    }

    @Test
    public void loadingDialogShowsItsMessage() {
        LoadingDialog loading = new LoadingDialog(activity, "Loading");
        loading.show();
        assertEquals("Loading", ((TextView) loading.findViewById(R.id.tips_loading_msg)).getText().toString());
    }

    @Test
    public void seekBarReportsTheTouchedValueAfterItsFirstMeasure() {
        mSeekbar bar = new mSeekbar(activity, Robolectric.buildAttributeSet().build());
        // The bar maps a touch's x to a value through its measured width, so it must be measured
        // before any touch arrives.
        bar.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        bar.setMax(10);
        bar.setTouchable(true);
        final float[] started = {-1};
        bar.setmOnSeekBarChangeListener(new mSeekbar.SeekBarListener() {
            public void onProgressChanged(float value) {
            }

            public void onStartTracking(float value) {
                started[0] = value;
            }

            public void onStopTracking(float value) {
            }
        });
        // Touching x 200 on a 500 px bar with max 10 gives 200 / 500 × 10 = 4 when tracking
        // starts; y 30 is the middle of the 60 px height.
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 30, 0));
        assertEquals(4f, started[0], 0.001f);
    }

    /**
     * Shows a ScreenWidthDialog with a real layout and returns the width its window attributes
     * were set to.
     */
    private int dialogWidth() {
        ScreenWidthDialog dialog = new ScreenWidthDialog(activity, R.style.fade_dialog_style);
        dialog.setContentView(R.layout.album_pop_rename_file);
        dialog.show();
        return dialog.getWindow().getAttributes().width;
    }

    @Test
    public void screenWidthDialogSpansTheScreenLessItsMargins() {
        Resources res = activity.getResources();
        // The expected width is the screen width less one side margin on each side.
        int expected = res.getDisplayMetrics().widthPixels - 2 * res.getDimensionPixelSize(R.dimen.dialog_side_margin);
        assertEquals(expected, dialogWidth());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void screenWidthDialogIsHalvedOnATablet() {
        // The xlarge qualifier gives a tablet-size screen, where the same width is halved with
        // integer division.
        Resources res = activity.getResources();
        int expected = (res.getDisplayMetrics().widthPixels - 2 * res.getDimensionPixelSize(R.dimen.dialog_side_margin)) / 2;
        assertEquals(expected, dialogWidth());
    }

    @Test
    public void editTipPopsUpOnceOverALaidOutAnchor() {
        Button anchor = new Button(activity);
        FrameLayout root = new FrameLayout(activity);
        root.addView(anchor, new FrameLayout.LayoutParams(200, 100));
        activity.setContentView(root);
        // Idling lets the root lay out, so the anchor has a size and position for the tip to sit
        // below.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // With fresh preferences the tip is allowed.
        assertTrue(VideoEditorPrefs.shouldShowVideoEditNewFunction(activity));
        PopupWindow tip = PopupTipHelper.showTipBelow(activity, anchor, R.string.tips_video_edit_new_function, 0, 0, 2, null);
        assertTrue(tip.isShowing());
        TextView text = (TextView) tip.getContentView().findViewById(R.id.textView_poptipscenter);
        // The tip's string is shown as HTML, so the expected text is the same string passed
        // through Html.fromHtml.
        assertEquals(Html.fromHtml(activity.getString(R.string.tips_video_edit_new_function)).toString(), text.getText().toString());
        // Showing the tip clears the flag, so the tip appears only once.
        assertFalse(VideoEditorPrefs.shouldShowVideoEditNewFunction(activity));

        anchor.setVisibility(View.INVISIBLE);
        // An invisible anchor gets no popup, and showTipBelow returns null.
        assertNull(PopupTipHelper.showTipBelow(activity, anchor, R.string.tips_video_edit_new_function, 0, 0, 2, null));
    }
}
