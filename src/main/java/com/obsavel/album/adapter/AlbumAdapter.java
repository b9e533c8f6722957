/*
 * Shows album folders as RecyclerView tiles, each with its title, item count and a cover image
 * loaded through LocalImageBinder. setItems replaces the backing list and redraws every row, and
 * getItemCount reports zero until a list is set. Each tile's selection overlay depends on both the
 * mode flag of the BaseFragment passed in and the folder's own selectState. Taps and long presses
 * go to the listener only if one was registered before the row was bound.
 */
package com.obsavel.album.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albumpro.videoslide.galleryphoto.R;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.obsavel.album.common.AlbumState;
import com.obsavel.album.folder.BaseFragment;
import com.obsavel.album.vo.ImageInfo;

import java.util.ArrayList;

import localimage.LocalImageBinder;

import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageOptions;

public class AlbumAdapter extends RecyclerView.Adapter implements FastScrollRecyclerView.SectionedAdapter {

	/**
	 * Caches the tile's child views; the check mark and the selection tint start hidden, so a
	 * fresh tile shows no selection until it is bound.
	 */
	static class FolderViewHolder extends RecyclerView.ViewHolder {
		ImageView picView, selectedView;
		TextView titleView, countView;
		LinearLayout selectBackView;


		public FolderViewHolder(View itemView) {
			super(itemView);
			picView = (ImageView) itemView.findViewById(R.id.picView);
			titleView = (TextView) itemView.findViewById(R.id.titleView);
			countView = (TextView) itemView.findViewById(R.id.countView);
			selectedView = (ImageView) itemView.findViewById(R.id.selectedView);
			selectBackView = (LinearLayout) itemView.findViewById(R.id.selectBackView);
			selectedView.setVisibility(View.INVISIBLE);
			selectBackView.setVisibility(View.GONE);
		}
	}

	/**
	 * Public and replaced wholesale by setItems; getItemCount treats null as an empty list.
	 */
	public ArrayList<ImageInfo> items;
	private ImageOptions displayOptions;
	/**
	 * Only its selectMode flag is read, and only at bind time, so a change of mode appears once
	 * the rows are rebound.
	 */
	private BaseFragment selectConfig;
	private int spanCount = 2;
	private Context context;
	private LayoutInflater inflater;
	private OnItemClickListener listener;

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindItem((FolderViewHolder) holder, position);

	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		return createItemHolder(viewGroup, i);
	}

	public AlbumAdapter(Context context, BaseFragment selectConfig){
		this.context = context;
		this.selectConfig = selectConfig;
		this.inflater = LayoutInflater.from(context);
		
		// spanCount is already 2 here because field initializers run before this body. For
		// example, with screenWidth 1080 and DensityUtil.dip2px(2.0F) returning 4, itemSize is (1080 - 4) / 2 =
		// 538.
		itemSize = (AlbumState.screenWidth - DensityUtil.dip2px(2.0F))/spanCount;

		int imgSize = DensityUtil.dip2px(itemSize);
		// Every cover is center-cropped to a square of imgSize, with default_back shown while
		// loading and when decoding fails.
		displayOptions = new ImageOptions.Builder()
				.setSize(imgSize, imgSize)
				.setImageScaleType(ImageView.ScaleType.CENTER_CROP)
				.setCrop(true)
				.setLoadingDrawableId(R.drawable.default_back)
				.setFailureDrawableId(R.drawable.default_back)
				.build();
	}

	private int itemSize;

	/**
	 * The whole list is replaced, so a full data change is announced.
	 */
	public void setItems(ArrayList<ImageInfo> items){
		this.items = items;
		notifyDataSetChanged();
	}

	public FolderViewHolder createItemHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.album_adapter_folder_item, parent, false);
		return new FolderViewHolder(view);
	}

	/**
	 * Click handlers are attached only when a listener is already set, so a listener set later
	 * affects only rows bound after that call.
	 */
	public void bindItem(FolderViewHolder holder, final int position) {
		bindFolderItem(holder, position);
		if (listener != null) {
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the holder's position at tap time rather than the position captured at
					// bind time, so the index stays correct after items move.
					int position = holder.getLayoutPosition();
					listener.onItemClick(holder.itemView, position);
				}
			});

			holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					int position = holder.getLayoutPosition();
					listener.onItemLongClick(holder.itemView, position);
					// Returning false leaves the long press unconsumed, so the framework may still
					// deliver a normal click on release.
					return false;
				}
			});
		}
	}

	//自定义folder布局
	private void bindFolderItem(FolderViewHolder holder, int position) {
		ImageInfo folder = items.get(position);
		holder.titleView.setTag(folder);
		holder.titleView.setText(folder.name);
		holder.countView.setText(folder.count + "");

		// Outside select mode both overlays are hidden, so a recycled tile never keeps a check
		// mark from an earlier binding.
		if(selectConfig.selectMode){
			holder.selectedView.setVisibility(View.VISIBLE);

			// Only selectState 1 counts as selected; any other value draws the unselected mark.
			if(folder.selectState == 1){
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

		LocalImageBinder.bind(holder.picView, folder.coverPath, displayOptions);
	}

	public int getItemCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	@NonNull
	public String getSectionName(int position) {
		// Empty for every position, so the fast-scroll bar shows no section label.
		return "";
	}

	public interface OnItemClickListener {

		void onItemClick(View view, int position);

		void onItemLongClick(View view, int position);

	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

}
