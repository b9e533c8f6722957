/*
 * Shows a splash image, then after 100 ms opens AlbumSelectActivity and closes itself. A launch
 * with ACTION_PICK sets the static isFromPick flag, and the picker is started with
 * FLAG_ACTIVITY_FORWARD_RESULT; in that mode a later onResume of the same instance just finishes
 * it.
 */
package com.obsavel.videoeditor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.albumpro.videoslide.galleryphoto.R;
import com.obsavel.album.activity.AlbumSelectActivity;

public class SplashActivity extends BaseActivity {
	private ImageView splashImage;
	private ImageView expressImage;
	/**
	 * Per splash instance, so every pick launch opens the picker.
	 */
	private boolean firstLaunch = true;
	/**
	 * Static and only ever set to true here, so it stays true for later splash instances in the
	 * same process.
	 */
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

		// The first resume always schedules the picker; in pick mode any later resume closes the
		// splash.
		if (isFromPick && (!firstLaunch)) {
			finish();
		} else {
			firstLaunch = false;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// The picker's result goes straight to the app that asked for the pick.
					Intent intent = new Intent(SplashActivity.this, AlbumSelectActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
					startActivity(intent);
					SplashActivity.this
							.overridePendingTransition(
									R.anim.fade_in,
									R.anim.fade_out);

					// Finishing removes the splash, so back from the picker does not return to it.
					finish();
				}
			}, 100);
		}
	}

}
