/*
 * First page of the picker: a two-column grid of media folders with cover, name and item count.
 * The folder list is loaded once per view creation through AlbumImageManager with a loading view
 * shown; the result is stored in folders and the grid redrawn on the main thread. A tap passes the
 * folder to the host, which shows page 7.
 */
package com.obsavel.album.folder;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.albumpro.videoslide.galleryphoto.R;
import com.obsavel.album.db.AlbumImageManager;
import com.obsavel.album.db.ResultCallback;
import com.obsavel.album.vo.ImageInfo;

import java.util.List;

import localimage.LocalImageBinder;

import org.xutils.image.ImageOptions;

/**
 * Page 1 of the picker: the folders with media; a tap opens the folder's grid (page 7).
 */
public class PhotoPage extends ImageSelectionState {
	/**
	 * Null until the load returns; getCount treats null as an empty grid.
	 */
	private List<ImageInfo> folders;
	/**
	 * Created with the fragment on the main thread, so runnables posted to it update the grid
	 * there.
	 */
	private Handler handler = new Handler();
	private BaseAdapter adapter;

	@Override
	protected View onCreateView(final LayoutInflater inflater, ViewGroup container) {
		// The grid is built in code, so there is no layout file for this page.
		GridView grid = new GridView(getActivity());
		grid.setNumColumns(2);
		rootView = grid;
		final ImageOptions options = new ImageOptions.Builder().setImageScaleType(ImageView.ScaleType.CENTER_CROP)
				.setLoadingDrawableId(R.drawable.default_back).setFailureDrawableId(R.drawable.default_back).build();
		adapter = new BaseAdapter() {
			public int getCount() {
				return folders != null ? folders.size() : 0;
			}

			public Object getItem(int position) {
				return folders.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View view, ViewGroup parent) {
				// Rows are reused: a recycled view keeps its layout, and only its texts and
				// picture are set again.
				if (view == null) {
					view = inflater.inflate(R.layout.album_adapter_folder_item, parent, false);
				}
				ImageInfo folder = folders.get(position);
				((TextView) view.findViewById(R.id.titleView)).setText(folder.name);
				((TextView) view.findViewById(R.id.countView)).setText(folder.count + "");
				LocalImageBinder.bind((ImageView) view.findViewById(R.id.picView), folder.coverPath, options);
				return view;
			}
		};
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle bundle = new Bundle();
				bundle.putParcelable("folder", folders.get(position));
				// The folder goes to the next page as a parcelable named "folder".
				activity.showFragment(7, bundle, true, 2);
			}
		});
		activity.getLoadingView().setVisibility(View.VISIBLE);
		AlbumImageManager.getInstance().loadImageInfos(activity, true, new ResultCallback() {
			@Override
			public void onResult(final Object data, Object extra) {
				handler.post(new Runnable() {
					public void run() {
						// The cast assumes loadImageInfos delivers a List of ImageInfo.
						folders = (List<ImageInfo>) data;
						adapter.notifyDataSetChanged();
						activity.getLoadingView().setVisibility(View.GONE);
					}
				});
			}
		});
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		activity.getSupportActionBar().setTitle(R.string.app_name);
	}
}
