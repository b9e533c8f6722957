package com.obsavel.videoeditor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.albumpro.videoslide.galleryphoto.R;

public class SplashActivity extends BaseActivity {
	private ImageView splashImage;
	private ImageView expressImage;
	/**
	 * Static, so the value survives across splash instances in the same process.
	 */
	private static boolean firstLaunch = true;
	public static boolean isFromPick = false;

	private String tag = "SplashActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		splashImage = (ImageView) findViewById(R.id.img_splash);
		expressImage = (ImageView) findViewById(R.id.img_express);

		if (Intent.ACTION_PICK.equals(getIntent().getAction())) {
			isFromPick = true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// A pick-launched splash that resumes after the first launch closes at once instead of
		// opening MainActivity again.
		if (isFromPick && (!firstLaunch)) {
			finish();
		} else {
			firstLaunch = false;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					ActivityLauncher.start(SplashActivity.this,MainActivity.class);
					SplashActivity.this
							.overridePendingTransition(
									com.facebook.ads.R.layout.abc_alert_dialog_material,
									com.facebook.ads.R.layout.abc_dialog_title_material);

					// Finishing here keeps back from returning to the splash.
					finish();
				}
			}, 100);
		}
	}

}
