/*
 * Rate-us page with two buttons: one opens the app's listing in a store app, falling back to the
 * web store page; the other starts a feedback email with a fixed subject and device text.
 */
package com.obsavel.album.folder;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.albumpro.videoslide.galleryphoto.R;
import com.obsavel.videoeditor.VideoEditorApplication;
import com.obsavel.videoeditor.util.AppUtils;

/**
 * Page 5, rate us: the store page or a feedback mail.
 */
public class FifthPageFragment extends BaseFragment {

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		rootView = inflater.inflate(R.layout.album_fragment_rate_us, container, false);
		rootView.findViewById(R.id.rate_us_store).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The market scheme opens the store app's listing for this package.
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + getActivity().getPackageName()));
				// Without a store app the web page of the store opens.
				if (intent.resolveActivity(getActivity().getPackageManager()) == null) {
					// Only the data Uri changes; the action stays VIEW, so a browser can open the
					// web page.
					intent.setData(Uri.parse(VideoEditorApplication.marketUrl));
				}
				startActivity(intent);
			}
		});
		rootView.findViewById(R.id.rate_us_feedback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// SENDTO with a mailto Uri offers only apps that handle mailto, so the chooser
				// shows only email apps.
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@app.example"));
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_report_subject));
				// The body text comes from AppUtils.getFeedbackText for the current activity.
				intent.putExtra(Intent.EXTRA_TEXT, AppUtils.getFeedbackText(getActivity()));
				startActivity(Intent.createChooser(intent, getString(R.string.action_feedback_title)));
			}
		});
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The title is set on every resume, because other pages set their own title in the shared
		// action bar.
		activity.getSupportActionBar().setTitle(R.string.drawer_rate_us);
	}
}
