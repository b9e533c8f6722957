/*
 * Shows the first-launch guide layout, and its start button closes the guide so the screen below
 * it shows again.
 */
package com.obsavel.videoeditor.activity;

import android.os.Bundle;
import android.view.View;

import com.albumpro.videoslide.galleryphoto.R;

/**
 * The guide shown on the first launch; its button closes it back to the gallery.
 */
public class FuncGuideActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_func_guide);
		findViewById(R.id.guide_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only finishing is needed here, because the guide was opened on top of the
				// gallery.
				finish();
			}
		});
	}
}
