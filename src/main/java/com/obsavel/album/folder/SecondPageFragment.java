/*
 * Moments page: a list of days with camera photos, opened one day per tap. Each resume first shows
 * the moments already stored, then asks AlbumDbManager to rebuild them from camera photos and
 * shows the list again when the callback comes back through the main-thread handler. showMoments
 * switches between the list and the empty text.
 */
package com.obsavel.album.folder;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albumpro.videoslide.galleryphoto.R;
import com.obsavel.album.adapter.MomentsAdapter;
import com.obsavel.album.db.AlbumDbManager;
import com.obsavel.album.db.ResultCallback;
import com.obsavel.album.vo.MomentsInfo;

import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;


/**
 * The Moments page (drawer Moments, FragmentCache 2): one row per day of camera photos, newest
 * first; a tap opens that day (MomentListFragment). The days are built from the camera photos
 * each time the page shows (AlbumDbManager.initMomentsImages), then listed again.
 */
public class SecondPageFragment extends BaseFragment {

	@ViewInject(R.id.momentsRecycler)
	private RecyclerView recyclerView;

	@ViewInject(R.id.momentsEmptyView)
	private TextView emptyView;

	private MomentsAdapter adapter;

	private Handler handler = new Handler();

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		rootView = inflater.inflate(R.layout.album_fragment_moments, container, false);
		// The ViewInject fields stay null until this injection runs.
		x.view().inject(this, rootView);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		// The adapter gets the same handler, so its work also reaches the main thread.
		adapter = new MomentsAdapter(activity, this, handler);
		adapter.setOnItemClickListener(new MomentsAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				Bundle args = new Bundle();
				// The tapped moment goes to page 10 as a parcelable named "moment".
				args.putParcelable("moment", adapter.moments.get(position));
				activity.changeFragment(10, args, true, 2);
			}

			@Override
			public void onItemLongClick(View view, int position) {
			}
		});
		recyclerView.setAdapter(adapter);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		activity.getSupportActionBar().setTitle(R.string.drawer_moments);
		// The stored list shows right away, so the page is not empty while the rebuild runs.
		showMoments();
		// New camera photos become moments (or join the latest one); the list follows.
		AlbumDbManager.getInstance().initMomentsImages(activity.getApplicationContext(), true, new ResultCallback() {
			@Override
			public void onResult(Object data, Object extra) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The rebuild can finish after the host has changed, so the list is
						// redrawn only while a host is attached.
						if (activity != null) {
							showMoments();
						}
					}
				});
			}
		}, null);
	}

	private void showMoments() {
		List<MomentsInfo> moments = AlbumDbManager.getInstance().getMoments();
		adapter.setMoments(moments);
		// A null or empty list shows the empty text and hides the list.
		boolean empty = moments == null || moments.size() == 0;
		recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
		emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
	}
}
