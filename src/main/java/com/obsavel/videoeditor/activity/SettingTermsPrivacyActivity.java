/*
 * Shows the terms of use and privacy text from a fixed layout, with no logic of its own.
 */
package com.obsavel.videoeditor.activity;

import android.os.Bundle;

import com.albumpro.videoslide.galleryphoto.R;

/**
 * Shows the terms of use and the privacy text.
 */
public class SettingTermsPrivacyActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms_privacy);
	}
}
