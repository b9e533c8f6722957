/*
 * Builds the app's title-less confirm, tip, message and file-detail dialogs. Every public form
 * except showDetailDialog goes through show(), which loads the confirm layout, fills the title and
 * message, hides the cancel button when asked and wires both buttons. newDialog() does the window
 * set-up shared by both layouts. The public forms differ in the button texts and the fixed flags
 * they pass: whether cancel is shown, whether back or an outside tap can close the dialog, and
 * whether such a close also calls the cancel listener.
 */
package com.obsavel.videoeditor.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.albumpro.videoslide.galleryphoto.R;
import com.obsavel.album.vo.ImageDetailInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's dialogs, returned already shown. Each has the buttons bt_dialog_ok and
 * bt_dialog_cancel; a button dismisses the dialog and then calls its listener. The first boolean
 * of each form says whether back or a tap outside closes it.
 */
public class DialogUtils {

    /**
     * The only form that relabels the buttons; a null text keeps the layout's own label.
     */
    public static Dialog showConfirmDialog(Context context, String title, String message, String okText, String cancelText,
                                           boolean cancelable, boolean unused, View.OnClickListener ok,
                                           View.OnClickListener cancel, Object unusedObject, boolean unused2) {
        return show(context, title, message, okText, cancelText, true, cancelable, ok, cancel, false);
    }

    /**
     * Cancel button shown with default labels; cancelOnBack is false, so back or an outside tap
     * closes the dialog without calling cancel.
     */
    public static Dialog showConfirmDialog(Context context, String title, String message, boolean cancelable,
                                           View.OnClickListener ok, View.OnClickListener cancel) {
        return show(context, title, message, null, null, true, cancelable, ok, cancel, false);
    }

    /**
     * The cancel button is shown but has no listener, so it only dismisses.
     */
    public static Dialog showConfirmDialog(Context context, String title, String message, boolean cancelable,
                                           View.OnClickListener ok) {
        return show(context, title, message, null, null, true, cancelable, ok, null, false);
    }

    /** A tip with the OK button only. */
    public static Dialog showTipDialog(Context context, String title, String message, boolean cancelable, boolean unused,
                                       View.OnClickListener ok, View.OnClickListener cancel, Object unusedObject,
                                       boolean unused2) {
        // withCancel is false, so only the OK button is visible.
        return show(context, title, message, null, null, false, cancelable, ok, cancel, false);
    }

    /** Back or a tap outside also calls cancel. */
    public static Dialog showCancelableConfirmDialog(Context context, String title, String message, boolean cancelable,
                                                     boolean unused, View.OnClickListener ok, View.OnClickListener cancel) {
        return show(context, title, message, null, null, true, cancelable, ok, cancel, true);
    }

    /**
     * No title, no cancel button and no listener: OK only dismisses.
     */
    public static Dialog showMessageDialog(Context context, String message, boolean cancelable) {
        return show(context, null, message, null, null, false, cancelable, null, null, false);
    }

    /**
     * Always closable by back or an outside tap.
     */
    public static Dialog showMessageDialog(Context context, String message, Object unused, Object unused2) {
        return show(context, null, message, null, null, false, true, null, null, false);
    }

    /** Name, path, size, date and resolution of a file; bt_dialog_rename calls renameListener. */
    public static Dialog showDetailDialog(Context context, ImageDetailInfo info, final View.OnClickListener renameListener) {
        // Detail dialogs can always be closed by back or an outside tap.
        final Dialog dialog = newDialog(context, R.layout.dialog_vbase_detail, true);
        File file = new File(info.path);
        String resolution = "";
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the image header into outWidth and outHeight without
        // allocating pixels; for a video or an unreadable file they stay non-positive and the
        // resolution stays empty.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(info.path, options);
        if (options.outWidth > 0 && options.outHeight > 0) {
            resolution = options.outWidth + "x" + options.outHeight;
        }
        // Uses the device locale, unlike DateUtils; a missing file reports lastModified 0, which
        // shows as the epoch in local time.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(file.lastModified()));
        ((TextView) dialog.findViewById(R.id.tv_dialog_message)).setText(context.getString(R.string.vbase_detail_text,
                file.getName(), info.path, FileUtil.formatSize(file.length(), 1073741824L), date, resolution));
        dialog.findViewById(R.id.bt_dialog_rename).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs, so anything the listener shows
                // appears with this dialog already gone.
                dialog.dismiss();
                if (renameListener != null) {
                    renameListener.onClick(v);
                }
            }
        });
        dialog.findViewById(R.id.bt_dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * requestWindowFeature must come before setContentView, or Android throws. One flag drives
     * both back-press and outside-tap closing, so the two can't differ.
     */
    private static Dialog newDialog(Context context, int layout, boolean cancelable) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        return dialog;
    }

    private static Dialog show(Context context, String title, String message, String okText, String cancelText,
                               boolean withCancel, boolean cancelable, final View.OnClickListener ok,
                               final View.OnClickListener cancel, boolean cancelOnBack) {
        final Dialog dialog = newDialog(context, R.layout.dialog_vbase_confirm, cancelable);
        TextView titleView = (TextView) dialog.findViewById(R.id.tv_dialog_title);
        // isEmpty covers both null and "", and GONE removes the title row from the layout instead
        // of leaving a blank line.
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }
        ((TextView) dialog.findViewById(R.id.tv_dialog_message)).setText(message);
        Button okButton = (Button) dialog.findViewById(R.id.bt_dialog_ok);
        Button cancelButton = (Button) dialog.findViewById(R.id.bt_dialog_cancel);
        // null keeps the label set in the layout.
        if (okText != null) {
            okButton.setText(okText);
        }
        if (cancelText != null) {
            cancelButton.setText(cancelText);
        }
        if (!withCancel) {
            cancelButton.setVisibility(View.GONE);
        }
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button dismisses before calling out, so a null listener still closes the
                // dialog.
                dialog.dismiss();
                if (ok != null) {
                    ok.onClick(v);
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (cancel != null) {
                    cancel.onClick(v);
                }
            }
        });
        // Set only when asked for and when there is a listener. The cancel button calls dismiss(),
        // which does not fire onCancel, so cancel isn't called twice; back or an outside tap
        // cancels and calls it with a null View, so a listener used here must not rely on its
        // argument.
        if (cancelOnBack && cancel != null) {
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    cancel.onClick(null);
                }
            });
        }
        // Shown before returning, so callers get a visible dialog they can dismiss later.
        dialog.show();
        return dialog;
    }
}
