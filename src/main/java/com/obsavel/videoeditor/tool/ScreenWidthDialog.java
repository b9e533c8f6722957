/*
 * Dialog that resizes its window after every setContentView overload, to the screen width less a
 * side margin on each side, halved on tablets.
 */
package com.obsavel.videoeditor.tool;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.albumpro.videoslide.galleryphoto.R;
import com.obsavel.videoeditor.util.AppUtils;

public class ScreenWidthDialog extends Dialog {
    public ScreenWidthDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        applyWidth(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        applyWidth(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        applyWidth(this);
    }

    public void applyWidth(Dialog dialog) {
        // Passes true, so tablets get the halved width; applyWidthWithTablet with false keeps the
        // full width there.
        applyWidthWithTablet(dialog, true);
    }

    public void applyWidthWithTablet(Dialog dialog, boolean isTabletAsPhone) {
        Context context = dialog.getContext();
        // Read when content is set; later screen size changes do not resize the dialog here.
        int width = context.getResources().getDisplayMetrics().widthPixels;
        // Example: a 1080 px screen with a 48 px margin gives 984 px, or 492 px on a tablet.
        int dialogWidth = width - (context.getResources().getDimensionPixelSize(R.dimen.dialog_side_margin) * 2);
        if (AppUtils.isTablet(context) && isTabletAsPhone) {
            dialogWidth /= 2;
        }
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = dialogWidth;
        dialog.getWindow().setAttributes(lp);
    }
}
