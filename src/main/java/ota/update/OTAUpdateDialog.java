/*
 * Shows a full-screen update prompt that opens a Play Store page when its update button is tapped.
 * The static show reads a boolean "ota_force_update" from the "extra" preferences and only then
 * builds a non-cancelable dialog. The instance show and hide both post their work to the
 * activity's UI thread. The layout and button are found by resource name at runtime, and onClick
 * compares against the same name lookup.
 */
package ota.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.appadx.core.AppADXPrefManager;

public class OTAUpdateDialog implements View.OnClickListener {

    private Activity activity;
    /**
     * Created lazily on the first show and reused on later calls, so it stays null until show has
     * run on the UI thread.
     */
    private Dialog mDialog;

    public OTAUpdateDialog(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Returns before the dialog is visible, because the work is posted to the UI thread;
     * isCancelable takes effect only on the call that first creates the dialog.
     */
    public OTAUpdateDialog show(final boolean isCancelable) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mDialog == null) {
                    mDialog = new Dialog(activity);
                    mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    mDialog.setContentView(getView());
                    mDialog.setCanceledOnTouchOutside(isCancelable);
                    mDialog.setCancelable(isCancelable);
                }

                Window window = mDialog.getWindow();
                if (window != null) {
                    // A transparent window background with MATCH_PARENT width and height makes the
                    // inflated layout cover the whole screen.
                    window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    WindowManager.LayoutParams lp = window.getAttributes();
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                    window.setAttributes(lp);
                }

                mDialog.show();
            }
        });

        return this;
    }

    public boolean isShowing() {
        // Reports false before the first show has created the dialog.
        return mDialog != null ? mDialog.isShowing() : false;
    }

    public OTAUpdateDialog hide() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isShowing() && mDialog != null) {
                    mDialog.dismiss();
                }
            }
        });

        return this;
    }

    /**
     * getIdentifier returns 0 when a name is not found, so the layout "layout_dialog_ota" and the
     * id "button_update" must exist for inflation and findViewById to succeed.
     */
    private View getView() {
        // получаем id layout по имени
        int updateLayoutId = getActivity().getResources().getIdentifier("layout_dialog_ota", "layout", getActivity().getPackageName());
        View v = LayoutInflater.from(getActivity()).inflate(updateLayoutId, null, false);
        // и задаем листнер на главную кнопку
        v.findViewById(getActivity().getResources().getIdentifier("button_update", "id", getActivity().getPackageName())).setOnClickListener(this);

        return v;
    }

    /**
     * Returns null when the flag is false or missing, so callers must null-check the result; when
     * shown, the dialog cannot be dismissed by back press or an outside touch.
     */
    public static OTAUpdateDialog show(Activity activity) {
        // берем настройку принудительного обновления
        boolean isForceUpdate = AppADXPrefManager.with(activity).getGPref("extra").getBoolean("ota_force_update", false);
        // если не установлено форсировать обновление то пропускаем всю логику
        if (!isForceUpdate)
            return null;

        OTAUpdateDialog dialog = new OTAUpdateDialog(activity);
        dialog.show(false);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        // Resolves the id by name, matching the lookup that attached this listener in getView.
        boolean isButtonUpdate = v.getId() == getActivity()
                .getResources()
                .getIdentifier("button_update", "id", getActivity().getPackageName());
        if (isButtonUpdate) {
            try {
                // держим ссылку в строке на актуальное приложение в плее гугла
                final String url = "https://play.google.com/store/apps/details?id=com.photogallery.galleryvideo.photoslideshow&referrer=utm_source%3Dtt07";
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // запускаем в новой задаче
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // и немедленно стартуем активити
                getActivity().startActivity(i);
            } catch (Exception ex) {
                // Failures from startActivity, such as no app able to open the link, are only
                // printed, and the dialog stays open.
                ex.printStackTrace();
            }

        }
    }
}
