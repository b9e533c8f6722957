/*
 * Builds progress dialogs with the CustomProgressDialog theme and the wheel layout, centered on
 * screen, in a default or a blue variant; the caller shows and dismisses them.
 */
package com.obsavel.videoeditor.tool;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.albumpro.videoslide.galleryphoto.R;

/**
 * Built only through the static factories, which do not call show(). Each factory call returns a
 * new dialog; none is kept here, so none outlives its activity.
 */
public class ProgressWheelDialog extends Dialog {
    private Context context = null;


    public ProgressWheelDialog(Context context, int theme) {
        super(context, theme);
    }

    public static ProgressWheelDialog show(Context context) {
        ProgressWheelDialog instance = new ProgressWheelDialog(context, R.style.CustomProgressDialog);
        instance.setContentView(R.layout.view_custom_progress_wheel);
        // The window attributes are edited after setContentView and written back with
        // setAttributes so the change applies.
        WindowManager.LayoutParams lp = instance.getWindow().getAttributes();
        lp.dimAmount = 0f;
        lp.gravity = Gravity.CENTER;
        instance.getWindow().setAttributes(lp);
        // Dim-behind is enabled, but dimAmount 0 leaves the content behind undarkened.
        instance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        return instance;
    }

    public static ProgressWheelDialog showBlueWheel(Context context) {
        ProgressWheelDialog instance = new ProgressWheelDialog(context, R.style.CustomProgressDialog);
        instance.setContentView(R.layout.view_custom_progress_wheel);
        // The layout holds both wheels; this variant hides the default one and shows the blue one.
        instance.findViewById(R.id.progress_wheel).setVisibility(View.GONE);
        instance.findViewById(R.id.progress_wheel_blue).setVisibility(View.VISIBLE);
        WindowManager.LayoutParams lp = instance.getWindow().getAttributes();
        lp.dimAmount = 0f;
        lp.gravity = Gravity.CENTER;
        instance.getWindow().setAttributes(lp);
        instance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        return instance;
    }

}
