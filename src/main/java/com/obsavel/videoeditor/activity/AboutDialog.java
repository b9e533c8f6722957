/*
 * Builds the About dialog from dialog_about_app: the version line is the about_version string
 * formatted with the app version, the terms link opens SettingTermsPrivacyActivity through the
 * passed context, and the close button dismisses the dialog.
 */
package com.obsavel.videoeditor.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.albumpro.videoslide.galleryphoto.R;
import com.obsavel.videoeditor.util.AppUtils;

/**
 * The About dialog of the settings: app name, version, a link to the terms and a close button.
 */
public class AboutDialog extends Dialog {

	public AboutDialog(final Context context, int themeResId) {
		super(context, themeResId);
		setContentView(R.layout.dialog_about_app);
		((TextView) findViewById(R.id.about_version)).setText(
				context.getString(R.string.about_version, AppUtils.getAppVersion(context)));
		findViewById(R.id.about_terms).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is not dismissed here, so it is still showing when the user returns
				// from the terms screen.
				context.startActivity(new Intent(context, SettingTermsPrivacyActivity.class));
			}
		});
		findViewById(R.id.about_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
