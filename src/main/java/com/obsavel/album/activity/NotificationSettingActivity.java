/*
 * Shows two notification switches whose states live in VideoEditorPrefs. Each switch is set from
 * its stored value when the views are built and writes the new value back to its preference on
 * every toggle. The back row closes the screen.
 */
package com.obsavel.album.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.albumpro.videoslide.galleryphoto.R;
import com.kyleduo.switchbutton.SwitchButton;
import com.obsavel.videoeditor.activity.BaseActivity;
import com.obsavel.videoeditor.tool.VideoEditorPrefs;

public class NotificationSettingActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Holds the activity itself so the anonymous switch listeners can pass it to the preference
	 * setters.
	 */
	private Context context;

	private RelativeLayout backLayout;
	private TextView titleView;

	private SwitchButton versionPushSwitch;
	private SwitchButton momentPushSwitch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification_setting);

		context = this;
		initViews();
	}

	public void initViews() {
		backLayout = (RelativeLayout) findViewById(R.id.rl_back);
		backLayout.setOnClickListener(this);
		findViewById(R.id.iv_back_arrow).setVisibility(View.VISIBLE);

		titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText(getResources().getText(R.string.setting_notification));

		versionPushSwitch = (SwitchButton) findViewById(R.id.bt_setting_version_push_switch);
		// The stored value is applied before the listener is attached, so loading it does not
		// write it straight back.
		versionPushSwitch
				.setChecked(VideoEditorPrefs.isVersionPushMessage(this));
		versionPushSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						VideoEditorPrefs.setVersionPushMessage(context,
								isChecked);
					}
				});

		momentPushSwitch = (SwitchButton) findViewById(R.id.bt_setting_moment_push_switch);
		momentPushSwitch
				.setChecked(VideoEditorPrefs.isMomentPushMessage(this));
		momentPushSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						VideoEditorPrefs.setMomentPushMessage(context,
								isChecked);
					}
				});
	}

	@Override
	public void onClick(View v) {
		// Only the back row is registered with this listener.
		switch (v.getId()) {
		case R.id.rl_back:
			this.finish();
			break;
		}
	}

}
