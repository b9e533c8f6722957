/*
 * Lists dated moments in a RecyclerView, each row showing a weekday, a formatted date, a cover
 * picture and a play button. The cover comes from the stored cover path when that file exists.
 * Otherwise the moment's images for that date are fetched from AlbumDbManager and ExifHelper picks
 * one asynchronously, and the ImageView's tag is used to drop results that arrive after the row
 * was reused. Pressing play reloads the moment's database row and then either resumes its saved
 * draft or asks AlbumDbManager to build the highlight anew. When the draft is flagged, its clip
 * sizes are repaired on a worker thread before it resumes. Selection overlays follow the
 * BaseFragment's selectMode and each item's selectState.
 */
package com.obsavel.album.adapter;

import android.app.Activity;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albumpro.videoslide.galleryphoto.R;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.obsavel.album.common.AlbumFileUtil;
import com.obsavel.album.common.AlbumState;
import com.obsavel.album.db.AlbumDbManager;
import com.obsavel.album.db.ExifHelper;
import com.obsavel.album.db.ResultCallback;
import com.obsavel.album.folder.BaseFragment;
import com.obsavel.album.vo.MomentsInfo;
import com.obsavel.videoeditor.VideoEditorApplication;
import com.obsavel.videoeditor.activity.Tools;
import com.obsavel.videoeditor.tool.AppLog;
import com.obsavel.videoeditor.util.AnalyticsUtils;
import com.obsavel.videoeditor.util.FileUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.xutils.image.ImageOptions;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.draft.DraftBoxEntity;
import org.xvideo.videoeditor.draft.DraftBoxHandler;

import localimage.LocalImageBinder;

public class MomentsAdapter extends RecyclerView.Adapter implements FastScrollRecyclerView.SectionedAdapter{
	public List<MomentsInfo> moments;
	private ImageOptions displayOptions;
	private LayoutInflater inflater;
	private BaseFragment selectConfig;
	/**
	 * Loaded once from R.array.week_names and indexed by AlbumFileUtil.getWeekdayIndex, so the
	 * array needs an entry for every index that method returns.
	 */
	private String[] weekNames;
	public int position = 0;
	/**
	 * Picks covers for moments whose stored cover file is missing, and returns them through a
	 * ResultCallback.
	 */
	private ExifHelper thumbnailLoader;
	/**
	 * Passed on to AlbumDbManager when a highlight is opened and when its progress indicator is
	 * dismissed.
	 */
	private Handler handler;
	private Activity activity;

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItem((MomentViewHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		return createItemHolder(viewGroup, i);
	}

	public MomentsAdapter(Activity activity, BaseFragment selectConfig, Handler handler){
		this.activity = activity;
		inflater = LayoutInflater.from(activity);
		this.selectConfig = selectConfig;
		thumbnailLoader = new ExifHelper(activity);
		weekNames = activity.getResources().getStringArray(R.array.week_names);
		// Unlike the grid adapters, no decode size or crop flag is set here; only the scale type
		// and the placeholders are fixed.
		displayOptions = new ImageOptions.Builder()
				.setImageScaleType(ImageView.ScaleType.CENTER_CROP)
				.setLoadingDrawableId(R.drawable.default_back)
				.setFailureDrawableId(R.drawable.default_back)
				.build();
		this.handler = handler;
	}

	public void setMoments(List<MomentsInfo> moments){
		this.moments = moments;
		notifyDataSetChanged();
	}

	public MomentViewHolder createItemHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.album_adapter_moment_item, parent, false);
		return new MomentViewHolder(view);
	}

	public void bindItem(MomentViewHolder holder, final int position) {
		bindMomentItem(holder, position);
		if (listener != null) {
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position is read at tap time from the holder, so it matches the row even
					// after items shift.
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
					// deliver a click on release.
					return false;
				}
			});
		}
	}

	//自定义Moments布局
	private void bindMomentItem(MomentViewHolder holder, int position) {
		final MomentsInfo item = moments.get(position);

		holder.weekView.setTag(item);
		holder.weekView.setText(weekNames[AlbumFileUtil.getWeekdayIndex(item.dateStr)]);
		holder.dateView.setText(AlbumFileUtil.formatDate(item.dateStr, "MMM.dd.yyyy"));
		// loadThumbnail's callback compares against this date string, so a cover loaded for a row
		// that has since been rebound to another date is discarded.
		holder.picView.setTag(item.dateStr);
		// The row is reset to the placeholder first, so a reused row never shows the previous
		// moment's cover while a new one loads.
		holder.picView.setImageResource(R.drawable.default_back);
		holder.playView.setTag(item);
		// The play view carries the moment as its tag, and the shared listener reads the moment
		// from there rather than from a position.
		holder.playView.setOnClickListener(playClickListener);

		if(selectConfig.selectMode){
			holder.selectedView.setVisibility(View.VISIBLE);

			if(item.selectState == 1){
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

		// A stored cover path is used only if its file still exists; a null path or a missing file
		// falls back to picking a cover from the moment's images.
		if(item.coverPath != null){
			File file = new File(item.coverPath);
			if(file != null && file.exists()){
				LocalImageBinder.bind(holder.picView, item.coverPath,displayOptions);
			} else{
				loadThumbnail(item, holder.picView);
			}
		} else {
			loadThumbnail(item, holder.picView);
		}

	}

	private View.OnClickListener playClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.playView:
					AnalyticsUtils.trackEvent("使用moment视频集锦", new JSONObject());
					MobclickAgent.onEvent(activity, "Moment_highlight_play");
					MomentsInfo moment = (MomentsInfo) v.getTag();
					// The moment is re-read by dbId so that the draft flag and path come from the
					// database rather than from the list item.
					MomentsInfo movie = AlbumDbManager.getInstance().getMomentByDbId(moment.dbId);
					AppLog.info("AlbumDbManager",  "Moment playView : " + moment.dateStr + " | " + (((movie != null)?(movie.isDraft + " | " +  movie.draftPath): "")) );
					// isDraft 1 reopens the saved draft. isDraft 0 with a draftPath deletes that
					// file before regenerating. Anything else, including no row at all,
					// regenerates directly.
					if (movie != null && movie.isDraft == 1) {
						DraftBoxHandler draftBoxHandler = VideoEditorApplication.getInstance().getDraftBoxHandler();
						// If the draft cannot be found or has no MediaDatabase, the highlight is
						// regenerated from the moment's date instead.
						DraftBoxEntity editorState = draftBoxHandler.getDraft(draftBoxHandler.getDraftIndex(movie.draftPath));
						if(editorState != null && editorState.getMediaDatabase() != null){
							final MediaDatabase mediaDatabase = editorState.getMediaDatabase();
							// A positive isPrcVideoRel marks a draft whose video clips still need
							// their real dimensions; the probing runs off the UI thread behind a
							// progress indicator.
							if(mediaDatabase.isPrcVideoRel > 0){
								AlbumDbManager.getInstance().showProgress(activity);
								new Thread(new Runnable() {
									@Override
									public void run() {
										ArrayList<MediaClip> newClipList = new ArrayList<MediaClip>();
										Iterator< MediaClip > clipArray = mediaDatabase.getClipArray().iterator();
										while(clipArray.hasNext()){
											MediaClip mediaClip = clipArray.next();
											// Only video clips flagged isNotSoWh are probed; every
											// other clip is kept unchanged.
											if(mediaClip.isNotSoWh && mediaClip.mediaType == org.xvideo.videoeditor.database.VideoEditData.VIDEO_TYPE){

												try {
													// Judging by the fields assigned below, sizes holds
													// width, height, rotation and duration in that
													// order.
													int[] sizes = Tools.getVideoRealWidthHeight(mediaClip.path);

													// swap width and height for rotated videos
													if(sizes[2] % 180 == 0) {
														mediaClip.video_w = sizes[0];
														mediaClip.video_h = sizes[1];
													}else {
														mediaClip.video_h = sizes[0];
														mediaClip.video_w = sizes[1];
													}
													mediaClip.video_w_real = sizes[0];
													mediaClip.video_h_real = sizes[1];
													mediaClip.video_rotate = sizes[2];
													mediaClip.duration = sizes[3];
													mediaClip.isNotSoWh = false;
													// Probed clips whose sizes[3] is below 200 are
													// dropped from the draft.
													if(mediaClip.duration >= 200) {
														newClipList.add(mediaClip);
													}
												} catch (Exception e) {
													e.printStackTrace();
												}
											}else{
												newClipList.add(mediaClip);
											}
										}
										// The flag is cleared so the repair runs only once; then
										// the progress indicator is dismissed, the highlight is
										// started and the repaired draft is saved, in that order.
										mediaDatabase.setClipArray(newClipList);
										mediaDatabase.isPrcVideoRel = 0;
										AlbumDbManager.getInstance().dismissProgress(activity, handler);
										AlbumDbManager.getInstance().startMomentHighlight(activity, mediaDatabase, AlbumState.source, true);
										VideoEditorApplication.getInstance().getDraftBoxHandler().saveDraft(editorState);
									}
								}).start();
							} else{
								AlbumDbManager.getInstance().startMomentHighlight(activity, mediaDatabase, AlbumState.source, true);
							}
						} else{
							AlbumDbManager.getInstance().openMomentHighlight(activity, handler, moment.dateStr, true, true);
						}
					} else if (movie != null && (movie.isDraft == 0) && !TextUtils.isEmpty(movie.draftPath)) {
						FileUtil.deleteFile(movie.draftPath);
						AlbumDbManager.getInstance().openMomentHighlight(activity, handler, moment.dateStr, true, true);
					} else {
						AlbumDbManager.getInstance().openMomentHighlight(activity, handler, moment.dateStr, true, true);
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Looks up the moment's images for its date, ordered, and lets ExifHelper choose a cover and
	 * report it later through the callback.
	 */
	private void loadThumbnail(final MomentsInfo moment, final ImageView picView){
		List<com.obsavel.album.vo.ImageDetailInfo> images = AlbumDbManager.getInstance().getImagesByDateOrdered(moment.dateStr, false);
		thumbnailLoader.loadMomentCover(images, moment, picView, new ResultCallback() {

            @Override
            public void onResult(Object result, Object data) {
                // The result is an array holding the target ImageView, the chosen image path and
                // the moment, in that order.
                Object[] objects = (Object[]) result;
                ImageView curImageView = (ImageView) objects[0];
                String img = (String) objects[1];
                MomentsInfo cur = (MomentsInfo) objects[2];
                // only show the image if the view still belongs to this moment
                if (img != null && cur.dateStr.equals(curImageView.getTag() + "")) {
					LocalImageBinder.bind(curImageView, img, displayOptions);
                }
            }

			@Override
			public void onEmpty() {

			}
		});
	}

	public int getItemCount() {
		return moments != null ? moments.size() : 0;
	}

	@Override
	@NonNull
	public String getSectionName(int position) {
		// Empty for every row, so fast scrolling shows no section label.
		return "";
	}

	/**
	 * Holds the row's views; the check mark and the tint start hidden until the row is bound.
	 */
	static class MomentViewHolder extends RecyclerView.ViewHolder {
		ImageView picView, selectedView;
		TextView dateView, weekView, playView;
		LinearLayout selectBackView;

		public MomentViewHolder(View itemView) {
			super(itemView);
			picView = (ImageView) itemView.findViewById(R.id.picView);
			weekView = (TextView) itemView.findViewById(R.id.weekView);
			dateView = (TextView) itemView.findViewById(R.id.dateView);
			playView = (TextView) itemView.findViewById(R.id.playView);
			selectedView = (ImageView) itemView.findViewById(R.id.selectedView);
			selectBackView = (LinearLayout) itemView.findViewById(R.id.selectBackView);
			selectedView.setVisibility(View.INVISIBLE);
			selectBackView.setVisibility(View.GONE);
		}
	}

	public interface OnItemClickListener {

		void onItemClick(View view, int position);

		void onItemLongClick(View view, int position);

	}

	private OnItemClickListener listener;

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

}
