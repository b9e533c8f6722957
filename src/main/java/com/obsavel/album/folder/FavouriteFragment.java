/*
 * Shows the favourite images and videos in a zoomable grid and lets the user pick items to share,
 * remove from favourites, or play as a slideshow. onResume loads the list from AlbumDbManager,
 * hands it to the adapter and posts message 1 so the handler can switch between the grid and the
 * empty layout. It then builds a fresh MediaDatabase. Taps and menu actions move the fragment
 * between browse and select states held in several boolean flags. In play mode each selected item
 * is also added to the MediaDatabase clip list, which the slideshow reads, and exitSelectMode
 * clears flags, selection and clips together.
 */
package com.obsavel.album.folder;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.albumpro.videoslide.galleryphoto.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obsavel.album.adapter.ImageGridAdapter;
import com.obsavel.album.common.AlbumState;
import com.obsavel.album.db.AlbumDbManager;
import com.obsavel.album.db.ResultCallback;
import com.obsavel.album.vo.ImageDetailInfo;
import com.obsavel.album.widget.CustomRecycleView.ZoomStatus;
import com.obsavel.album.widget.CustomRecycleView.ZoomRecyclerView;
import com.obsavel.videoeditor.VideoEditorApplication;
import com.obsavel.videoeditor.storage.EditorPathUtil;
import com.obsavel.videoeditor.tool.ToastHelper;
import com.obsavel.videoeditor.util.AnalyticsUtils;
import com.obsavel.videoeditor.util.DialogUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.VideoEditData;

/**
 * Implements the zoom listener so that pinch gestures on the grid change the column count; the
 * selection flags below are reset together only by exitSelectMode.
 */
public class FavouriteFragment extends BaseFragment implements
		ZoomRecyclerView.ZoomScaleListener {

	/**
	 * Filled by the xUtils injection in onCreateView, so it is null before that call.
	 */
	@ViewInject(R.id.recycler)
	private ZoomRecyclerView recyclerView;
	private ImageGridAdapter adapter;

	/**
	 * Position of the item that started selection by a long press, or -1. A tap on this same
	 * position is ignored once and resets it to -1, which leaves the long-pressed item selected.
	 */
	private int selectedPosition = -1;

	/**
	 * Items currently marked; each has selectState 1 while in this list, and exitSelectMode sets
	 * them back to 0 before clearing it.
	 */
	private List<ImageDetailInfo> selectedItems;

	/**
	 * Set by the remove or share menu actions; they only choose which selection menu is inflated.
	 */
	private boolean removeMode;
	private boolean shareMode;
	/**
	 * Set by a long press and by the play action; while it is true, selecting or deselecting an
	 * item also adds or removes its clip in mediaDatabase.
	 */
	private boolean playMode;
	private boolean longPressed;
	/**
	 * Set by select all; it picks the alternative play menu and makes startSlideshow build from
	 * selectedItems instead of the clip list.
	 */
	private boolean allSelected;

	/**
	 * The last list delivered by loadFavouriteImages; it is null until the first load finishes,
	 * which the handler and the play action check for.
	 */
	private ArrayList<ImageDetailInfo> favouriteList;

	@ViewInject(R.id.favourite_empty_layout)
	private RelativeLayout emptyLayout;

	@ViewInject(R.id.tv_favourite_empty_description)
	private TextView emptyDescription;

	/**
	 * Starts at the day level, which updateSpanCount maps to three columns, matching the first
	 * layout manager.
	 */
	private ZoomStatus currentStatus = ZoomStatus.STATUS_DAY;

	/**
	 * Left empty; the grid reacts only to zoom status changes.
	 */
	@Override
	public void onPointerMove(PointF pf, MotionEvent ev) {

	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		// The view must be inflated and injected before any annotated field is used; the adapter
		// is only attached to the grid when a load finishes in onResume.
		rootView = inflater.inflate(R.layout.album_fragment_folders_list,
				container, false);
		x.view().inject(this, rootView);
		recyclerView.setVisibility(View.VISIBLE);
		MobclickAgent.onEvent(getActivity(), "Sidebar_click_favorites");
		selectedItems = new ArrayList<ImageDetailInfo>();
		recyclerView.setCurrentStatus(currentStatus);
		recyclerView.setCustomScrollViewScaleChangeListener(this);
		recyclerView.setHasFixedSize(true);
		// Three columns matches STATUS_DAY; updateSpanCount replaces this manager when the zoom
		// level changes.
		recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
		recyclerView.attachImageLoader(ImageLoader.getInstance(), false, true);
		adapter = new ImageGridAdapter(this);
		// A long press enters selection mode, while a plain tap either toggles a selection or
		// opens the detail view.
		adapter.setOnItemClickListener(new ImageGridAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				FavouriteFragment.this.onItemClick(view, position);
			}

			@Override
			public void onItemLongClick(View view, int position) {
				FavouriteFragment.this.enterSelectionMode(view, position);
			}
		});
		return rootView;
	}

	@Override
	public void onZoomStatusChange(ZoomStatus newStatus) {
		// The grid is laid out again only on a real change, so repeated callbacks with the same
		// status neither rebuild the layout manager nor log analytics again.
		if (!newStatus.equals(currentStatus)) {
			currentStatus = newStatus;
			recyclerView.setCurrentStatus(newStatus);
			updateSpanCount();
		}
	}

	/**
	 * Starts play-style selection from a long press. It does nothing while already selecting, and
	 * it returns true without vibrating when mediaDatabase is not built yet, for example during
	 * the delayed reload in onResume.
	 */
	private boolean enterSelectionMode(View view, int position) {
		if (!selectMode) {
			if (mediaDatabase == null)
				return true;
			((Vibrator) activity
					.getSystemService(Context.VIBRATOR_SERVICE))
					.vibrate(50);
			selectMode = true;
			// longPressed stays true for a long-press selection, so the file menus are shown
			// even though playMode is also set.
			longPressed = true;
			playMode = true;
			selectedPosition = position;
			// The item's data is read from the tag on its timeView child rather than from the list
			// by position.
			ImageDetailInfo itemData = (ImageDetailInfo) view
					.findViewById(R.id.timeView).getTag();
			// The pressed item is marked only if addClipToDatabase accepted its clip, so a
			// rejected file leaves the count at zero while selection mode is still on.
			if (addClipToDatabase(itemData)) {
				itemData.selectState = 1;
				selectedItems.add(itemData);
			}
			adapter.notifyDataSetChanged();
			activity.invalidateOptionsMenu();
			activity.setNavigationIcon(R.drawable.ic_cancel);
			activity.getSupportActionBar().setBackgroundDrawable(
					activity.getResources().getDrawable(
							R.drawable.select_back));
			activity.getSupportActionBar().setTitle(selectedItems.size() + "");
		}
		return false;

	}

	/**
	 * In selection mode this toggles the tapped item and keeps selectedItems, its selectState, the
	 * check icon and, in play mode, the clip list in step. Outside selection mode it opens the
	 * detail view at the position.
	 */
	private void onItemClick(View view, int position) {
		if (selectMode) {
			if (selectedPosition != position) {
				ImageDetailInfo itemData = (ImageDetailInfo) view
						.findViewById(R.id.timeView).getTag();
				if (itemData.selectState == 1) {
					((ImageView) view.findViewById(R.id.selectedView))
							.setImageResource(R.drawable.ic_unselected);
					view.findViewById(R.id.selectBackView).setVisibility(
							View.GONE);
					itemData.selectState = 0;
					selectedItems.remove(itemData);
					if (playMode) {
						mediaDatabase.deleteClipEqu(itemData.path);
					}
				} else {
					// Outside play mode a selection needs no clip; in play mode the item is marked
					// only if its clip was added.
					if (!playMode || addClipToDatabase(itemData)) {
						((ImageView) view.findViewById(R.id.selectedView))
								.setImageResource(R.drawable.ic_check);
						view.findViewById(R.id.selectBackView).setVisibility(
								View.VISIBLE);
						itemData.selectState = 1;
						selectedItems.add(itemData);
					}
				}

				if (selectedItems.size() > 0) {
					activity.getSupportActionBar().setTitle(
							selectedItems.size() + "");
				} else {
					// With nothing selected, the title falls back to the prompt that matches the
					// current menu set: file selection after a long press or share/remove, play
					// selection after the play action.
					if (longPressed || !playMode) {
						activity.getSupportActionBar().setTitle(
								R.string.info_select_files);
					} else {
						activity.getSupportActionBar().setTitle(
								R.string.info_select_play);
					}
				}
				activity.invalidateOptionsMenu();
			} else {
				selectedPosition = -1;
			}
		} else {
			// The result of adding the clip is ignored here; the detail view gets a copy of the
			// whole favourite list through the static pendingImages, plus the tapped position in
			// the bundle.
			addClipToDatabase(favouriteList.get(position));
			Bundle bundle = new Bundle();
			bundle.putString("type", "favourite");
			bundle.putInt("position", position);
			JSONObject json = new JSONObject();
			if (favouriteList.get(position).type == 0) {
				AnalyticsUtils.trackEvent("点击查看视频详情", json);
			} else {
				AnalyticsUtils.trackEvent("点击查看图片详情", json);
			}
			ImageDetailFragment.pendingImages = new ArrayList<ImageDetailInfo>();
			ImageDetailFragment.pendingImages.addAll(favouriteList);
			picView = (ImageView) view.findViewById(R.id.picView);
			activity.changeFragment(9, bundle,
					true, 2);
			activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Message 1 shows the grid when favouriteList has items and the empty layout otherwise; it is
	 * sent after each load and after a delete, and the handler is also passed to AlbumDbManager by
	 * startSlideshow.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					if (favouriteList != null && favouriteList.size() > 0) {
						recyclerView.setVisibility(View.VISIBLE);
						emptyLayout.setVisibility(View.GONE);
					} else {
						recyclerView.setVisibility(View.GONE);
						emptyLayout.setVisibility(View.VISIBLE);
						emptyDescription
								.setText(getString(R.string.fm_favourite_empty_description));
					}
					break;

				default:
					break;
			}
		}

	};

	@Override
	public void onResume() {
		super.onResume();
		// 重置数据库
		if (favouriteList != null && favouriteList.size() > 0) {
			mediaDatabase = null;
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					AlbumDbManager.getInstance().loadFavouriteImages(new ResultCallback() {

						@Override
						public void onEmpty() {

						}

						@Override
						public void onResult(Object object1, Object object2) {
							favouriteList = (ArrayList<ImageDetailInfo>) object1;
							adapter.setImages(favouriteList);
							recyclerView.setAdapter(adapter);
							handler.sendEmptyMessage(1);
							initMediaDatabase();
						}
					});
				}
			}, 500);
		} else {
			AlbumDbManager.getInstance().loadFavouriteImages(new ResultCallback() {

				@Override
				public void onEmpty() {

				}

				@Override
				public void onResult(Object object1, Object object2) {
					favouriteList = (ArrayList<ImageDetailInfo>) object1;
					adapter.setImages(favouriteList);
					recyclerView.setAdapter(adapter);
					handler.sendEmptyMessage(1);
					initMediaDatabase();
				}
			});
		}
		activity.getSupportActionBar().setTitle(R.string.album_Favourite);
		// exitSelectMode acts only while selection mode is on, so any selection is dropped each
		// time the fragment resumes.
		exitSelectMode();
	}


	/**
	 * Clip list for play mode and the slideshow; it is null until initMediaDatabase runs after a
	 * load, and the methods here check for null before most uses.
	 */
	private MediaDatabase mediaDatabase = null;

	/**
	 * Builds a new, empty MediaDatabase from the work path and the workspace path; it is
	 * synchronized on the fragment.
	 */
	private synchronized void initMediaDatabase() {
		String path = EditorPathUtil.getWorkPath(3);
		String workspacePath = VideoEditorApplication.getWorkspacePath();
		mediaDatabase = new MediaDatabase(path, workspacePath);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// File menus (remove, share or generic) are used when selection came from a long press or
		// from share/remove. Play menus are used otherwise, with a separate variant once all items
		// are selected. In selection mode with nothing chosen, no menu is inflated here.
		if (selectMode && selectedItems.size() > 0) {
			if (longPressed || !playMode) {
				if (removeMode) {
					inflater.inflate(R.menu.album_menu_favourite_list_select_remove,
							menu);
				} else if (shareMode) {
					inflater.inflate(R.menu.album_menu_favourite_list_select_share,
							menu);
				} else {
					inflater.inflate(R.menu.album_menu_favourite_list_select,
							menu);
				}
			} else {
				if (allSelected) {
					inflater.inflate(
							R.menu.album_menu_favourite_list_select_play1, menu);
				} else {
					inflater.inflate(
							R.menu.album_menu_favourite_list_select_play, menu);
				}
			}
		} else if (!selectMode) {
			inflater.inflate(R.menu.album_menu_favourite_list, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			// The share and remove actions only enter selection mode; the share and delete items
			// of the resulting menu do the actual work.
			case R.id.action_share:
				selectMode = true;
				shareMode = true;
				adapter.notifyDataSetChanged();
				activity.invalidateOptionsMenu();
				activity.setNavigationIcon(R.drawable.ic_cancel);
				activity.getSupportActionBar().setBackgroundDrawable(
						activity.getResources().getDrawable(
								R.drawable.select_back));
				activity.getSupportActionBar().setTitle(
						R.string.info_select_files);
				result = true;
				break;
			case R.id.share:
				if (selectedItems.size() == 0) {
					Toast.makeText(AlbumState.appContext, R.string.info_select2,
							Toast.LENGTH_SHORT).show();
					result = true;
					break;
				}
				ArrayList<Uri> uris = new ArrayList<Uri>();
				for (ImageDetailInfo image : selectedItems) {
					uris.add(Uri.fromFile(new File(image.path)));
				}
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
				shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
				shareIntent.setType("image/*");
				ImageDetailInfo info = selectedItems.get(0);
				if (selectedItems.size() == 1 && info.type == 0) {
					shareIntent.setAction(Intent.ACTION_SEND);
					shareIntent.putExtra(Intent.EXTRA_STREAM,
							Uri.fromFile(new File(info.path)));
					shareIntent.setType("video/*");
				}
				startActivity(Intent.createChooser(shareIntent,
						activity.getText(R.string.share_to)));
				result = true;
				break;
			case R.id.action_remove:
				selectMode = true;
				removeMode = true;
				adapter.notifyDataSetChanged();
				activity.invalidateOptionsMenu();
				activity.setNavigationIcon(R.drawable.ic_cancel);
				activity.getSupportActionBar().setBackgroundDrawable(
						activity.getResources().getDrawable(
								R.drawable.select_back));
				activity.getSupportActionBar().setTitle(
						R.string.info_select_files);
				result = true;
				break;
			case R.id.delete:
				if (selectedItems.size() == 0) {
					Toast.makeText(AlbumState.appContext, R.string.info_select2,
							Toast.LENGTH_SHORT).show();
					result = true;
					break;
				}
				// Picks the plural or singular text and fills in the count, for example 3 selected
				// items gives the plural message with 3.
				String message = String.format(
						getResources().getString(
								selectedItems.size() > 1 ? R.string.info_delete9
										: R.string.info_delete10),
						selectedItems.size());

				DialogUtils.showConfirmDialog(activity, "", message,
						getString(R.string.btn_remove), null, false, false,
						new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								activity.showProgressDialog();
								// The order matters: the adapter's list must drop the items before
								// exitSelectMode runs, because exitSelectMode clears
								// selectedItems.
								AlbumDbManager.getInstance().deleteImageDetailsByPath(
										selectedItems);
								adapter.images.removeAll(selectedItems);
								exitSelectMode();
								handler.sendEmptyMessage(1);
								activity.dismissProgressDialog();
							}
						}, null, null, false);

				result = true;
				break;
			case R.id.play:
				MobclickAgent.onEvent(getActivity(), "Favorite_click_play");
				// Play enters selection only when favourites exist, no selection is active and
				// mediaDatabase is ready; longPressed is cleared so that the play menus are
				// inflated.
				if (favouriteList != null && favouriteList.size() > 0
						&& !selectMode) {
					if (mediaDatabase == null)
						break;
					selectMode = true;
					playMode = true;
					longPressed = false;
					adapter.notifyDataSetChanged();
					activity.invalidateOptionsMenu();
					activity.setNavigationIcon(R.drawable.ic_cancel);
					activity.getSupportActionBar().setBackgroundDrawable(
							activity.getResources().getDrawable(
									R.drawable.select_back));
					activity.getSupportActionBar().setTitle(
							R.string.info_select_play);
				}
				result = true;
				break;
			case R.id.select_play:
				MobclickAgent.onEvent(getActivity(), "Favorite_play");
				if (favouriteList == null || mediaDatabase == null
						|| selectedItems == null || selectedItems.size() <= 0) {
					ToastHelper.show(getString(R.string.info_select_play_uncheck));
				} else {
					// More than 120 selections brings up a warning dialog whose confirm button
					// still starts the slideshow.
					if (selectedItems.size() > 120) {
						MobclickAgent.onEvent(getActivity(), "Favorite_tips_120");
						showClipLimitDialog();
					} else {
						startSlideshow();
					}
				}
				result = true;
				break;
			case R.id.select_all:
				// Marks every item in the adapter and empties the clip list in play mode;
				// allSelected then makes startSlideshow build from selectedItems instead.
				selectedItems.clear();
				if (playMode && mediaDatabase != null
						&& mediaDatabase.getClipArray() != null) {
					mediaDatabase.getClipArray().clear();
				}
				for (ImageDetailInfo image : adapter.images) {
					image.selectState = 1;
					selectedItems.add(image);
				}
				adapter.notifyDataSetChanged();
				allSelected = true;
				activity.invalidateOptionsMenu();
				activity.getSupportActionBar().setTitle(
						selectedItems.size() + "");
				result = true;
				break;
			case R.id.deselect_all:
				selectedItems.clear();
				for (ImageDetailInfo image : adapter.images) {
					image.selectState = 0;
				}
				adapter.notifyDataSetChanged();
				allSelected = false;
				activity.invalidateOptionsMenu();
				activity.getSupportActionBar().setTitle(
						R.string.info_select_files);
				// In play mode the clip list is emptied as well, so the clips match the empty
				// selection.
				if (playMode && mediaDatabase != null
						&& mediaDatabase.getClipArray() != null) {
					mediaDatabase.getClipArray().clear();
				}
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	/**
	 * Shows the over-limit tip, and confirming it starts the slideshow anyway. The OK button text
	 * is set after the dialog is shown, by looking the button up as bt_dialog_ok.
	 */
	private void showClipLimitDialog() {
		String title = getString(R.string.editor_text_dialog_title);
		String okStr = getString(R.string.ok);
		String content = getString(R.string.folder_add_clip_memory_warn_tip);
		Dialog dialog = DialogUtils.showTipDialog(getActivity(), title, content,
				true, true, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startSlideshow();
					}
				}, null, null, true);
		Button okButton = (Button) dialog.findViewById(R.id.bt_dialog_ok);
		okButton.setText(okStr);
	}

	/**
	 * Adds the item's file to the clip list and reports whether it stayed there. It returns false
	 * when mediaDatabase is null, when addClip returns any code but 0, or when it throws. Having
	 * more than 120 clips only raises a warning toast, and the add is still attempted.
	 */
	private boolean addClipToDatabase(ImageDetailInfo itemData) {
		if (mediaDatabase == null) {
			return false;
		}
		if (mediaDatabase.getClipArray().size() > 120) {
			ToastHelper.showResource(R.string.add_clip_memory_warn_tip, -1, 1);
		}
		int analyzeResult = -1;
		try {
			analyzeResult = mediaDatabase.addClip(itemData.path,
					"image/video", true, false, false, true);
			// 0 means the clip was added; other codes tell why it was rejected
			switch (analyzeResult) {
				case 0:
					MediaClip temp = mediaDatabase.getClipArray().get(
							mediaDatabase.getClipArray().size() - 1);
					// A video clip with a duration under 200 is taken out again and reported as
					// unrecognised, so the caller does not mark it.
					if (temp.mediaType == VideoEditData.VIDEO_TYPE
							&& temp.duration < 200) {
						mediaDatabase.deleteClip(temp.path);
						ToastHelper.showResource(R.string.unregnizeformat);
						return false;
					}
					return true;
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
					break;
				case 6:
					return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * With everything selected, the slideshow is built from selectedItems. Otherwise theme music
	 * is added to mediaDatabase and the moment highlight is started on a background thread, with
	 * progress shown first and dismissed through the handler.
	 */
	private void startSlideshow() {
		AnalyticsUtils.trackEvent("使用slideshow功能", new JSONObject());
		if (allSelected) {
			AlbumDbManager.getInstance().openHighlightFromImages(
					getActivity(), handler, selectedItems, false, false);
		} else {
			AlbumDbManager.getInstance().showProgress(getActivity());
			new Thread(new Runnable() {
				@Override
				public void run() {
					AlbumDbManager.getInstance().addThemeMusic(getActivity(), mediaDatabase, 60001, false);
					AlbumDbManager.getInstance().dismissProgress(getActivity(), handler);
					AlbumDbManager.getInstance().startMomentHighlight(getActivity(), mediaDatabase,
							AlbumState.source, false);
				}
			}).start();
		}
	}

	@Override
	public void exitSelectMode() {
		if (selectMode) {
			for (int i = 0; i < selectedItems.size(); i++) {
				selectedItems.get(i).selectState = 0;
			}
			selectedItems.clear();
			if (playMode && mediaDatabase != null
					&& mediaDatabase.getClipArray() != null) {
				mediaDatabase.getClipArray().clear();
			}
			selectMode = false;
			removeMode = false;
			allSelected = false;
			shareMode = false;
			longPressed = false;
			playMode = false;
			selectedPosition = -1;
			adapter.notifyDataSetChanged();
			recyclerView.setAdapter(adapter);
			activity.setNavigationIcon(R.drawable.ic_menu);
			activity.invalidateOptionsMenu();
			activity.getSupportActionBar().setBackgroundDrawable(
					activity.getResources().getDrawable(R.drawable.menu_focus));
			activity.getSupportActionBar().setTitle(R.string.album_Favourite);
		}
	}

	/**
	 * Maps the zoom level to columns: year 8, month 6, week 4, day 3, so zooming to month gives a
	 * 6-column grid. The adapter also gets the new count and the screen width.
	 */
	private void updateSpanCount() {
		int spanCount = 3;
		JSONObject json = new JSONObject();
		try {
			switch (currentStatus) {
				case STATUS_YEAR:
					spanCount = 8;
					json.put("缩放到几张缩略图", "8");
					break;
				case STATUS_MONTH:
					spanCount = 6;
					json.put("缩放到几张缩略图", "6");
					MobclickAgent.onEvent(getActivity(),
							"FOLDERS_BROWSE_PHOTO_10");
					break;
				case STATUS_WEEK:
					spanCount = 4;
					MobclickAgent.onEvent(getActivity(),
							"FOLDERS_BROWSE_PHOTO_4");
					json.put("缩放到几张缩略图", "4");
					break;
				case STATUS_DAY:
					spanCount = 3;
					break;
			}
		} catch (Exception e) {
			// json.put can throw JSONException while building the event payload; it is logged, and
			// the layout change still happens.
			e.printStackTrace();
		}
		AnalyticsUtils.trackEvent("使用缩放功能", json);
		recyclerView.setLayoutManager(new GridLayoutManager(getActivity(),
				spanCount));
		adapter.updateSpanCount(spanCount, AlbumState.screenWidth);
		adapter.notifyDataSetChanged();
	}

}
