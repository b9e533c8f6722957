/*
 * Shows the media of one moment as a three-column grid under a date header, with a highlight-play
 * button, and lets the user select items to share, delete or play as a slideshow. onCreateView
 * injects the views and creates the handler, adapter and selection list, so it must run before
 * onResume. onResume reads the "moment" argument, loads its images through refreshMomentImages,
 * posts adapter updates to the handler and then calls loadMediaDatabase to cache the moment's
 * draft. A long press enters selection mode and clicks toggle items. The selection list, each
 * item's selectState and the mode flags together choose the options menu, and exitSelectMode
 * resets all of them.
 */
package com.obsavel.album.folder;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.albumpro.videoslide.galleryphoto.R;
import com.obsavel.album.adapter.ImageGridAdapter;
import com.obsavel.album.common.AlbumFileUtil;
import com.obsavel.album.common.AlbumState;
import com.obsavel.album.db.AlbumDbManager;
import com.obsavel.album.db.ResultCallback;
import com.obsavel.album.vo.ImageDetailInfo;
import com.obsavel.album.vo.MomentsInfo;
import com.obsavel.album.widget.CustomRecycleView.NotZoomRecycleView;
import com.obsavel.videoeditor.VideoEditorApplication;
import com.obsavel.videoeditor.activity.Tools;
import com.obsavel.videoeditor.tool.AppLog;
import com.obsavel.videoeditor.tool.ToastHelper;
import com.obsavel.videoeditor.util.AnalyticsUtils;
import com.obsavel.videoeditor.util.DialogUtils;
import com.obsavel.videoeditor.util.FileUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.VideoEditData;
import org.xvideo.videoeditor.draft.DraftBoxEntity;
import org.xvideo.videoeditor.draft.DraftBoxHandler;

import localimage.LocalImageBinder;

public class MomentListFragment extends BaseFragment {
	@ViewInject(R.id.momentListGridView)
	private NotZoomRecycleView momentList;
	/**
	 * Last list delivered by refreshMomentImages. onItemClick indexes it by grid position and
	 * copies it into ImageDetailFragment.pendingImages.
	 */
	private List<ImageDetailInfo> imageList;
	private ImageGridAdapter adapter;
	@ViewInject(R.id.picView)
	private ImageView picView;
	@ViewInject(R.id.weekView)
	private TextView weekView;
	@ViewInject(R.id.dateView)
	private TextView dateView;
	private Handler handler;
	/**
	 * Moment currently shown, or null before the first onResume. onResume compares its dateStr
	 * with the argument's to choose between a full load and a delayed refresh.
	 */
	private MomentsInfo moment;
	/**
	 * Filled from R.array.week_names and indexed by AlbumFileUtil.getWeekdayIndex for the header.
	 */
	private String[] weekNames;
	private ImageOptions imageOptions;
	/**
	 * Items whose selectState is 1, kept in the order they were picked. select_play keeps that
	 * order as clip order.
	 */
	private List<ImageDetailInfo> selectedItems;
	@ViewInject(R.id.bt_video_highlight_play)
	private Button highlightButton;
	/**
	 * When true, onCreateOptionsMenu inflates the "1" menu variants, and deselect_all sets it back
	 * to false.
	 */
	private boolean allSelected;
	/**
	 * Set by action_remove and action_share; onCreateOptionsMenu uses them to choose the remove,
	 * share or plain selection menu.
	 */
	private boolean removeMode;
	private boolean shareMode;
	/**
	 * Media database of the moment's draft entry, filled by loadMediaDatabase. select_play uses it
	 * once and then clears it, so the next play looks it up again.
	 */
	private MediaDatabase mediaDatabase;
	/**
	 * Position whose long press started selection, or -1. A later click at that same position is
	 * ignored once and resets this to -1, so the item the long press just selected is not toggled
	 * straight off.
	 */
	private int pressedPosition = -1;

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		rootView = inflater.inflate(R.layout.album_fragment_moment_list,
				container, false);
		// Fills every @ViewInject field from rootView, so it must come before momentList or
		// highlightButton is touched below.
		x.view().inject(this, rootView);
		// Kept across view recreation. Callbacks in onResume post their adapter work through it.
		if (handler == null) {
			handler = new Handler();
		}
		// Center-crop options showing default_back while loading and on failure. onResume uses
		// them to bind the cover image.
		imageOptions = new ImageOptions.Builder().setImageScaleType(
				ImageView.ScaleType.CENTER_CROP)
				.setLoadingDrawableId(R.drawable.default_back).setFailureDrawableId(R.drawable.default_back).build();
		weekNames = getResources().getStringArray(R.array.week_names);
		selectedItems = new ArrayList<ImageDetailInfo>();
		momentList.setVisibility(View.VISIBLE);
		momentList.setLayoutManager(new GridLayoutManager(getActivity(), 3));
		momentList.setHasFixedSize(true);
		adapter = new ImageGridAdapter(MomentListFragment.this);
		// Plain clicks go to onItemClick and long presses to startSelection.
		adapter.setOnItemClickListener(new ImageGridAdapter.OnItemClickListener() {

			@Override
			public void onItemClick(View view, int position) {
				MomentListFragment.this.onItemClick(view, position);
			}

			@Override
			public void onItemLongClick(View view, int position) {
				MomentListFragment.this.startSelection(view, position);
			}
		});

		highlightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AnalyticsUtils.trackEvent(
						"使用moment视频集锦", new JSONObject());
				MobclickAgent.onEvent(getActivity(), "Moment_highlight_play");
				// Does nothing until onResume has set moment.
				if (moment != null) {
					// Re-reads the stored moment to learn whether it has a draft (isDraft 1) and
					// where that draft lives.
					MomentsInfo storedMoment = AlbumDbManager
							.getInstance().getMomentByDbId(moment.dbId);
					AppLog.debug("AlbumDbManager",
							"Moment playView : " + moment.dateStr + " | "
									+ (storedMoment != null ? storedMoment.isDraft + " | "
											+ storedMoment.draftPath : ""));
					if (storedMoment != null && storedMoment.isDraft == 1) {
						DraftBoxHandler draftDirector = VideoEditorApplication
								.getInstance().getDraftBoxHandler();
						DraftBoxEntity draft = draftDirector
								.getDraft(draftDirector.getDraftIndex(storedMoment.draftPath));
						if (draft != null && draft.getMediaDatabase() != null) {
							MediaDatabase draftDatabase = draft.getMediaDatabase();
							// A positive isPrcVideoRel makes video sizes get recomputed on a
							// worker thread, with progress shown, before playing.
							if (draftDatabase.isPrcVideoRel > 0) {
								// 重新计算宽高
								AlbumDbManager.getInstance().showProgress(
										getActivity());
								new Thread(new Runnable() {
									@Override
									public void run() {
										// Receives the clips to keep: non-video clips and
										// already-sized videos unchanged, plus the videos
										// refreshed below.
										ArrayList<MediaClip> mcList_all = new ArrayList<MediaClip>();

										for (MediaClip mc : draftDatabase.getClipArray()) {
											if (mc.isNotSoWh
													&& mc.mediaType == VideoEditData.VIDEO_TYPE) {
												try {
													int wh[] = Tools
															.getVideoRealWidthHeight(mc.path);
													// wh[2] holds the rotation. At multiples of 180
													// width and height are used as read; otherwise they
													// are swapped. For example, wh = {1920, 1080, 90, …}
													// gives video_w 1080 and video_h 1920, while
													// video_w_real and video_h_real keep 1920 and 1080.
													if (wh[2] % 180 == 0) {
														mc.video_w = wh[0];
														mc.video_h = wh[1];
													} else {
														mc.video_h = wh[0];
														mc.video_w = wh[1];
													}
													mc.video_w_real = wh[0];
													mc.video_h_real = wh[1];
													mc.video_rotate = wh[2];// 旋转角度
													mc.duration = wh[3];
													mc.isNotSoWh = false;
													// A refreshed video stays only if its duration is at
													// least 200. A clip whose probe throws is not added
													// either.
													if (mc.duration >= 200) {
														//视频时长不小于200才加入列表
														mcList_all.add(mc);
													}
												} catch (Exception e) {
													e.printStackTrace();
												}
											} else {
												mcList_all.add(mc);
											}
										}
										//更新数据库
										draftDatabase.setClipArray(mcList_all);
										// Cleared so the next play skips the recompute. The
										// progress is dismissed, the highlight started and only
										// then the updated draft saved.
										draftDatabase.isPrcVideoRel = 0;
										AlbumDbManager.getInstance()
												.dismissProgress(getActivity(),
														handler);
										AlbumDbManager.getInstance()
												.startMomentHighlight(getActivity(),
														draftDatabase,
														AlbumState.source,
														true);
										//更新草稿列表
										VideoEditorApplication
												.getInstance().getDraftBoxHandler()
												.saveDraft(draft);
									}
								}).start();
							} else {
								AlbumDbManager.getInstance()
										.startMomentHighlight(getActivity(), draftDatabase,
												AlbumState.source,
												true);
							}
						} else {
							// Without a usable draft database, the highlight is built from the
							// moment's date instead.
							AlbumDbManager.getInstance().openMomentHighlight(
									getActivity(), handler, moment.dateStr,
									true,true);
						}

					} else {
						// A moment that is not a draft (isDraft 0) but still records a draftPath
						// has that file deleted before a fresh highlight is built from the date.
						if (storedMoment != null && storedMoment.isDraft == 0
								&& !TextUtils.isEmpty(storedMoment.draftPath)) {
							FileUtil.deleteFile(storedMoment.draftPath);
						}
						AlbumDbManager.getInstance().openMomentHighlight(
								getActivity(), handler, moment.dateStr, true,true);
					}
				}
			}
		});
		return rootView;
	}

	/**
	 * Enters selection mode from a long press: it vibrates for 50 ms, marks the pressed cell's
	 * item, and switches the action bar to the selection look with the count as title. It is
	 * ignored while already selecting. The item is the ImageDetailInfo stored as the tag of the
	 * cell's timeView.
	 */
	private void startSelection(View view, int position) {
		if (!selectMode) {
			Vibrator vibrator = (Vibrator) activity
					.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(50);
			selectMode = true;
			pressedPosition = position;
			View checkView = view.findViewById(R.id.timeView);
			ImageDetailInfo item = (ImageDetailInfo) checkView.getTag();			
			item.selectState = 1;
			adapter.notifyDataSetChanged();
			selectedItems.add(item);
			activity.invalidateOptionsMenu();
			activity.setNavigationIcon(R.drawable.ic_cancel);
			activity.getSupportActionBar().setBackgroundDrawable(
					activity.getResources().getDrawable(R.drawable.select_back));
			activity.getSupportActionBar().setTitle(
					selectedItems.size() + "");
		}
	}

	/**
	 * While selecting, toggles the clicked item; otherwise opens the detail page at that position.
	 */
	private void onItemClick(View view, int position) {
		if (selectMode) {
			if (pressedPosition != position) {
				View checkView = view.findViewById(R.id.timeView);
				ImageDetailInfo item = (ImageDetailInfo) checkView.getTag();
				// The cell's check icon and overlay are updated in place rather than through the
				// adapter, and selectedItems is kept in step with the flag.
				if (item.selectState == 1) {
					((ImageView) view.findViewById(R.id.selectedView))
							.setImageResource(R.drawable.ic_unselected);
					view.findViewById(R.id.selectBackView).setVisibility(
							View.GONE);
					item.selectState = 0;
					selectedItems.remove(item);
				} else {
					((ImageView) view.findViewById(R.id.selectedView))
							.setImageResource(R.drawable.ic_check);
					view.findViewById(R.id.selectBackView).setVisibility(
							View.VISIBLE);
					item.selectState = 1;
					selectedItems.add(item);
				}
				// Selection mode stays on even at zero items, and the title then shows the
				// select-files prompt.
				if (selectedItems.size() > 0) {
					activity.getSupportActionBar().setTitle(
							selectedItems.size() + "");
				} else {
					activity.getSupportActionBar().setTitle(
							R.string.info_select_files);
				}
				// With zero items selected, onCreateOptionsMenu inflates none of this fragment's
				// menus.
				activity.invalidateOptionsMenu();
			} else {
				pressedPosition = -1;
			}
		} else {
			// The detail page receives the type "moment", the moment's dateStr and the clicked
			// position.
			Bundle args = new Bundle();
			args.putString("type", "moment");
			args.putString("dateStr", moment.dateStr);
			args.putInt("position", position);

			JSONObject keyValues = new JSONObject();
			// Type 0 and all other types are tracked as two different analytics events.
			if(imageList.get(position).type==0){
				AnalyticsUtils.trackEvent("点击查看视频详情",
						keyValues);
			}else{
				AnalyticsUtils.trackEvent("点击查看图片详情",
						keyValues);
			}
			
			// A new list is filled from imageList, so later reassignment of imageList does not
			// change what the detail page was given.
			ImageDetailFragment.pendingImages = new ArrayList<ImageDetailInfo>();
			ImageDetailFragment.pendingImages.addAll(imageList);
			// Sets the inherited picView field to the tapped cell's thumbnail, not the header's
			// picView field declared here.
			super.picView = (ImageView) view.findViewById(R.id.picView);
			activity.changeFragment(
					9,args,true,2);
			activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// Each saved flag on the activity produces one toast and is then cleared, so it shows once
		// per save.
		if (activity.isImageSaved()) {
			activity.setImageSaved(false);
			ToastHelper.showToast(
					getResources()
							.getString(R.string.image_save_camera_folder),
					-1, 1);
		}

		if (activity.isVideoSaved()) {
			activity.setVideoSaved(false);
			ToastHelper.showToast(
					getResources().getString(
							R.string.video_save_1gallery_folder), -1, 1);
		}
		activity.setTopSpaceVisible(false);
		activity.getSupportActionBar().setBackgroundDrawable(
				activity.getResources().getDrawable(R.drawable.toolbar_gray_back));
		// The "moment" argument must be present; its dateStr is read unconditionally below.
		final MomentsInfo argMoment = getArguments()
				.getParcelable("moment");
		// A first resume or a new date replaces moment and attaches the adapter. The same date
		// re-queries after 500 ms and only redraws the attached adapter.
		if (moment == null || !moment.dateStr.equals(argMoment.dateStr)) {
			moment = argMoment;
			AlbumDbManager.getInstance().refreshMomentImages(argMoment.dateStr,
					new ResultCallback() {
						@Override
						public void onResult(Object result, Object arg1) {
							imageList = (List<ImageDetailInfo>) result;
							handler.post(new Runnable() {
								public void run() {
									adapter
											.setImages((ArrayList<ImageDetailInfo>) imageList);
									momentList.setAdapter(adapter);
								}
							});
							// Runs in the callback's own context, not through the handler, so it
							// can finish before or after the posted adapter update.
							loadMediaDatabase();
						}

						@Override
						public void onEmpty() {
						}

					});

		} else {
			handler.postDelayed(new Runnable() {
				public void run() {
					AlbumDbManager.getInstance().refreshMomentImages(moment.dateStr,
							new ResultCallback() {

								@Override
								public void onResult(Object result, Object arg1) {
									imageList = (List<ImageDetailInfo>) result;
									handler.post(new Runnable() {
										public void run() {
											// The adapter was attached by the first load, so only
											// its images are replaced and redrawn here.
											adapter
													.setImages((ArrayList<ImageDetailInfo>) imageList);
											adapter.notifyDataSetChanged();
										}
									});
									loadMediaDatabase();
								}

								@Override
								public void onEmpty() {

								}
							});
				}
			}, 500);

		}
		activity.getSupportActionBar().setTitle("");
		// The header is filled from the argument on every resume. getWeekdayIndex's result indexes
		// weekNames.
		weekView.setText(weekNames[AlbumFileUtil
				.getWeekdayIndex(argMoment.dateStr)]);
		dateView.setText(AlbumFileUtil.formatDate(argMoment.dateStr,
				"MMM.dd.yyyy"));
		LocalImageBinder.bind(picView, argMoment.coverPath, imageOptions);
		// Every resume ends outside selection mode, even when coming back from another page.
		exitSelectMode();
	}

	/**
	 * Looks up this moment as a draft (isDraft 1) and caches its draft's media database if both
	 * exist. Otherwise mediaDatabase keeps whatever it held. moment must already be set.
	 */
	private void loadMediaDatabase() {
		MomentsInfo mi = AlbumDbManager.getInstance().getMomentByDbIdAndDraft(
				moment.dbId, 1);

		if (mi != null) {
			DraftBoxHandler draftDirector = VideoEditorApplication
					.getInstance().getDraftBoxHandler();
			DraftBoxEntity draft = draftDirector
					.getDraft(draftDirector.getDraftIndex(mi.draftPath));
			if (draft != null && draft.getMediaDatabase() != null) {
				mediaDatabase = draft.getMediaDatabase();
			}

		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Not selecting inflates the normal menu. Selecting with items inflates the remove, share
		// or plain selection menu, in its "1" form when allSelected. Selecting with nothing picked
		// adds none.
		if (selectMode && selectedItems.size() > 0) {
			if (removeMode) {
				inflater.inflate(
						allSelected ? R.menu.album_menu_moment_list_select_remove1
								: R.menu.album_menu_moment_list_select_remove,
						menu);
			} else if (shareMode) {
				inflater.inflate(
						allSelected ? R.menu.album_menu_moment_list_select_share1
								: R.menu.album_menu_moment_list_select_share,
						menu);
			} else {
				inflater.inflate(
						allSelected ? R.menu.album_menu_moment_list_select1
								: R.menu.album_menu_moment_list_select, menu);
			}
		} else if (!selectMode) {
			inflater.inflate(R.menu.album_menu_moment_list, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.share:
			if (selectedItems.size() == 0) {
				Toast.makeText(AlbumState.appContext, R.string.info_select2,
						Toast.LENGTH_SHORT).show();
				break;
			}

			ArrayList<Uri> imageUris = new ArrayList<Uri>();
			for (ImageDetailInfo image : selectedItems) {
				imageUris.add(Uri.fromFile(new File(image.path)));
			}

			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);// "android.intent.action.SEND_MULTIPLE"
			shareIntent
					.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);// 附件传递
			shareIntent.setType("image/*");
			startActivity(Intent.createChooser(shareIntent,
					activity.getText(R.string.share_to)));

			break;
		case R.id.deselect_all:
			selectedItems.clear();
			// Walks adapter.images rather than selectedItems, so every cell's flag is cleared.
			for (ImageDetailInfo image : adapter.images) {
				image.selectState = 0;
			}
			adapter.notifyDataSetChanged();
			allSelected = false;
			activity.invalidateOptionsMenu();
			activity.getSupportActionBar().setTitle(
					R.string.info_select_files);
			break;
		case R.id.select_all:
			selectedItems.clear();
			// Rebuilds selectedItems from adapter.images, so its order becomes grid order rather
			// than pick order.
			for (ImageDetailInfo image : adapter.images) {
				image.selectState = 1;
				selectedItems.add(image);
			}
			adapter.notifyDataSetChanged();
			allSelected = true;
			activity.invalidateOptionsMenu();
			activity.getSupportActionBar().setTitle(
					selectedItems.size() + "");
			break;
		case R.id.action_remove:
			// Enters selection mode with nothing picked; the title shows the prompt until the
			// first click.
			selectMode = true;
			removeMode = true;
			adapter.notifyDataSetChanged();
			activity.invalidateOptionsMenu();
			activity.setNavigationIcon(R.drawable.ic_cancel);
			activity.getSupportActionBar().setBackgroundDrawable(
					activity.getResources().getDrawable(R.drawable.select_back));
			activity.getSupportActionBar().setTitle(
					R.string.info_select_files);
			break;
		case R.id.action_share:
			selectMode = true;
			shareMode = true;
			adapter.notifyDataSetChanged();
			activity.invalidateOptionsMenu();
			activity.setNavigationIcon(R.drawable.ic_cancel);
			activity.getSupportActionBar().setBackgroundDrawable(
					activity.getResources().getDrawable(R.drawable.select_back));
			activity.getSupportActionBar().setTitle(
					R.string.info_select_files);
			break;
		case R.id.delete:
			if (selectedItems.size() == 0) {
				Toast.makeText(AlbumState.appContext, R.string.info_select2,
						Toast.LENGTH_SHORT).show();
				break;
			}

			String msgstr;
			// info_delete5 is used for more than one item and info_delete6 for exactly one, each
			// formatted with the count.
			if (selectedItems.size() > 1) {
				msgstr = String.format(getResources().getString(
						R.string.info_delete5), selectedItems.size());
			} else {
				msgstr = String.format(getResources().getString(
						R.string.info_delete6), selectedItems.size());
			}

			// Nothing is deleted unless the remove button is pressed.
			DialogUtils.showConfirmDialog(activity, "", msgstr,
					getString(R.string.btn_remove), null,
					false, false, new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							AlbumDbManager.getInstance().deleteImages(
									selectedItems, false,activity);
							// This must run before exitSelectMode, which empties selectedItems.
							adapter.images.removeAll(selectedItems);
							exitSelectMode();
						}
					}, null, null, false);

			break;
		case R.id.select_play:
			AnalyticsUtils.trackEvent("使用slideshow功能", new JSONObject());
			if (selectedItems != null && selectedItems.size() > 0) {
				if (mediaDatabase == null) {
					loadMediaDatabase();
				}

				// Without draft clips, the else branch builds the show straight from the selected
				// images.
				if (mediaDatabase != null
						&& mediaDatabase.getClipArray().size() > 0) {
					// 按md5路径查找草稿中已有的片段
					Map<String, MediaClip> existClipMap = new HashMap<String, MediaClip>();
					for (MediaClip mc : mediaDatabase.getClipArray()) {
						existClipMap.put(mc.md5Path, mc);
					}

					// The new database reuses the draft's output path and temp dir, but holds only
					// the clips picked below.
					MediaDatabase mdb = new MediaDatabase(
							mediaDatabase.outputFilePath,
							mediaDatabase.tempDir);

					int index = 0;
					// Selected items with no matching draft clip are skipped, and kept clips are
					// numbered in selection order. For example, picks A (video, duration 150), B
					// (image) and C (video, 3000) keep B as index 0 and C as index 1.
					for (int i = 0; i < selectedItems.size(); i++) {
						MediaClip mc = existClipMap.get(selectedItems.get(i).md5Path);
						if (mc != null && mc.isNotSoWh
								&& mc.mediaType == VideoEditData.VIDEO_TYPE) {
							try {
								int wh[] = Tools.getVideoRealWidthHeight(mc.path);
								if (wh[2] % 180 == 0) {
									mc.video_w = wh[0];
									mc.video_h = wh[1];
								} else {
									mc.video_h = wh[0];
									mc.video_w = wh[1];
								}
								mc.video_w_real = wh[0];
								mc.video_h_real = wh[1];
								mc.video_rotate = wh[2];// 旋转角度
								mc.duration = wh[3];
								mc.isNotSoWh = false;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (mc != null
								&& ((mc.mediaType == VideoEditData.VIDEO_TYPE && mc.duration >= 200) || mc.mediaType == VideoEditData.IMAGE_TYPE)) {
							mc.index = index;
							mdb.getClipArray().add(mc);
							index++;
						}
					}

					AlbumDbManager.getInstance().addThemeMusic(getActivity(),
							mdb, 60001, true);
					AlbumDbManager.getInstance().startMomentHighlight(getActivity(),
							mdb, AlbumState.source,false);
					// Cleared so the next play reloads the draft and sees the updated clips.
					mediaDatabase = null;
				} else {
					AlbumDbManager.getInstance().openHighlightFromImages(getActivity(),
							handler, selectedItems, false,true);
				}
			} else {
				ToastHelper.show(
						getString(R.string.info_select_play_uncheck));
			}
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	public void exitSelectMode() {
		if (selectMode) {
			for (ImageDetailInfo item : selectedItems) {
				item.selectState = 0;
			}
			selectedItems.clear();
			selectMode = false;
			allSelected = false;
			removeMode = false;
			shareMode = false;
			pressedPosition = -1;
			adapter.notifyDataSetChanged();
			momentList.setAdapter(adapter);
			activity.setNavigationIcon(R.drawable.ic_back);
			activity.invalidateOptionsMenu();
			activity.getSupportActionBar().setBackgroundDrawable(
					activity.getResources().getDrawable(R.drawable.toolbar_gray_back));
			activity.getSupportActionBar().setTitle("");
		}
	}

}
