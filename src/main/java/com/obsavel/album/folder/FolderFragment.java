/*
 * Shows one folder's photos and videos in a pinch-zoomable grid and lets the user select items to
 * play as a slideshow, share, delete, copy or move, and sort the grid. onResume loads the folder's
 * items asynchronously, posts them to the adapter through the main-thread handler, then calls
 * loadMediaClips, which creates the slideshow MediaDatabase and, on a background thread, the
 * clipMap built from the folder's draft. While a play selection is active, each selection step
 * adds or removes a clip in mediaDatabase, so selectedList and the clip array change together;
 * exitSelectMode clears both. Clips decoded during the session are kept in newClips and prepended
 * to the folder's draft when the slideshow starts from the clip array.
 */
package com.obsavel.album.folder;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.albumpro.videoslide.galleryphoto.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obsavel.album.adapter.ImageGridAdapter;
import com.obsavel.album.common.AlbumFileUtil;
import com.obsavel.album.common.AlbumState;
import com.obsavel.album.db.AlbumDbManager;
import com.obsavel.album.db.AlbumImageManager;
import com.obsavel.album.db.ResultCallback;
import com.obsavel.album.vo.ImageDetailInfo;
import com.obsavel.album.vo.ImageInfo;
import com.obsavel.album.widget.CustomRecycleView.ZoomRecyclerView;
import com.obsavel.album.widget.CustomRecycleView.ZoomStatus;
import com.obsavel.videoeditor.VideoEditorApplication;
import com.obsavel.videoeditor.activity.Tools;
import com.obsavel.videoeditor.event.EventBus;
import com.obsavel.videoeditor.event.EventMessage;
import com.obsavel.videoeditor.event.EventListener;
import com.obsavel.videoeditor.storage.EditorPathUtil;
import com.obsavel.videoeditor.tool.AppLog;
import com.obsavel.videoeditor.tool.ToastHelper;
import com.obsavel.videoeditor.util.AnalyticsUtils;
import com.obsavel.videoeditor.util.DialogUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;
import org.xvideo.videoeditor.draft.DraftBoxEntity;
import org.xvideo.videoeditor.draft.DraftBoxHandler;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.VideoEditData;

/**
 * Implements ZoomScaleListener so that pinch gestures on the grid switch the zoom status and with
 * it the column count.
 */
public class FolderFragment extends BaseFragment implements
		ZoomRecyclerView.ZoomScaleListener {

	@ViewInject(R.id.recycler)
	private ZoomRecyclerView recyclerView;

	/**
	 * Grid adapter; its images list is what select-all, deselect-all, sort and the post-move
	 * removal act on, and before the load finishes it may hold blank placeholders.
	 */
	private ImageGridAdapter adapter;
	/**
	 * Items of the last folder load; null until a load returns, which makes the play and detail
	 * paths do nothing.
	 */
	private ArrayList<ImageDetailInfo> imageList;
	/**
	 * Position that started a long-press selection; the next click on that same position is
	 * swallowed once so it does not immediately toggle the item off.
	 */
	private int pressedPosition = -1;

	/**
	 * True when play selection began with a long press rather than the play menu item; this picks
	 * the action bar title and the menu set.
	 */
	private boolean longPressed;
	/**
	 * Items whose selectState is 1, in the order they were picked; delete, share, copy, move and
	 * playSlideshow all read this list.
	 */
	private List<ImageDetailInfo> selectedList;
	/**
	 * Folder currently shown; onResume compares its path with the argument to decide between
	 * reusing and reloading.
	 */
	private ImageInfo folderInfo;

	private boolean allSelected;
	private boolean editMode;
	private boolean shareMode;
	private boolean playMode;

	private Handler handler;

	private EventReceiver eventReceiver = new EventReceiver();

	private ZoomStatus currentStatus = ZoomStatus.STATUS_DAY;

	private boolean loaded = false;
	/**
	 * Clips from the folder's draft keyed by md5Path, filled on a background thread; stays null
	 * until that thread finishes or when the folder has no draft.
	 */
	private Map<String, MediaClip> clipMap = null;
	/**
	 * Clip list for the slideshow being assembled; null until loadMediaClips runs, and
	 * addClipToDatabase refuses every item while it is null.
	 */
	private MediaDatabase mediaDatabase = null;
	/**
	 * Clips decoded or measured in this session that the folder's draft does not yet hold;
	 * playAllSlideshow prepends them to the draft and then clears the list.
	 */
	private List<MediaClip> newClips = new ArrayList<MediaClip>();
	/**
	 * addedTime of the 120th loaded item, or of the last one when there are fewer; only items
	 * added after it are recorded in newClips. With 300 items this is
	 * imageList.get(119).addedTime.
	 */
	private long loadedTimestamp = 0;
	/**
	 * Last sort key and the direction the next sort with that key will use; the flag flips after
	 * every sort.
	 */
	private String sortKey = "";
	private boolean sortAscending = true;

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		rootView = inflater.inflate(R.layout.album_fragment_folders_list,
				container, false);
		// Injection fills recyclerView from its annotation, so it has to run before any
		// recyclerView call below.
		x.view().inject(this, rootView);
		// The handler is created once on the main thread and kept across view recreation; load
		// callbacks post their UI work to it.
		if (handler == null) {
			handler = new Handler();
		}
		selectedList = new ArrayList<ImageDetailInfo>();
		// STATUS_DAY pairs with three columns, the same count updateLayoutForStatus uses for its
		// default case.
		recyclerView.setCurrentStatus(currentStatus);
		recyclerView.setCustomScrollViewScaleChangeListener(this);
		recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
		recyclerView.attachImageLoader(ImageLoader.getInstance(), false, true);
		// The adapter is not attached here; the load callback, exitSelectMode or a zoom change
		// calls setAdapter.
		adapter = new ImageGridAdapter(this);
		recyclerView.setHasFixedSize(true);
		adapter.setOnItemClickListener(new ImageGridAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View itemView, int position) {
				onItemClicked(itemView, position);
			}

			@Override
			public void onItemLongClick(View itemView, int position) {
				onItemLongPressed(itemView, position);
			}
		});
		return rootView;
	}

	/**
	 *  长按launch Slide Show
	 * @param itemView
	 * @param position
	 */
	private boolean onItemLongPressed(View itemView, int position) {
		// Long press only starts a play selection when no selection is active; the returned value
		// is ignored by the listener.
		if (!selectMode) {
			// Without a clip database the long press is ignored, because this selection path
			// builds slideshow clips.
			if(mediaDatabase == null) return true;
			((Vibrator) (activity.getSystemService(Context.VIBRATOR_SERVICE)))
					.vibrate(50);
			selectMode = true;
			longPressed = true;
			playMode = true;
			pressedPosition = position;
			// The clip array is emptied so the pressed item becomes the slideshow's first clip.
			mediaDatabase.getClipArray().clear();
			ImageDetailInfo info = (ImageDetailInfo) itemView
					.findViewById(R.id.timeView).getTag();
			// The item is marked only if its clip was accepted; otherwise selection mode still
			// begins with a count of zero.
			if(addClipToDatabase(mediaDatabase, clipMap, newClips, loadedTimestamp, info)) {
				info.selectState = 1;
				selectedList.add(info);
			}
			adapter.notifyDataSetChanged();
			activity.invalidateOptionsMenu();
			activity.setNavigationIcon(R.drawable.ic_cancel);
			activity.getSupportActionBar()
					.setBackgroundDrawable(
							activity.getResources().getDrawable(
									R.drawable.select_back));
			activity.getSupportActionBar().setTitle(
					"" + selectedList.size());
			return false;
		}
		return false;
	}

	private void onItemClicked(View itemView, int position) {
		// In select mode a click toggles the item; outside it a click opens the detail view.
		if (selectMode) {
			// The first click on the long-pressed position only resets pressedPosition, so the
			// item stays selected.
			if(pressedPosition != position) {
				ImageDetailInfo info = (ImageDetailInfo) itemView
						.findViewById(R.id.timeView).getTag();
				if (info.selectState == 1) {
					((ImageView) itemView.findViewById(R.id.selectedView))
							.setImageResource(R.drawable.ic_unselected);
					itemView.findViewById(R.id.selectBackView).setVisibility(
							View.GONE);
					info.selectState = 0;
					selectedList.remove(info);
					// In play mode deselection also removes the clip whose path matches, keeping
					// the clip array in step with selectedList.
					if(playMode) {
						mediaDatabase.deleteClipEqu(info.path);
					}
				} else {
					// Share and edit selections need no clip, so adding always succeeds there.
					boolean addSuc = true;
					if(playMode) {
						addSuc = addClipToDatabase(mediaDatabase, clipMap, newClips, loadedTimestamp, info);
					}
					if (addSuc) {
						((ImageView) itemView.findViewById(R.id.selectedView))
								.setImageResource(R.drawable.ic_check);
						itemView.findViewById(R.id.selectBackView)
								.setVisibility(View.VISIBLE);
						info.selectState = 1;
						selectedList.add(info);
					}
				}
				if (selectedList.size() > 0) {
					activity.getSupportActionBar().setTitle(
							"" + selectedList.size());
				} else {
					// With nothing selected, the prompt depends on whether play selection came
					// from the play menu item or from a long press.
					if (!longPressed && playMode) {
						activity.getSupportActionBar().setTitle(
								R.string.info_select_play);
					} else {
						activity.getSupportActionBar().setTitle(
								R.string.info_select_files);
					}
				}

				activity.invalidateOptionsMenu();
			}else {
				pressedPosition = -1;
			}
		} else {
			if (imageList != null && imageList.size() > 0) {
				// Opening the detail view also requires the clip to be accepted, so taps do
				// nothing until mediaDatabase exists.
				if(!addClipToDatabase(mediaDatabase, clipMap, newClips, loadedTimestamp, imageList.get(position))) {
					return;
				}
				Bundle args = new Bundle();
				args.putString("type", "folder");
				args.putParcelable("folder", folderInfo);
				args.putInt("position", position);
				JSONObject json=new JSONObject();
				if(imageList.get(position).type == 0) {
					AnalyticsUtils.trackEvent("点击查看视频详情", json);
				} else {
					AnalyticsUtils.trackEvent("点击查看图片详情", json);
				}
				// The whole item list is copied into a static field that the detail screen reads.
				ImageDetailFragment.pendingImages = new ArrayList<ImageDetailInfo>();
				ImageDetailFragment.pendingImages.addAll(imageList);
				picView = (ImageView) itemView.findViewById(R.id.picView);
				activity.changeFragment(9, args, true, 2);
				activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		activity.getToolbar().setVisibility(View.VISIBLE);
		// Saved flags are one-shot: each is cleared before its toast, so returning again shows
		// nothing.
		if (activity.isImageSaved()) {
			activity.setImageSaved(false);
			ToastHelper.showToast(getResources().getString(R.string.image_save_camera_folder), -1, 1);
		}
		if (activity.isVideoSaved()) {
			activity.setVideoSaved(false);
			ToastHelper.showToast(getResources().getString(R.string.video_save_1gallery_folder), -1, 1);
		}
		// Registration is paired with the unregister in onPause, so events arrive only while
		// visible.
		registerEventReceiver();
		ImageInfo info = getArguments().getParcelable("folder");
		// The list is reused only for the same folder with a loaded, non-empty list; the null
		// check inside the parentheses cannot change the result.
		if (folderInfo != null && folderInfo.folderPath.equals(info.folderPath) && imageList != null && (imageList == null || imageList.size() != 0)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				adapter.notifyDataSetChanged();
			}
		}else {
			// Switching folders drops every piece of per-folder clip state before the new load
			// starts.
			clipMap = null;
			mediaDatabase = null;
			imageList = null;
			newClips.clear();
			loadedTimestamp = 0;
			adapter.setImages(null);
			folderInfo = info;
			// With the bottom bar visible, info.count blank items are shown so the grid takes its
			// size before the real items arrive.
			if (activity.getBottomBar().getVisibility() == View.VISIBLE) {
				ArrayList<ImageDetailInfo> list = new ArrayList<ImageDetailInfo>();
				for (int i = 0; i < info.count; i++) {
					list.add(new ImageDetailInfo());
				}
				adapter.setImages(list);
			}
			AlbumImageManager.getInstance().loadFolderDetails(info.folderPath, new ResultCallback() {

				@Override
				public void onResult(Object obj1, Object obj2) {
					// The result is stored on the callback's thread, while adapter updates are
					// posted to the main-thread handler.
					imageList = (ArrayList<ImageDetailInfo>) obj1;
					if (imageList != null && imageList.size() > 0) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								adapter.setImages(imageList);
								recyclerView.setAdapter(adapter);
								// Example: with 80 items, loadedTimestamp becomes the addedTime of
								// item 79, the last one.
								if (imageList.size() >= 120) {
									loadedTimestamp = imageList.get(119).addedTime;
								} else {
									loadedTimestamp = imageList.get(imageList.size() - 1).addedTime;
								}
							}

						});
						// Clip loading starts only for a non-empty result; an empty folder leaves
						// mediaDatabase null, so play and detail stay disabled.
						loadMediaClips();
					}
				}

				@Override
				public void onEmpty() {
					AppLog.debug("test", "==========onFailed==");
				}

			});
		}
		activity.getSupportActionBar().setTitle(info.name);
		// refreshState is handled once and reset to 0: state 2 removes the selected items from the
		// grid, and state 3 refreshes after 500 ms.
		if (AlbumState.refreshState == 1) {

			AlbumState.refreshState = 0;

		} else if (AlbumState.refreshState == 2) {

			if(adapter.images != null){
				// This must run before exitSelectMode below, which clears selectedList.
				adapter.images.removeAll(selectedList);
			}
			AlbumState.refreshState = 0;
		} else if (AlbumState.refreshState == 3) {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}

			}, 500);

			AlbumState.refreshState = 0;
		}
		// Any selection left from before the pause is discarded on every resume.
		exitSelectMode();
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterEventReceiver();
	}

	/**
	 * Each call replaces mediaDatabase with an empty one, dropping clips already gathered; clipMap
	 * is built only when still null.
	 */
	private synchronized void loadMediaClips() {
		String path = EditorPathUtil.getWorkPath(3);
		String draftPath = VideoEditorApplication.getWorkspacePath();
		mediaDatabase = new MediaDatabase(path, draftPath);

		if (clipMap == null) {
			// The draft is read off the main thread, and clipMap stays null until it finishes, so
			// earlier additions are decoded through addClip.
			new Thread(new Runnable() {

				@Override
				public void run() {
					clipMap = loadClipMap(folderInfo.folderPath);
				}

			}).start();
		}
	}

	/**
	 * The clips of the folder's draft by md5Path, or null when it has none. The picker's grid
	 * (FolderListFragment2) loads its clips here too.
	 */
	static Map<String, MediaClip> loadClipMap(String folderPath) {
		DraftBoxHandler videoDatabase = VideoEditorApplication.getInstance().getDraftBoxHandler();
		// The draft is found by the folder's image draft path; a missing draft or one without a
		// MediaDatabase yields null.
		DraftBoxEntity record = videoDatabase.getDraft(videoDatabase.getDraftIndex(videoDatabase.getImageDraftPath(folderPath)));
		if (record == null || record.getMediaDatabase() == null) {
			return null;
		}
		MediaDatabase database = record.getMediaDatabase();
		Map<String, MediaClip> map = new HashMap<String, MediaClip>();
		MediaClip clip = null;
		for (int i = 0; i < database.getClipArray().size(); i++) {
			clip = database.getClipArray().get(i);
			// When two clips share an md5Path, the later one in the clip array wins.
			map.put(clip.md5Path, clip);
		}
		return map;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Menus are chosen only when something is selected: the play variants for a play-menu
		// selection, otherwise by edit, share or plain mode, each with a variant used when
		// everything is selected.
		if (selectMode && selectedList.size() > 0) {
			if (!longPressed && playMode) {
				if (allSelected) {
					inflater.inflate(
							R.menu.album_menu_folder_list_select_play1, menu);
				} else {
					inflater.inflate(R.menu.album_menu_folder_list_select_play,
							menu);
				}
			} else {
				if (editMode) {
					if (allSelected) {
						inflater.inflate(
								R.menu.album_menu_folder_list_select_edit1,
								menu);
					} else {
						inflater.inflate(
								R.menu.album_menu_folder_list_select_edit, menu);
					}
				} else if (shareMode) {
					if (allSelected) {
						inflater.inflate(
								R.menu.album_menu_folder_list_select_share1,
								menu);
					} else {
						inflater.inflate(
								R.menu.album_menu_folder_list_select_share, menu);
					}
				} else {
					if (allSelected) {
						inflater.inflate(
								R.menu.album_menu_folder_list_select1,
								menu);
					} else {
						inflater.inflate(
								R.menu.album_menu_folder_list_select, menu);
					}
				}
			}
		} else if (!selectMode) {
			inflater.inflate(R.menu.album_menu_folder_list, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	@SuppressWarnings("deprecation")
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// The play menu item enters play selection with an empty clip array; it is ignored with no
		// items or while already selecting.
		case R.id.play:
			MobclickAgent.onEvent(getActivity(), "Folders_click_play");
			// 点击多选播放
			if (imageList == null || imageList.size() <= 0 || selectMode) {
				return true;
			}
			// Without clips ready, the item is returned unhandled and the mode is not entered.
			if(mediaDatabase == null) return false;

			selectMode = true;
			playMode = true;
			longPressed = false;
			mediaDatabase.getClipArray().clear();
			adapter.notifyDataSetChanged();
			activity.invalidateOptionsMenu();
			activity.setNavigationIcon(R.drawable.ic_cancel);
			activity.getSupportActionBar()
					.setBackgroundDrawable(
							activity.getResources().getDrawable(
									R.drawable.select_back));
			activity.getSupportActionBar().setTitle(
					R.string.info_select_play);
			return true;
		// Share selection leaves playMode off, so clicks toggle items without touching
		// mediaDatabase.
		case R.id.action_share:
			selectMode = true;
			shareMode = true;
			adapter.notifyDataSetChanged();
			activity.invalidateOptionsMenu();
			activity.setNavigationIcon(R.drawable.ic_cancel);
			activity.getSupportActionBar()
					.setBackgroundDrawable(
							activity.getResources().getDrawable(
									R.drawable.select_back));
			activity.getSupportActionBar().setTitle(
					R.string.info_select_files);
			return true;
		case R.id.share:
			// 点击分享按钮
			if (selectedList.size() != 0) {
				// Each selected path becomes a file Uri in a multi-item send.
				ArrayList<Uri> imageUris = new ArrayList<Uri>();
				for (ImageDetailInfo detailInfo : selectedList) {
					File file = new File(detailInfo.path);
					Uri uri = Uri.fromFile(file);
					imageUris.add(uri);
				}
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);// 设置分享行为
				shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
						imageUris);// 添加分享内容
				shareIntent.setType("image/*");// 设置分享内容的类型
				ImageDetailInfo info = selectedList.get(0);
				// A single video is sent as one stream typed video; every other selection stays
				// typed image, even when it contains videos.
				if (selectedList.size() == 1 && info.type == 0) {
					shareIntent.setAction(Intent.ACTION_SEND);
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(info.path)));
					shareIntent.setType("video/*");
				}
				shareIntent = Intent.createChooser(shareIntent,
						activity.getText(R.string.share_to));
				startActivity(shareIntent);
				return true;
			} else {
				Toast.makeText(AlbumState.appContext,
						R.string.info_select2, Toast.LENGTH_SHORT)
						.show();
				return true;
			}

		case R.id.delete:
			// 点击删除按钮
			if (selectedList.size() != 0) {
				// On KitKat and later, folders outside the primary external storage root are
				// refused before the dialog appears.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					String rootPath = Environment
							.getExternalStorageDirectory().getAbsolutePath();
					if (!folderInfo.folderPath.startsWith(rootPath)) {
						Toast.makeText(AlbumState.appContext,
								R.string.info_alert1, Toast.LENGTH_SHORT)
								.show();
						return true;
					}
				}
				// Sizes are summed in megabytes: two files of 1,572,864 bytes give 1.5 + 1.5,
				// shown as "3.0".
				float fileSize = 0;
				for (ImageDetailInfo detailInfo : selectedList) {
					fileSize += (detailInfo.size / 1024f / 1024f);
				}
				DecimalFormat decimalFormat = new DecimalFormat("##0.0");
				String memory = decimalFormat.format(fileSize);
				// 弹出删除确认对话框
				String msg = String.format(
						getResources()
								.getString(
										selectedList.size() > 1 ? R.string.info_delete3
												: R.string.info_delete4),
						selectedList.size(), memory);

				// The plural or singular message is picked by the selection count, with the count
				// and total size filled in.
				DialogUtils.showConfirmDialog(activity, "",
						msg, getString(R.string.btn_delete),
						null, false, false, new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								activity.showProgressDialog();

								AlbumImageManager.getInstance()
										.deleteImageFiles(activity,
												selectedList,
												new ResultCallback() {
													@Override
													public void onResult(
															Object obj1,
															Object obj2) {
														// Database rows are removed only after the files are
														// deleted, and before exitSelectMode clears the
														// selectedList these calls read.
														AlbumDbManager.getInstance().deleteImageDetailsByPath(selectedList);
														AlbumDbManager.getInstance().deleteImages(selectedList,true,activity);
														exitSelectMode();
														AlbumState.folderFlag = 1;
														AlbumState.lastDeleteTime = System.currentTimeMillis();
														activity.dismissProgressDialog();
													}

													@Override
													public void onEmpty() {
														// On an empty result only the delete time is stamped
														// and the progress dialog closed, so the selection
														// stays.
														AlbumState.lastDeleteTime = System.currentTimeMillis();
														activity.dismissProgressDialog();
													}
												});
							}

						}, null, null, false);
			} else {
				Toast.makeText(AlbumState.appContext,
						R.string.info_select2, Toast.LENGTH_SHORT)
						.show();
			}
			return true;
		// Play needs clips ready and at least one selection; more than 120 items first shows a
		// warning whose OK button plays anyway.
		case R.id.select_play:
			MobclickAgent.onEvent(getActivity(), "Folders_play");
			// 点击播放按钮
			if (imageList == null || mediaDatabase == null ||
					selectedList == null || selectedList.size() <= 0) {
				ToastHelper.show(getString(R.string.info_select_play_uncheck));
				return true;
			}
			if(selectedList.size() > 120) {
				MobclickAgent.onEvent(getActivity(), "Flolders_tips_120");
				showMemoryWarning();
				return true;
			}
			// After select-all the clip array is empty, so playSlideshow rebuilds it from
			// selectedList; otherwise the clips added during selection are played as they are.
			if(allSelected) {
				playSlideshow(selectedList,false);
			}else {
				playAllSlideshow();
			}
			return true;
		case R.id.select_all:
			// 点击选择全部按钮
			selectedList.clear();
			// Select-all empties the clip array in play and edit modes but adds no clips, which is
			// why playback then takes the rebuilding path.
			if(playMode) {
				if(mediaDatabase != null && mediaDatabase.getClipArray() != null) {
					mediaDatabase.getClipArray().clear();
				}
			}
			if (editMode && mediaDatabase != null && mediaDatabase.getClipArray() != null) {
				mediaDatabase.getClipArray().clear();
			}
			for (ImageDetailInfo detailInfo : adapter.images) {
				detailInfo.selectState = 1;
				selectedList.add(detailInfo);
			}
			adapter.notifyDataSetChanged();
			allSelected = true;
			activity.invalidateOptionsMenu();
			activity.getSupportActionBar().setTitle(
					"" + selectedList.size());
			return true;
		case R.id.deselect_all:
			// 点击全不选按钮
			selectedList.clear();
			// Deselect-all clears every selectState and the clip array in edit or play mode,
			// resetting the title to the prompt.
			if (editMode) {
				if(mediaDatabase != null && mediaDatabase.getClipArray() != null) {
					mediaDatabase.getClipArray().clear();
				}
			}
			for (ImageDetailInfo detailInfo : adapter.images) {
				detailInfo.selectState = 0;
			}
			adapter.notifyDataSetChanged();
			allSelected = false;
			activity.invalidateOptionsMenu();
			activity.getSupportActionBar().setTitle(
					R.string.info_select_files);
			if(playMode) {
				if(mediaDatabase != null && mediaDatabase.getClipArray() != null) {
					mediaDatabase.getClipArray().clear();
				}
			}
			return true;
		case R.id.action_sort:
			// The sort popup is anchored to the activity's menu view.
			showSortMenu(activity.findViewById(R.id.menuView));
			return true;
		case R.id.action_edit:
			selectMode = true;
			editMode = true;
			adapter.notifyDataSetChanged();
			activity.invalidateOptionsMenu();
			activity.setNavigationIcon(R.drawable.ic_cancel);
			activity.getSupportActionBar()
					.setBackgroundDrawable(
							activity.getResources().getDrawable(
									R.drawable.select_back));
			activity.getSupportActionBar().setTitle(
					R.string.info_select_files);
			return true;
		case R.id.action_copy: {
			// 点击复制按钮
			if (selectedList.size() == 0) {
				Toast.makeText(AlbumState.appContext,
						R.string.info_select2, Toast.LENGTH_SHORT)
						.show();
				return true;
			}
			Bundle args = new Bundle();
			args.putString("type", "copy");
			// The cast holds because onCreateView always creates selectedList as an ArrayList.
			args.putParcelableArrayList("images", (ArrayList<ImageDetailInfo>) selectedList);
			activity.changeFragment(8, args, true, 2);
			return true;
		}
		case R.id.action_move: {
			// 点击移动按钮
			if (selectedList.size() == 0) {
				Toast.makeText(AlbumState.appContext,
						R.string.info_select2, Toast.LENGTH_SHORT)
						.show();
				return true;
			}
			// Move uses the same external-storage root check as delete, with its own message.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				String rootPath = Environment
						.getExternalStorageDirectory().getAbsolutePath();
				if (!folderInfo.folderPath.startsWith(rootPath)) {
					Toast.makeText(AlbumState.appContext,
							R.string.info_alert2, Toast.LENGTH_SHORT)
							.show();
					return true;
				}
			}
			Bundle args = new Bundle();
			args.putString("type", "move");
			args.putParcelableArrayList("images", (ArrayList<ImageDetailInfo>) selectedList);
			activity.changeFragment(8, args, true, 2);
			return true;
		}
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showMemoryWarning(){
		String title = getString(R.string.editor_text_dialog_title);
		String ok = getString(R.string.ok);
		String msg = getString(R.string.folder_add_clip_memory_warn_tip);
		// The OK action repeats the select_play branch, so the warning changes nothing but adds a
		// confirmation step.
		Dialog dialog = DialogUtils.showTipDialog(getActivity(), title, msg, true, true, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(allSelected) {
					playSlideshow(selectedList,false);
				}else {
					playAllSlideshow();
				}
			}
		}, null, null, true);
		// The OK button's text is set after the dialog is built.
		Button btn = (Button) dialog.findViewById(R.id.bt_dialog_ok);
		btn.setText(ok);
	}

	/**
	 * Puts the item's clip into mediaDatabase for the slideshow and returns whether it was added.
	 * Returns false while mediaDatabase is null, so selection waits until loadMediaClips has run.
	 * A clip already in clipMap is reused; otherwise it is decoded through addClip, whose result
	 * code picks the toast. The picker's grid (FolderListFragment2) adds its chosen items here too.
	 */
	static boolean addClipToDatabase(MediaDatabase mediaDatabase, Map<String, MediaClip> clipMap,
			List<MediaClip> newClips, long loadedTimestamp, ImageDetailInfo item) {
		if(mediaDatabase != null) {
			// The count is read before anything is added and becomes the new clip's index; past
			// 120 a warning is shown but the clip is still added.
			int count = mediaDatabase.getClipArray().size();
			if(count > 120) {
				ToastHelper.showResource(R.string.add_clip_memory_warn_tip, -1, 1);
			}
			
			MediaClip addedClip = null;
			if(clipMap == null) {
				addedClip = null;
			}else {
				addedClip = clipMap.get(item.md5Path);
			}
			if (addedClip != null) {
				// A cached video still flagged isNotSoWh is measured once here, and the flag is
				// cleared on success.
				if (addedClip.isNotSoWh && addedClip.mediaType == VideoEditData.VIDEO_TYPE) {
					// 读取视频宽高
					try {
						int[] wh = Tools.getVideoRealWidthHeight(addedClip.path);
						// wh holds width, height, rotation and duration; at 90 degrees a 1920x1080
						// video gets video_w 1080 and video_h 1920, while the real sizes keep the
						// stored order.
						if (wh[2] % 180 == 0) {
							addedClip.video_w = wh[0];
							addedClip.video_h = wh[1];
						} else {
							addedClip.video_h = wh[0];
							addedClip.video_w = wh[1];
						}
						addedClip.video_w_real = wh[0];
						addedClip.video_h_real = wh[1];
						addedClip.video_rotate = wh[2];
						addedClip.duration = wh[3];
						addedClip.isNotSoWh = false;
						// A measured clip of at least 200 duration is queued in newClips so the
						// draft is saved with its new measurements.
						if(addedClip.duration >= 200) {
							newClips.add(addedClip);
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if(addedClip != null) {
					// Cached images are always accepted; cached videos below 200 duration fall
					// through to the final false.
					if((addedClip.mediaType == VideoEditData.VIDEO_TYPE && addedClip.duration >= 200)
							|| addedClip.mediaType == VideoEditData.IMAGE_TYPE) {
						addedClip.index = count;
						mediaDatabase.getClipArray().add(addedClip);
						return true;
					}
				}
			}else {
				MediaClip clip = null;
				try{
					// On result 0 the new clip is the last element of the clip array, which the
					// next line reads.
					int ret = mediaDatabase.addClip(item.path, "image/video", true, false, false, true);
					// Each nonzero result maps to its own toast and returns false; 6 and unknown
					// codes fail silently.
					switch(ret) {
						case 0: 
							clip = mediaDatabase.getClipArray().get(mediaDatabase.getClipArray().size()-1);
							// A video that decodes below 200 duration is removed again and
							// reported as an unrecognized format.
							if(clip.mediaType == VideoEditData.VIDEO_TYPE && clip.duration < 200) {
								mediaDatabase.deleteClip(clip.path);
								ToastHelper.showResource(R.string.unregnizeformat);
								return false;
							}
							break;
						case 1:
							ToastHelper.showResource(R.string.too_big_video);
							return false;
						case 2:
							ToastHelper.showResource(R.string.unregnizeformat);
							return false;
						case 3:
							ToastHelper.showResource(R.string.unregnizeformat);
							return false;
						case 4:
							ToastHelper.showResource(R.string.exceed_cliplimit, -1, 1);
							return false;
						case 5:
							ToastHelper.showResource(R.string.add_video_format, -1, 1);
							return false;
						case 6:
							return false;
						default:
							return false;
					}
				}catch (Exception e) {
					e.printStackTrace();
					return false;
				}
				// 剪辑已加入，记录新片段失败时仍视为添加成功
				try {
					// Only items added after loadedTimestamp are recorded in clipMap and newClips.
					if(item.addedTime > loadedTimestamp) {
						clipMap.put(item.md5Path,clip);
						newClips.add(clip);
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
		}
		return false;
	}

	private void playAllSlideshow() {
		AnalyticsUtils.trackEvent("使用slideshow功能", new JSONObject());
		// Drafts are saved on the calling thread before the background work begins.
		AlbumDbManager.getInstance().saveMomentDrafts(getActivity());
		new Thread(new Runnable(){

			@Override
			public void run() {
				// Nothing happens when the clip array is empty; otherwise music, progress
				// dismissal and the slideshow start run in that order.
				if(mediaDatabase != null && mediaDatabase.getClipArray().size() != 0) {			
					AlbumDbManager.getInstance().addThemeMusic(getActivity(), mediaDatabase, 60001, false);
					AlbumDbManager.getInstance().dismissProgress(getActivity(), handler);
					AlbumDbManager.getInstance().startMomentHighlight(getActivity(), mediaDatabase, AlbumState.source, false);
					if(newClips.size() > 0) {
						DraftBoxHandler videoDatabase = VideoEditorApplication.getInstance().getDraftBoxHandler();
						DraftBoxEntity record = videoDatabase.getDraft(videoDatabase.getDraftIndex(videoDatabase.getImageDraftPath(folderInfo.folderPath)));
						if(record != null && record.getMediaDatabase() != null) {
							ArrayList<MediaClip> mediaClips = record.getMediaDatabase().getClipArray();
							// Each new clip is inserted at index 0, so newClips [a, b] ends up as
							// b, a ahead of the old clips.
							for(MediaClip clip :newClips) {
								mediaClips.add(0, clip);
								if(clipMap != null) {
									clipMap.put(clip.md5Path, clip);
								}
							}
							// One tail clip is removed per new clip while the draft holds more
							// than 120: 120 old + 2 new gives 122, trimmed back to 120, while 50 +
							// 2 keeps all 52.
							for(int i=0; i<newClips.size(); i++) {
								if(mediaClips.size() > 120) {
									mediaClips.remove(mediaClips.size() - 1);
								}
							}
							videoDatabase.saveDraft(record);
						}
						// Clearing the list keeps a later playback from prepending the same clips
						// twice.
						newClips.clear();	
					}
				}	
			}
			
		}).start();
	}

	private void playSlideshow(final List<ImageDetailInfo> images, final boolean reverse) {
		AnalyticsUtils.trackEvent("使用slideshow功能", new JSONObject());
		// Without clipMap the highlight is built directly from selectedList through
		// openHighlightFromImages.
		if(clipMap == null) {
			AlbumDbManager.getInstance().openHighlightFromImages(getActivity(), handler, selectedList, reverse, false);
		}else{
			AlbumDbManager.getInstance().saveMomentDrafts(getActivity());
			new Thread(new Runnable(){
	
				@Override
				public void run() {	
					// The clip array is rebuilt from scratch in selection order, or reversed when
					// reverse is set.
					mediaDatabase.getClipArray().clear();
					int size = images.size();
					ImageDetailInfo item = null;
					int clipIndex = 0;
					for(int i=0; i<size; i++) {
						if(reverse) {
							item = images.get(size - 1 - i);
						}else {
							item = images.get(i);
						}
						// Cached clips get consecutive indexes; others are decoded through
						// addClip, and the index advances only when it returns 0.
						MediaClip clip = clipMap.get(item.md5Path);
						if(clip != null) {
							clip.index = clipIndex;
							mediaDatabase.getClipArray().add(clip);
							clipIndex++;
						}else {
							try {
								int ret = mediaDatabase.addClip(item.path, "image/video", true, false);
								if(ret == 0) {
									clipIndex++;
								}
							}catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					AlbumDbManager.getInstance().addThemeMusic(getActivity(), mediaDatabase, 60001, false);
					AlbumDbManager.getInstance().dismissProgress(getActivity(), handler);
					AlbumDbManager.getInstance().startMomentHighlight(getActivity(), mediaDatabase, AlbumState.source, false);
				}
				
			}).start();
		}
	}

	@Override
	public void exitSelectMode() {
		if (selectMode) {
			// Each selectState is reset before the list is cleared so the grid redraws the items
			// unchecked.
			for (int i = 0; i < selectedList.size(); i++) {
				selectedList.get(i).selectState = 0;
			}
			selectedList.clear();
			// Only play selection touches the clip array, so only it is cleared here.
			if(playMode) {
				if(mediaDatabase != null && mediaDatabase.getClipArray() != null) {
					mediaDatabase.getClipArray().clear();
				}
			}
			pressedPosition = -1;
			selectMode = false;
			allSelected = false;
			editMode = false;
			shareMode = false;
			longPressed = false;
			playMode = false;
			adapter.notifyDataSetChanged();
			// Setting the adapter again also attaches it when the load callback has not done so.
			recyclerView.setAdapter(adapter);
			// A folder left with no items, for example after deleting all of them, has its record
			// removed.
			if (adapter.images != null && adapter.images.size() == 0) {
				if(folderInfo != null) {
					AlbumDbManager.getInstance().deleteImageInfo(folderInfo);
				}
			}
			activity.setNavigationIcon(R.drawable.ic_back);
			activity.invalidateOptionsMenu();
			activity.getSupportActionBar().setBackgroundDrawable(
					activity.getResources().getDrawable(R.drawable.menu_focus));
			activity.getSupportActionBar().setTitle(folderInfo.name);
		}
	}

	public void showSortMenu(View view) {
		PopupMenu popupMenu = new PopupMenu(activity, view);
		MenuInflater inflater = popupMenu.getMenuInflater();
		inflater.inflate(R.menu.album_menu_folder_list_sort,
				popupMenu.getMenu());

		popupMenu
				.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// An item id that matches none of the three keeps the name key.
						String key = "name";
						if (item.getItemId() == R.id.action_by_name) {
							key = "name";
						} else if (item.getItemId() == R.id.action_by_date) {
							key = "date";
						} else if (item.getItemId() == R.id.action_by_size) {
							key = "size";
						}
						sortItems(key);
						return false;
					}

				});
		popupMenu.show();
	}

	public void sortItems(final String key) {
		List<ImageDetailInfo> list = adapter.images;
		if (list != null) {
			// Choosing a different key restarts at the ascending direction; the same key
			// alternates.
			if (!sortKey.equals(key)) {
				sortAscending = true;
			}
			Collections.sort(list, new Comparator<ImageDetailInfo>() {

				@Override
				public int compare(ImageDetailInfo lhs, ImageDetailInfo rhs) {
					int result = 0;
					if ("name".equals(key) && sortAscending) {
						result = lhs.path.compareTo(rhs.path);
					} else if ("name".equals(key) && !sortAscending) {
						result = rhs.path.compareTo(lhs.path);
					} else if ("date".equals(key) && !sortAscending) {
						result = new Date(rhs.modifiedTime)
								.compareTo(new Date(lhs.modifiedTime));
					} else if ("date".equals(key) && sortAscending) {
						result = new Date(lhs.modifiedTime)
								.compareTo(new Date(rhs.modifiedTime));
					} else if ("size".equals(key) && sortAscending) {
						// For size the ascending flag puts the largest file first, so the first
						// size sort is largest to smallest and the next is smallest to largest.
						result = Long.compare(rhs.size, lhs.size);
					} else {
						result = Long.compare(lhs.size, rhs.size);
					}
					return result;
				}

			});
			// The direction flips after each sort, so pressing date twice gives oldest first, then
			// newest first.
			sortKey = key;
			sortAscending = !sortAscending;
			// Each item's id and modified time are written to the debug log after sorting.
			for(ImageDetailInfo imageDetailInfo : list){
				AppLog.debug("test","========imageDetailInfo.id==" + imageDetailInfo.id+"========time=="+ AlbumFileUtil.formatDate(imageDetailInfo.modifiedTime, "yyyy:MM:dd HH:mm:ss"));
			}
			adapter.notifyDataSetChanged();
		}
	}

	private void registerEventReceiver() {
		// Registers for id 14 only; EventReceiver ignores any other id.
		EventBus.getInstance().register(14, eventReceiver);
	}

	private void unregisterEventReceiver() {
		EventBus.getInstance().unregister(14,
				eventReceiver);
	}

	@Override
	public void onZoomStatusChange(ZoomStatus status) {
		// Only a real change of zoom status rebuilds the layout.
		if (!status.equals(currentStatus)) {
			currentStatus = status;
			recyclerView.setCurrentStatus(currentStatus);
			updateLayoutForStatus();
		}
	}

	private void updateLayoutForStatus() {
		int spanCount = 0;
		// Day, week, month and year use 3, 4, 6 and 8 columns.
		switch (currentStatus) {
			case STATUS_WEEK:
				spanCount = 4;
				MobclickAgent.onEvent(getActivity(), "FOLDERS_BROWSE_PHOTO_4");
				break;
			case STATUS_MONTH:
				spanCount = 6;
				MobclickAgent.onEvent(getActivity(), "FOLDERS_BROWSE_PHOTO_10");
				break;
			case STATUS_YEAR:
				spanCount = 8;
				break;
			default:
				spanCount = 3;
				break;
		}
		// A new layout manager is needed to change the column count; the adapter gets the screen
		// width to size its cells and is set again to rebind.
		recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), spanCount));
		adapter.updateSpanCount(spanCount, AlbumState.screenWidth);
		recyclerView.setAdapter(adapter);
	}

	/**
	 * Required by the listener interface; pointer moves are ignored.
	 */
	@Override
	public void onPointerMove(PointF pointF, MotionEvent event) {

	}

	private class EventReceiver implements EventListener {

		@Override
		public void onEvent(EventMessage message) {
			switch (message.getId()) {
				case 14:
					reloadData();
					break;
				default:
					break;
			}
		}

	}

	/**
	 * Event 14 reloads the current folder: unlike onResume it sets the adapter even for an empty
	 * or null result and always calls loadMediaClips, discarding clips gathered so far.
	 */
	private void reloadData() {

		AlbumImageManager.getInstance().loadFolderDetails(folderInfo.folderPath, new ResultCallback() {

			@Override
			public void onResult(Object obj1, Object obj2) {
				imageList = (ArrayList<ImageDetailInfo>) obj1;
				handler.post(new Runnable(){

					@Override
					public void run() {
						// The selection and mode flags are left as they are, so selectedList may
						// still refer to items from the old list.
						adapter.setImages(imageList);
						if(imageList != null && imageList.size() > 0) {
							if(imageList.size() >= 120) {
								loadedTimestamp = imageList.get(119).addedTime;
							}else {
								loadedTimestamp = imageList.get(imageList.size()-1).addedTime;
							}
						}
					}
					
				});	
				loadMediaClips();
			}

			@Override
			public void onEmpty() {
			}

		});
	}
}
