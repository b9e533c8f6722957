/*
 * About page: shows the app version in a formatted string and opens the terms screen. It reuses
 * the about dialog's layout as a page.
 */
package com.obsavel.album.folder;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albumpro.videoslide.galleryphoto.R;
import com.obsavel.videoeditor.activity.SettingTermsPrivacyActivity;
import com.obsavel.videoeditor.util.AppUtils;

/**
 * Page 6, the drawer's About: app name, version and the terms link.
 */
public class SixthPageFragment extends BaseFragment {

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		rootView = inflater.inflate(R.layout.dialog_about_app, container, false);
		((TextView) rootView.findViewById(R.id.about_version)).setText(
				getString(R.string.about_version, AppUtils.getAppVersion(getActivity())));
		rootView.findViewById(R.id.about_terms).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), SettingTermsPrivacyActivity.class));
			}
		});
		// The dialog's close button has no use on a page, so it is hidden.
		rootView.findViewById(R.id.about_close).setVisibility(View.GONE);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		activity.getSupportActionBar().setTitle(R.string.drawer_about);
	}
}
