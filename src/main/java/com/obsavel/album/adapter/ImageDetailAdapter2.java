/*
 * Feeds an AdapterView with square image and video tiles and recycles row views through a holder
 * stored in the view's tag. Each getView call sizes the tile from the current screen width, adds a
 * duration badge for videos and draws selection marks when the shared ImageSelectionState is in
 * select mode. It then loads the picture through LocalImageBinder at a fixed 80 dp square.
 * setImages swaps the list and requests a full redraw.
 */
package com.obsavel.album.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albumpro.videoslide.galleryphoto.R;
import com.obsavel.album.common.AlbumFileUtil;
import com.obsavel.album.common.AlbumState;
import com.obsavel.album.folder.ImageSelectionState;
import com.obsavel.album.vo.ImageDetailInfo;

import java.util.List;

import localimage.LocalImageBinder;

import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageOptions;

public class ImageDetailAdapter2 extends BaseAdapter {
	public List<ImageDetailInfo> images;
	public int mode = 0;
	private ImageOptions displayOptions;
	private LayoutInflater inflater;
	private ImageSelectionState selectConfig;
	private Context context;

	/**
	 * Thumbnails decode as a square of dip2px(80.0F) pixels regardless of tile size,
	 * center-cropped, with default_back shown while loading and on failure.
	 */
	public ImageDetailAdapter2(Context context, ImageSelectionState selectConfig){
		this.context = context;
		this.selectConfig = selectConfig;
		inflater = LayoutInflater.from(context);
		int size = DensityUtil.dip2px(80.0F);
		displayOptions = new ImageOptions.Builder()
				.setSize(size, size)
				.setImageScaleType(ImageView.ScaleType.CENTER_CROP)
				.setCrop(true)
				.setLoadingDrawableId(R.drawable.default_back)
				.setFailureDrawableId(R.drawable.default_back)
				.build();
	}

	public void setImages(List<ImageDetailInfo> images){
		this.images = images;
		notifyDataSetChanged();
	}
	
	/**
	 * Kept in the row view's tag so recycled views skip the findViewById lookups.
	 */
	static class ImageViewHolder{
		ImageView picView,videoView,selectedView;
		TextView timeView;
		LinearLayout selectBackView;
	}
	
	private int itemSize;

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Tile side is (screen width minus DensityUtil.dip2px(10.0F)) / 3. It is recomputed on every call, so
		// it follows changes to AlbumState.screenWidth.
		itemSize = (AlbumState.screenWidth - DensityUtil.dip2px(10.0F))/3;
		
		ImageViewHolder holder = null;
		
		if(view == null){
			// The view is inflated without a parent, so its layout params are set by hand to make
			// the tile a square of itemSize.
			view = inflater.inflate(R.layout.album_adapter_folder_list_item,null);
			// For example, a screenWidth of 1080 with dip2px(10.0F) returning 30 gives (1080 - 30)
			// / 3 = 350 pixels per side.
			view.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));

			holder = new ImageViewHolder();
			holder.picView = (ImageView) view.findViewById(R.id.picView);
			holder.timeView = (TextView) view.findViewById(R.id.timeView);
			holder.videoView = (ImageView) view.findViewById(R.id.videoView);
			holder.selectedView = (ImageView) view.findViewById(R.id.selectedView);
			holder.selectBackView = (LinearLayout) view.findViewById(R.id.selectBackView);

			view.setTag(holder);
		} else {
			// Recycled views are resized as well, because itemSize may differ from its value when
			// they were created.
			view.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));
			holder = (ImageViewHolder) view.getTag();
		}
		
		// position must be below getCount; a null list gives a count of zero, so this line is not
		// reached.
		ImageDetailInfo image = images.get(position);
		holder.timeView.setTag(image);

		// type 0 is a video
		if(image.type == 0){
			holder.timeView.setVisibility(View.VISIBLE);
			holder.videoView.setVisibility(View.VISIBLE);
			holder.timeView.setText(AlbumFileUtil.formatDuration(image.duration));
		} else {
			holder.timeView.setVisibility(View.INVISIBLE);
			holder.videoView.setVisibility(View.INVISIBLE);
		}

		// The overlays are cleared first, so a recycled view outside select mode keeps no check
		// mark from an earlier item.
		holder.selectedView.setVisibility(View.INVISIBLE);
		holder.selectBackView.setVisibility(View.GONE);

		if(selectConfig.selectMode){
			holder.selectedView.setVisibility(View.VISIBLE);
			
			// Only selectState 1 draws the check mark and the tint.
			if(image.selectState == 1){
				holder.selectedView.setImageResource(R.drawable.ic_check);
				holder.selectBackView.setVisibility(View.VISIBLE);
			} else {
				holder.selectedView.setImageResource(R.drawable.ic_unselected);
				holder.selectBackView.setVisibility(View.GONE);
			}
		}

		if (Build.VERSION.SDK_INT >= 21) {
			// Each tile gets a name unique to its position, e.g. "transitionName4" at position 4,
			// so a shared-element transition can pair it with a view of the same name; the call
			// exists only from API 21.
			setTransitionName(holder.picView, "transitionName" + position);
		}

		holder.picView.setVisibility(View.VISIBLE);
		LocalImageBinder.bind(holder.picView, image.path, displayOptions);

		return view;
	}

	@TargetApi(21)
	public void setTransitionName(ImageView imageView, String name) {
		imageView.setTransitionName(name);

	}

	public int getCount() {
		return images != null ? images.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

}
