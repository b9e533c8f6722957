/*
 * Binds image and video items into a RecyclerView grid of square tiles whose thumbnails load
 * through LocalImageBinder. The thumbnail decode size follows the column count. The constructor
 * assumes three columns across the screen width and decodes at half the tile side, and
 * updateSpanCount rebuilds the options for a new count and width. Selection overlays follow the
 * BaseFragment's selectMode, while the adapter's own flag, set by setSelectMode, decides whether
 * taps reach the listener. setImages stores the list without notifying, so the caller must trigger
 * the redraw.
 */
package com.obsavel.album.adapter;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albumpro.videoslide.galleryphoto.R;
import com.obsavel.album.common.AlbumFileUtil;
import com.obsavel.album.common.AlbumState;
import com.obsavel.album.folder.BaseFragment;
import com.obsavel.album.vo.ImageDetailInfo;

import java.util.ArrayList;

import localimage.LocalImageBinder;

import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageOptions;

public class ImageGridAdapter extends RecyclerView.Adapter {

	/**
	 * Holds the tile's views; the check mark, tint and video badge start hidden until bindContent
	 * sets them.
	 */
	public static class GridViewHolder extends RecyclerView.ViewHolder {
        ImageView picView, videoView, selectedView;
        TextView timeView;
        LinearLayout selectBackView;

        public GridViewHolder(View itemView) {
            super(itemView);
            picView = (ImageView) itemView.findViewById(R.id.picView);
            timeView = (TextView) itemView.findViewById(R.id.timeView);
            videoView = (ImageView) itemView.findViewById(R.id.videoView);
            selectedView = (ImageView) itemView.findViewById(R.id.selectedView);
            selectBackView = (LinearLayout) itemView.findViewById(R.id.selectBackView);
            selectedView.setVisibility(View.INVISIBLE);
            selectBackView.setVisibility(View.GONE);
            videoView.setVisibility(View.INVISIBLE);
        }
    }
	
	public ArrayList<ImageDetailInfo> images;
	/**
	 * Public and replaced by updateSpanCount, so only tiles bound afterwards decode at the new
	 * size.
	 */
	public ImageOptions displayOptions;
	private BaseFragment selectConfig;
    private OnItemClickListener listener;
	private int lastPosition = -1;

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItem((GridViewHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		return createItemHolder(viewGroup, i);
	}

	/**
	 * spanCount is declared further down, but its initializer of 3 runs before this body. For
	 * example, a screenWidth of 1080 with dip2px(2.0F) returning 4 gives (1080 - 4) / 3 = 358, so
	 * thumbnails decode at 179 by 179 in RGB_565 and are auto-rotated.
	 */
	public ImageGridAdapter(BaseFragment selectConfig){
		this.selectConfig = selectConfig;
		itemSize = (AlbumState.screenWidth - DensityUtil.dip2px(2.0F))/spanCount;
		displayOptions = new ImageOptions.Builder()
				.setSize(itemSize/2, itemSize/2)
				.setImageScaleType(ImageView.ScaleType.CENTER_CROP)
				.setCrop(true)
				.setAutoRotate(true)
				.setConfig(Bitmap.Config.RGB_565)
				.setLoadingDrawableId(R.drawable.default_back)
				.setFailureDrawableId(R.drawable.default_back)
				.build();
	}

	public void setImages(ArrayList<ImageDetailInfo> images){
		this.images = images;
	}
	
	private int spanCount = 3;
	/**
	 * Separate from selectConfig.selectMode: this flag only blocks click forwarding, and the other
	 * only drives the overlays.
	 */
	private boolean selectMode = false;

	private int itemSize;
	
	/**
	 * Recomputes the tile side from the given width, e.g. 4 columns: (width - DensityUtil.dip2px(2.0F)) / 4.
	 * From now on images decode at the full tile size. Views already bound are not rebound here.
	 */
	public void updateSpanCount(int spanCount,int width){
		this.spanCount = spanCount;
		this.itemSize = (width - DensityUtil.dip2px(2.0F))/spanCount;
		displayOptions = new ImageOptions.Builder()
				.setSize(itemSize, itemSize)
				.setImageScaleType(ImageView.ScaleType.CENTER_CROP)
				.setCrop(true)
				.setAutoRotate(true)
				.setConfig(Bitmap.Config.RGB_565)
				.setLoadingDrawableId(R.drawable.default_back)
				.setFailureDrawableId(R.drawable.default_back)
				.build();
	}
	
	public void setSelectMode(boolean select){
		selectMode = select;
	}

	public GridViewHolder createItemHolder(ViewGroup parent, int viewType) {
		 View itemView = LayoutInflater.from(parent.getContext())
	                .inflate(R.layout.album_adapter_folder_list_item, parent, false);
	        return new GridViewHolder(itemView);
	}

	public void bindItem(GridViewHolder holder, int position) {
		// A null entry is skipped entirely, with no content and no click handlers bound.
		final ImageDetailInfo image = images.get(position);
		if (image != null) {
			bindContent(position, holder, image);
			if (listener != null) {
				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// While the adapter's own select mode is on, the tap is swallowed here
						// instead of being forwarded.
						if (!selectMode) {
							int position = holder.getLayoutPosition();
							listener.onItemClick(holder.itemView, position);
						}
					}
				});

				holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if (!selectMode) {
							int position = holder.getLayoutPosition();
							listener.onItemLongClick(holder.itemView, position);
						}
						// The long press is not consumed, so the framework may also deliver a
						// click on release, and the click handler above filters that click the
						// same way.
						return false;
					}
				});
			}

		}
	}

	private void bindContent(int position, GridViewHolder holder, ImageDetailInfo image) {
		holder.timeView.setTag(image);
		// Only a non-empty path is loaded; a null or empty path shows the empty_photo drawable
		// instead, and no other view is changed.
		if (image.path != null && !image.path.equals("")) {
			// type 0 is a video; its duration is only shown in the three-column grid
			if(image.type == 0 && spanCount == 3){
				holder.timeView.setVisibility(View.VISIBLE);
				holder.videoView.setVisibility(View.VISIBLE);
				holder.timeView.setText(AlbumFileUtil.formatDuration(image.duration));
			} else {
				holder.timeView.setVisibility(View.INVISIBLE);
				holder.videoView.setVisibility(View.INVISIBLE);
			}

			// Only selectState 1 is drawn as selected; outside select mode both overlays are
			// hidden, so reused tiles carry no old mark.
			if(selectConfig.selectMode){
				holder.selectedView.setVisibility(View.VISIBLE);

				if(image.selectState == 1){
					holder.selectedView.setImageResource(R.drawable.ic_check);
					holder.selectBackView.setVisibility(View.VISIBLE);
				} else {
					holder.selectedView.setImageResource(R.drawable.ic_unselected);
					holder.selectBackView.setVisibility(View.GONE);
				}
			} else {
				holder.selectedView.setVisibility(View.GONE);
				holder.selectBackView.setVisibility(View.GONE);
			}

			if (Build.VERSION.SDK_INT >= 21) {
				// The name is unique per position, e.g. "transitionName7", so a shared-element
				// transition can find the tile; the call needs API 21.
				setTransitionName(holder.picView, "transitionName" + position);
			}

			holder.picView.setVisibility(View.VISIBLE);

			LocalImageBinder.bind(holder.picView, image.path, displayOptions);
		} else {
			holder.picView.setImageResource(R.drawable.empty_photo);
		}
	}


	@TargetApi(21)
	public void setTransitionName(ImageView imageView, String name) {
		imageView.setTransitionName(name);

	}
	
	public interface OnItemClickListener {

        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);

    }
	
	public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

	public int getItemCount() {
		return images == null ? 0 : images.size();
	}

}
