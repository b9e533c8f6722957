/*
 * Builds and wires the settings screen of the album area. onCreateView inflates the layout into
 * the inherited rootView, records an analytics event and calls initViews, which looks up each row
 * and attaches its action: the shortcut toggle writes through AppConfig, and rows open the
 * notification screen, a market or download page, a feedback email, a rating dialog, an about
 * dialog and the terms page. The device language from AppUtils picks the update and rating targets
 * and which set of follow buttons is shown. One shared listener, followClickListener, serves the
 * notifications row and every follow button, telling them apart by view id.
 */
package com.obsavel.album.folder;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.albumpro.videoslide.galleryphoto.R;
import com.kyleduo.switchbutton.SwitchButton;
import com.obsavel.album.activity.NotificationSettingActivity;
import com.obsavel.videoeditor.AppConfig;
import com.obsavel.videoeditor.VideoEditorApplication;
import com.obsavel.videoeditor.activity.AboutDialog;
import com.obsavel.videoeditor.activity.SettingTermsPrivacyActivity;
import com.obsavel.videoeditor.tool.VideoEditorPrefs;
import com.obsavel.videoeditor.util.AppUtils;
import com.obsavel.videoeditor.util.DialogUtils;
import com.umeng.analytics.MobclickAgent;

import org.xutils.x;
import org.xvideo.videoeditor.database.ConfigServer;

public class SettingsFragment extends BaseFragment {

	/**
	 * Its checked state is loaded from AppConfig when the view is built and written back on every
	 * toggle.
	 */
	private SwitchButton switchShortcut;
	private LinearLayout notificationsLayout;
	private LinearLayout evaluateLayout;
	private LinearLayout aboutLayout;
	private RelativeLayout updateLayout;
	private ImageView updateBadge;

	private LinearLayout feedbackLayout;
	private LinearLayout termsLayout;
	private Button facebookButton;
	private Button twitterButton;
	private Button instagramButton;
	private Button youtubeButton;

	/**
	 * These four buttons are shown only when the language is zh-CN, in place of the first three
	 * above; the youtube button keeps its layout visibility in both cases.
	 */
	private Button qqButton;
	private Button wechatButton;
	private Button sinaButton;
	private Button youkuButton;

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		// Must come before initViews, since every lookup there goes through rootView; attachToRoot
		// is false because the fragment's view is added to the container by the fragment manager.
		rootView = inflater.inflate(R.layout.album_fragment_settings, container, false);
		x.view().inject(this,rootView);

		// Logged each time the view is created, so coming back to this fragment after its view was
		// destroyed logs it again.
		MobclickAgent.onEvent(getActivity(), "Sidebar_click_settings");
		initViews();

		return rootView;
	}

    private void initViews() {
		switchShortcut = (SwitchButton) rootView.findViewById(R.id.bt_setting_shortcut_switch);
		// The stored value is applied before the listener is attached, so loading it does not call
		// setShortcutEnabled with the value it just read.
		switchShortcut.setChecked(AppConfig.isShortcutEnabled(activity));
		switchShortcut.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				AppConfig.setShortcutEnabled(activity,b);
			}
		});
		notificationsLayout = (LinearLayout) rootView.findViewById(R.id.ln_setting_notifications);
		// Shares followClickListener with the follow buttons; this row is matched by its own id in
		// that switch.
		notificationsLayout.setOnClickListener(followClickListener);


		evaluateLayout = (LinearLayout) rootView.findViewById(R.id.ln_setting_evaluate);
		// Starts hidden, and a GONE view takes no taps, so the rating listener attached below only
		// runs while the row is visible.
		evaluateLayout.setVisibility(View.GONE);

		aboutLayout = (LinearLayout) rootView.findViewById(R.id.ln_setting_about);

		updateLayout = (RelativeLayout) rootView.findViewById(R.id.ln_setting_update);
		updateBadge = (ImageView) rootView.findViewById(R.id.iv_need_update_setting);


		feedbackLayout = (LinearLayout) rootView.findViewById(R.id.ln_setting_feekback);
		termsLayout = (LinearLayout) rootView.findViewById(R.id.ln_setting_terms_privacy);
		// Kept final because the rating dialog's listener reads it later, at tap time, to choose
		// the store target.
		final String language = AppUtils.getLanguage();
		SharedPreferences sharedPreferences = getActivity().getSharedPreferences("update_info",
				Context.MODE_PRIVATE);
		String url;
		// A download URL saved under "app_down_url" wins in both branches; only the fallback
		// differs, a server APK path for zh-CN and the market URL otherwise.
		if (language.equals("zh-CN")) {
			url = sharedPreferences.getString(
					"app_down_url", ConfigServer.SERVER_URL
							+ "/download/X-VideoEditor_latest.apk");
		} else {
			url = sharedPreferences.getString(
					"app_down_url",
					VideoEditorApplication.marketUrl);
		}
		// The badge is only ever made visible here; with no stored flag the default false leaves
		// it as the layout sets it.
		boolean needUpdate = sharedPreferences.getBoolean(
				"need_update", false);
		if (needUpdate) {
			updateBadge.setVisibility(View.VISIBLE);
		}
		updateLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {

				// Searches the market by this app's package name; the url chosen above is used
				// only when nothing resolves this intent.
				String goMarketURL = "market://search?q=pname:" + VideoEditorApplication.appPackageName;
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(goMarketURL));
				// without a market app the download url is opened
				if (intent.resolveActivity(getActivity().getPackageManager()) == null) {
					intent.setData(Uri.parse(url));
				}
				startActivity(intent);
			}
		});
		feedbackLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				MobclickAgent.onEvent(getActivity(), "CLICK_SETTING_EVALUATE_DIALOG_FEEDBACK");
				// Same action as the rating dialog's feedback choice below, logged under the same
				// event name.
				sendFeedbackEmail(getString(R.string.email_report_subject), AppUtils.getFeedbackText(getActivity()));
			}
		});
		evaluateLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				MobclickAgent.onEvent(getActivity(), "CLICK_SETTING_EVALUATE");
				// The first listener sends feedback and the second opens a store page; after the
				// dialog is built, its two buttons get matching labels.
				Dialog  dialog = DialogUtils.showConfirmDialog(getActivity(), getString(R.string.evaluate_title), getString(R.string.rate_please), true, new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						MobclickAgent.onEvent(getActivity(), "CLICK_SETTING_EVALUATE_DIALOG_FEEDBACK");
						sendFeedbackEmail(getString(R.string.email_report_subject), AppUtils.getFeedbackText(getActivity()));
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						MobclickAgent.onEvent(getActivity(), "CLICK_SETTING_EVALUATE_DIALOG_EVALUATE");
						Intent mIntent = new Intent();
						mIntent.setAction("android.intent.action.VIEW");
						// Three targets: zh-CN gets the generic market details link for this
						// package; other languages get the store app's browser activity with
						// marketUrl when that store is available, else the same details link.
						if (language.equals("zh-CN")) {
							mIntent.setData(Uri.parse("market://details?id="
									+ VideoEditorApplication.getInstance().getApplicationContext()
									.getPackageName()));

						} else {
							if (VideoEditorApplication.isGooglePlayAvailable()) {
								mIntent.setClassName("com.android.vending",
										"com.android.vending.AssetBrowserActivity");
								mIntent.setData(Uri.parse(VideoEditorApplication.marketUrl));

							} else {
								mIntent.setData(Uri.parse("market://details?id="
										+ VideoEditorApplication.getInstance().getApplicationContext()
										.getPackageName()));
							}
						}

						// Fall back to the web page when no market app can handle the intent (the
						// package manager checks a named activity too)
						if (getActivity().getPackageManager().resolveActivity(mIntent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
							// Clearing the component is needed because the explicit store activity
							// set above would otherwise still be targeted, now with the web URL.
							mIntent.setComponent(null);
							mIntent.setData(Uri.parse(VideoEditorApplication.marketUrl));
						}
						startActivity(mIntent);
					}
				});

				((Button)dialog.findViewById(R.id.bt_dialog_ok)).setText(R.string.dialog_evaluate_feedback);
				((Button)dialog.findViewById(R.id.bt_dialog_cancel)).setText(R.string.dialog_evaluate_ok);
			}
		});

		aboutLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A new dialog is built on each tap, themed by fade_dialog_style.
				AboutDialog dialog = new AboutDialog(getActivity(), R.style.fade_dialog_style);
				dialog.show();
			}
		});
		termsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), SettingTermsPrivacyActivity.class);
				startActivity(intent);
			}
		});
		facebookButton = (Button) rootView.findViewById(R.id.setting_follow_facebook);
		twitterButton = (Button) rootView.findViewById(R.id.setting_follow_twitter);
		instagramButton = (Button) rootView.findViewById(R.id.setting_follow_instagram);
		youtubeButton = (Button) rootView.findViewById(R.id.setting_follow_youtube);

		qqButton = (Button) rootView.findViewById(R.id.setting_follow_qq);
		wechatButton = (Button) rootView.findViewById(R.id.setting_follow_wechat);
		sinaButton = (Button) rootView.findViewById(R.id.setting_follow_sina);
		youkuButton = (Button) rootView.findViewById(R.id.setting_follow_youku);
		// This reads AppUtils.getLanguage again, apart from the language captured above, so the social buttons
		// and the update and rating targets are chosen by separate checks.
		if ("zh-CN".equals(AppUtils.getLanguage())) {
			facebookButton.setVisibility(View.GONE);
			twitterButton.setVisibility(View.GONE);
			instagramButton.setVisibility(View.GONE);

			qqButton.setVisibility(View.VISIBLE);
			wechatButton.setVisibility(View.VISIBLE);
			sinaButton.setVisibility(View.VISIBLE);
			youkuButton.setVisibility(View.VISIBLE);
		} else {
			facebookButton.setVisibility(View.VISIBLE);
			twitterButton.setVisibility(View.VISIBLE);
			instagramButton.setVisibility(View.VISIBLE);

			qqButton.setVisibility(View.GONE);
			wechatButton.setVisibility(View.GONE);
			sinaButton.setVisibility(View.GONE);
			youkuButton.setVisibility(View.GONE);
		}
		// The QQ entry is hidden in every region
		qqButton.setVisibility(View.GONE);
		// Every follow button gets the listener, hidden ones included; a GONE button cannot be
		// tapped, so only the visible set reaches the switch.
		facebookButton.setOnClickListener(followClickListener);
		twitterButton.setOnClickListener(followClickListener);
		instagramButton.setOnClickListener(followClickListener);
		youtubeButton.setOnClickListener(followClickListener);

		qqButton.setOnClickListener(followClickListener);
		wechatButton.setOnClickListener(followClickListener);
		sinaButton.setOnClickListener(followClickListener);
		youkuButton.setOnClickListener(followClickListener);

	}

	/**
	 * Initialised with the instance, before onCreateView runs, so it is already non-null when
	 * initViews attaches it. Ids with no case are ignored.
	 */
	private View.OnClickListener followClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.ln_setting_notifications:
					MobclickAgent.onEvent(getActivity(), "Setting_click_notification");
					Intent intent = new Intent(getActivity(), NotificationSettingActivity.class);
					startActivity(intent);
					break;
				case R.id.setting_follow_facebook:
					try {
						Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/exampleapp"));
						startActivity(facebookIntent);
					} catch (Exception e) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/exampleapp")));
					}
					break;
				case R.id.setting_follow_twitter:
					openUrl("https://twitter.com/exampleapp");
					break;
				case R.id.setting_follow_instagram:
					openUrl("https://www.instagram.com/exampleapp");
					break;
				case R.id.setting_follow_youtube:
					openUrl("https://www.youtube.com/c/exampleapp");
					break;
				case R.id.setting_follow_qq:
					// Both values come from VideoEditorPrefs and fill the two placeholders of
					// join_qq_group_way, shown as a message dialog instead of a link.
					String qq_key = VideoEditorPrefs.getAccountQqs();
					String qq_content = VideoEditorPrefs.getAccountQqs2();
					String qq_group_msg = String.format(getString(R.string.join_qq_group_way), qq_key, qq_content);
					DialogUtils.showMessageDialog(getActivity(), qq_group_msg, true);
					break;
				case R.id.setting_follow_wechat:
					// One stored value fills the single placeholder of join_wechat_way; like the
					// QQ case it shows text rather than opening a page.
					String wechat_key = VideoEditorPrefs.getAccountWechat();
					String wechat_group_msg = String.format(getString(R.string.join_wechat_way), wechat_key);
					DialogUtils.showMessageDialog(getActivity(), wechat_group_msg, true);
					break;
				case R.id.setting_follow_sina:
					openUrl("http://www.weibo.com/u/1234567890");
					break;
				case R.id.setting_follow_youku:
					openUrl("http://i.youku.com/exampleapp");
					break;
			}
		}
	};

	/**
	 * A null url is skipped silently; otherwise any app that handles a VIEW intent for the url is
	 * launched.
	 */
	private void openUrl(String url) {
		if (url != null) {
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			intent.setData(Uri.parse(url));
			startActivity(intent);
		}
	}

	private void sendFeedbackEmail(String subject, String text) {
		// ACTION_SENDTO with a mailto data URI limits matches to email apps; the chooser lets the
		// user pick one even when a default is set.
		final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.setData(Uri.parse("mailto:support@app.example"));
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		startActivity(Intent.createChooser(emailIntent, getString(R.string.action_feedback_title)));
	}


	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the bar shows this screen's title again whenever the fragment
		// returns to the foreground; activity is the inherited host reference.
		activity.getSupportActionBar().setTitle(R.string.album_Settings);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Adds no items; both menu hooks only defer to the base class.
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
}
