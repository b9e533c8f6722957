/*
 * Shows full-screen images and videos in a swipeable pager and lets the user favourite, share,
 * edit, delete, rename or set as wallpaper whichever one is current. Each action works on the
 * pager's current page, unless isShowingEdited is set; then it works on editedImageInfo, the
 * result that came back from the photo editor or from event 18. The launching screen hands over
 * the list and a preview drawable through two static fields, which onCreate reads once and clears.
 * Favourites live in AlbumDbManager, keyed by file path. Deletes and renames go through
 * AlbumImageManager callbacks and raise AlbumState flags so other album screens refresh.
 */
package com.obsavel.album.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.albumpro.videoslide.galleryphoto.R;
import com.obsavel.album.adapter.ImageDetailAdapter;
import com.obsavel.album.common.AlbumFileUtil;
import com.obsavel.album.common.AlbumState;
import com.obsavel.album.db.AlbumDbManager;
import com.obsavel.album.db.AlbumImageManager;
import com.obsavel.album.db.ExifHelper;
import com.obsavel.album.db.ResultCallback;
import com.obsavel.album.vo.ImageDetailInfo;
import com.obsavel.album.vo.ImageInfo;
import com.obsavel.album.widget.photoview.PhotoView;
import com.obsavel.videoeditor.VideoEditorApplication;
import com.obsavel.videoeditor.activity.Tools;
import com.obsavel.videoeditor.activity.TrimActivity;
import com.obsavel.videoeditor.event.EventBus;
import com.obsavel.videoeditor.event.EventListener;
import com.obsavel.videoeditor.event.EventMessage;
import com.obsavel.videoeditor.storage.EditorPathUtil;
import com.obsavel.videoeditor.tool.ScreenWidthDialog;
import com.obsavel.videoeditor.tool.ToastHelper;
import com.obsavel.videoeditor.util.AnalyticsUtils;
import com.obsavel.videoeditor.util.DialogUtils;
import com.obsavel.videoeditor.util.FileUtil;
import com.obsavel.videoeditor.util.ThumbnailUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.lasque.tusdk.TuSdkGeeV1;
import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.utils.image.BitmapHelper;
import org.lasque.tusdk.core.utils.sqllite.ImageSqlInfo;
import org.lasque.tusdk.impl.activity.TuFragment;
import org.lasque.tusdk.impl.components.TuEditMultipleComponent;
import org.lasque.tusdk.modules.components.TuSdkComponent;
import org.lasque.tusdk.modules.components.edit.TuEditActionType;
import org.stagex.danmaku.helper.SystemUtility;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;
import org.xvideo.videoeditor.database.MediaDatabase;

/**
 * The xUtils ContentView annotation supplies the layout, and the inject call in onCreate fills
 * every ViewInject field, so no view field may be used before that call.
 */
@ContentView(R.layout.album_activity_image_detail)
public class ImageDetailActivity extends ActionBarActivity {


	//功能参数
	private ImageInfo folderInfo;
	/**
	 * Start page taken from the "position" extra; it is only stored when the extra is zero or
	 * more.
	 */
	private int position;
	private ImageDetailAdapter imageAdapter;
	/**
	 * The list handed to the adapter; it comes from pendingImageList, or from the "imageList"
	 * extra when opened from the camera.
	 */
	private List<ImageDetailInfo> imageList;
	private AlbumDbManager imageStore;
	private Bitmap bitmap;
	private long startTime;
	private Context context;
	/**
	 * Set by the photo editor callback (type 1) or by event 18 (type 0); it is read only while
	 * isShowingEdited is true.
	 */
	private ImageDetailInfo editedImageInfo;
	/**
	 * When true, leaving the screen returns RESULT_OK and also finishes
	 * AlbumActivity.currentInstance, not just this activity.
	 */
	private boolean isFromCamera = false;
	/**
	 * Switches every action from the pager's current page to editedImageInfo; showEditedInfo sets
	 * it and onBackPressed or a delete clears it.
	 */
	private boolean isShowingEdited = false;
	/**
	 * Kept in a field so the delete confirmation callback, which runs later, still sees the item
	 * chosen when the button was pressed.
	 */
	private ImageDetailInfo deleteTargetInfo = null;
	/**
	 * Kept in a field because the rename result arrives in a callback after the dialog closes.
	 */
	private ImageDetailInfo renameTargetInfo = null;
	/**
	 * Extra "type"; "folder" makes onCreate read the folder parcel, and "favourite" makes
	 * unfavouriting drop the page from the pager.
	 */
	private String openType;
	private long timestamp;
	/**
	 * Path of the edited item before a rename; compared with the folder cover so the cover can
	 * follow the new name.
	 */
	private String originalPath = null;
	/**
	 * Must be filled before this activity starts; onCreate takes it and sets it back to null so
	 * the static field holds no list afterwards.
	 */
	public static List<ImageDetailInfo> pendingImageList;
	/**
	 * Drawn in showDetailView during the one-second startup delay, then set to null in the same
	 * way as pendingImageList.
	 */
	public static Drawable pendingPreviewDrawable;
	/**
	 * Sent to TrimActivity as the "editor_type" extra.
	 */
	private String editorType = "trim";
	private int unusedIntF = 0;
	private int unusedIntG = 0;
	public static boolean isActive = false;
	/**
	 * One listener instance, registered for event ids 17 and 18 in onCreate and removed in
	 * onDestroy; both calls must use this same object.
	 */
	private EventHandler eventHandler = new EventHandler();

	//事件监听器
	private View.OnClickListener detailMenuListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only the rename button of the details dialog is handled here; it also stamps
			// AlbumState.lastDeleteTime before opening the rename dialog.
			switch (v.getId()) {
				case R.id.bt_dialog_rename:
					MobclickAgent.onEvent(ImageDetailActivity.this,"Detail_click_rename");
					AlbumState.lastDeleteTime = System.currentTimeMillis();
					showRenameDialog();
					break;

				default:
					break;
			}
		}
	};

	//空事件
	private View.OnClickListener emptyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};


	//视图
	@ViewInject(R.id.viewPager)
	private ViewPager viewPager;
	@ViewInject(R.id.favouriteView)
	private LinearLayout favouriteView;
	@ViewInject(R.id.favouriteIconView)
	private ImageView favouriteIconView;
	@ViewInject(R.id.shareView)
	private LinearLayout shareView;

	@ViewInject(R.id.editcenter)
	private LinearLayout editCenterView;

	@ViewInject(R.id.deleteView)
	private LinearLayout deleteView;
	@ViewInject(R.id.bottomBtn)
	private LinearLayout bottomBtnView;
	@ViewInject(R.id.toolbar)
	private Toolbar toolbar;
	@ViewInject(R.id.showDetailView)
	private ImageView showDetailView;
	@ViewInject(R.id.action_item_loading)
	private RelativeLayout actionItemLoadingView;

	@ViewInject(R.id.showEditFinishView)
	private ImageView showEditFinishView;

	@ViewInject(R.id.iv_preview_play)
	private ImageView previewPlayView;

	private MediaDatabase mediaDatabase = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//初始化
		startTime = System.currentTimeMillis();
		// startTime is taken before super.onCreate, so the "t1_" log covers the whole of onCreate.
		super.onCreate(savedInstanceState);
		// xUtils must be initialised and the views injected before any ViewInject field below is
		// used.
		x.Ext.init(getApplication());
		x.view().inject(this);
		context = this;
		isShowingEdited = false;


		toolbar.setTitle("");
		setSupportActionBar(toolbar);
		// The navigation click repeats onBackPressed's exit rules but skips the saved-location
		// toast shown for an edited item.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		toolbar.setNavigationOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isFromCamera == true) {
					setResult(RESULT_OK);
					finish();
					if (AlbumActivity.currentInstance != null) {
						AlbumActivity.currentInstance.finish();
					}
				} else {
					supportFinishAfterTransition();
				}
			}
		});

		// Singleton used to test and toggle favourites by path.
		imageStore = AlbumDbManager.getInstance();
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				// Playback is stopped on both page selection and scrolling, so a video cannot keep
				// playing behind another page.
				imageAdapter.stopPlayback();
				System.out.println("onPageSelected_" + arg0);
				ImageDetailInfo imageInfo = imageAdapter.images.get(arg0);
				File pageFile = new File(imageInfo.path);
				// The title is the file name without its extension, cut to 12 characters plus
				// "..."; "holiday_beach_photo.jpg" becomes "holiday_beac...". The name must
				// contain a dot, because lastIndexOf would give -1 for substring.
				String pageTitle = pageFile.getName().substring(0, pageFile.getName().lastIndexOf("."));
				getSupportActionBar().setTitle(pageTitle.length()>12?pageTitle.substring(0,12)+"...":pageTitle);
				// A stored detail record for the path means the item is a favourite, so the filled
				// icon is shown.
				ImageDetailInfo tmpInfo = imageStore.findImageDetailByPath(imageInfo.path);
				if (tmpInfo == null) {
					favouriteIconView
						.setImageResource(R.drawable.ic_favourite_photo);
				} else {
					favouriteIconView
						.setImageResource(R.drawable.ic_favourite_photo_e);
				}

				if (viewPager.getChildCount() > 0) {
					for (int i = 0; i < viewPager.getChildCount(); i++) {
						PhotoView imageView = (PhotoView) viewPager.getChildAt(
							i).findViewById(R.id.picView);
						ImageDetailInfo detailInfo = (ImageDetailInfo) imageView
							.getTag();
						if (detailInfo.equals(imageInfo)) {
							break;
						}
					}
				}
				// Forces onPrepareOptionsMenu to run again, so the menu matches whether the new
				// page is a video or an image.
				invalidateOptionsMenu();
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				imageAdapter.stopPlayback();
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
				System.out.println("onPageScrollStateChanged_" + arg0);
			}
		});


		//按钮事件监听器
		//收藏图标
		favouriteView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsUtils.trackEvent("点击使用收藏功能", new JSONObject());
				// The index is only used when no edited item is showing.
				int selectedId = viewPager.getCurrentItem();
				ImageDetailInfo imageInfo;
				if (isShowingEdited == true) {
					imageInfo = editedImageInfo;
				} else {
					imageInfo = imageAdapter.images.get(selectedId);
				}
				ImageDetailInfo tmpInfo = imageStore.findImageDetailByPath(imageInfo.path);
				// No record means not favourite: the item is saved with imageType 2 and the
				// current time as favouriteTime. Otherwise the found record is deleted.
				if (tmpInfo == null) {
					imageInfo.imageType = 2;
					imageInfo.favouriteTime = System.currentTimeMillis();
					imageStore.saveImageDetail(imageInfo);
					favouriteIconView
						.setImageResource(R.drawable.ic_favourite_photo_e);
				} else {
					imageStore.deleteImageDetail(tmpInfo);
					favouriteIconView
						.setImageResource(R.drawable.ic_favourite_photo);
					// In the favourites list an unfavourited item no longer belongs, so its page
					// is removed and the pager is rebuilt around a neighbour.
					if ("favourite".equals(openType)) {
						viewPager.removeAllViews();
						int tmp_position = 0;
						// Next page after removal: with 5 items, removing index 4 selects 3,
						// removing index 2 keeps 2, and removing 0 keeps 0. With a single item the
						// screen is left.
						if (imageAdapter.images.size() == 1) {
							onBackPressed();
						} else if (selectedId == 0) {
							tmp_position = 0;
						} else if (selectedId == imageAdapter.images.size() - 1) {
							tmp_position = selectedId - 1;
						} else if (selectedId < imageAdapter.images.size() - 1) {
							tmp_position = selectedId;
						}
						// The pager has no in-place update here; the item is removed from the
						// adapter's list, then the adapter is set again and the position restored.
						imageAdapter.images.remove(imageInfo);
						viewPager.setAdapter(imageAdapter);
						viewPager.setCurrentItem(tmp_position);
					}
				}
			}
		});
		//share->
		shareView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsUtils.trackEvent("点击使用分享功能", new JSONObject());
				// As in the other actions, the pager index is ignored while an edited item is
				// showing.
				int choose = viewPager.getCurrentItem();
				ImageDetailInfo imageInfo=null;
				if (isShowingEdited == true) {
					imageInfo = editedImageInfo;
				} else {
					imageInfo = imageAdapter.images.get(choose);
				}
				// 分享的对象
				Intent share_it = new Intent();
				// 设置分享行为
				share_it.setAction(Intent.ACTION_SEND);
				// 设置分享内容
				File file = new File(imageInfo.path);
				share_it.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

				//类型
				if (imageInfo.type == 0) {
					share_it.setType("video/*");
					MobclickAgent.onEvent(ImageDetailActivity.this,"Detail_video_click_share");
				} else {
					share_it.setType("image/*");
					MobclickAgent.onEvent(ImageDetailActivity.this,"Detail_photo_click_share");
				}

				// 设置分享对象跳转到用户指定的位置
				startActivity(Intent.createChooser(share_it, getText(R.string.share_to)));
			}
		});

		// ->edit
		editCenterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageDetailInfo detailInfo;
				int choose = viewPager.getCurrentItem();
				if (isShowingEdited == true) {
					detailInfo = editedImageInfo;
				} else {
					detailInfo = imageAdapter.images.get(choose);
				}
				// Videos go to TrimActivity after a format check; images open the TuSdk multi-edit
				// component in place.
				if (detailInfo.type == 0) {
					//视频
					AnalyticsUtils.trackEvent("点击使用视频编辑",new JSONObject());
					MobclickAgent.onEvent(context,"Detail_moment_click_edit");
					Tools.init();
					// Tools.init runs first so that getVideoRealWidthHeight has its state ready. A
					// zero at index 0, 1 or 4 of the returned array means the file cannot be read,
					// and a toast is shown.
					int[] videoSize = Tools
						.getVideoRealWidthHeight(detailInfo.path);

					if ((videoSize[0] == 0) || (videoSize[1] == 0)
						|| videoSize[4] == 0) {
						ToastHelper.showResource(R.string.unregnizeformat,
							-1, 1);
					} else {
						// Even a readable file must pass SystemUtility's encoder check before it
						// can be trimmed.
						if (SystemUtility.isSupportVideoEnFormat(
							detailInfo.path, videoSize)) {
							File tempEditFile = new File(
								detailInfo.path);
							// TrimActivity gets a one-item playlist holding this path, index 0 as
							// the selection, the probed size array and the file name.
							Intent intent = new Intent(context,TrimActivity.class);
							ArrayList<String> sourceVideo = new ArrayList<>();
							sourceVideo.add(detailInfo.path);
							intent.putExtra("video_size", videoSize);
							intent.putExtra("editor_type", editorType);
							intent.putExtra("selected",0);
							intent.putExtra("playlist", sourceVideo);
							intent.putExtra("name", tempEditFile
								.getName());
							intent.putExtra("path", detailInfo.path);
							intent.putExtra("isFromDetaiActivity", true);
							startActivity(intent);

						} else {
							ToastHelper.showToast(ImageDetailActivity.this.getResources().getString(R.string.unregnizeformat),
								-1, 1);
						}
					}
				} else {
					//图片
					AnalyticsUtils.trackEvent("点击使用照片编辑",new JSONObject());
					MobclickAgent.onEvent(context,"Detail_photo_click_edit");
					// When the editor finishes, its output path becomes a new type 1
					// editedImageInfo with added and modified times set to now and the size read
					// from disk, and showEditedInfo then switches the screen to it.
					TuSdkComponent.TuSdkComponentDelegate tuSdkComponentDelegate = new TuSdkComponent.TuSdkComponentDelegate() {
						@Override
						public void onComponentFinished(TuSdkResult tuSdkResult, Error error, TuFragment fragment) {
							String path = tuSdkResult.imageSqlInfo.path;
							editedImageInfo = new ImageDetailInfo();
							editedImageInfo.path = path;
							editedImageInfo.addedTime = System.currentTimeMillis();
							editedImageInfo.modifiedTime = editedImageInfo.addedTime;
							editedImageInfo.type = 1;
							editedImageInfo.size = FileUtil.getFileSize(path);
							showEditedInfo();
						}
					};


					// The editor gets the source path and its EXIF orientation, so it opens the
					// picture the right way up.
					ImageSqlInfo sqlInfo = new ImageSqlInfo();
					sqlInfo.path = detailInfo.path;
					sqlInfo.orientation = ExifHelper.getOrientation(detailInfo.path);

					// No temp path and no bitmap are given, so the component works only from the
					// ImageSqlInfo.
					TuEditMultipleComponent componentV1 = TuSdkGeeV1.editMultipleCommponent(ImageDetailActivity.this, tuSdkComponentDelegate);
					componentV1.setImageSqlInfo(sqlInfo);
					componentV1.setTempFilePath(null);
					componentV1.setImage(null);
					// With auto-dismiss the editor closes itself once it reports a finished
					// result.
					componentV1.setAutoDismissWhenCompleted(true);
					componentV1.showComponent();
					//sticker
					componentV1.componentOption().editMultipleOption().disableModule(TuEditActionType.TypeSticker);
					componentV1.componentOption().editMultipleOption().disableModule(TuEditActionType.TypeSkin);
				}
			}
		});

		//删除
		deleteView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// lastDeleteTime is stamped before the dialog shows, even if the delete is refused
				// or cancelled.
				AlbumState.lastDeleteTime= System.currentTimeMillis();
				int choose = viewPager.getCurrentItem();
				System.out.println("onClick_" + choose);
				if (isShowingEdited == true) {
					deleteTargetInfo = editedImageInfo;
				} else {
					deleteTargetInfo = imageAdapter.images.get(choose);
				}
				// On API 19 and later, only files under the external storage root may be deleted;
				// other paths get a toast and stop here.
				if (Build.VERSION.SDK_INT >= 19) {
					String rootPath = Environment
						.getExternalStorageDirectory()
						.getAbsolutePath();
					if (!deleteTargetInfo.path.startsWith(rootPath)) {
						Toast.makeText(ImageDetailActivity.this,
							R.string.info_alert1,
							Toast.LENGTH_SHORT).show();
						return;
					}
				}
				// Size in MB with one decimal: 3,145,728 bytes gives 3.0 and 524,288 bytes gives
				// 0.5.
				float totalSize = 0;
				totalSize += ((float) deleteTargetInfo.size
					/ 1024 / 1024);
				DecimalFormat decimalFormat = new DecimalFormat("##0.0");
				String sizeText = decimalFormat.format(totalSize);
				// The message is formatted with a count of 1 and that size text.
				String info = String.format(getResources().getString(R.string.info_delete4), 1, sizeText);
				DialogUtils.showConfirmDialog(ImageDetailActivity.this,
					"", info, getString(R.string.btn_delete),
					null, false, false, new OnClickListener() {

						@Override
						public void onClick(View arg0) {

							// The deleter works on lists, so the single target is wrapped in one.
							final List<ImageDetailInfo> deleList = new ArrayList<>();
							deleList.add(deleteTargetInfo);
							AlbumImageManager.getInstance().deleteImageFiles(ImageDetailActivity.this, deleList, new ResultCallback() {
								@Override
								public void onResult(Object data, Object data2) {
									// Runs after the files are removed: favourite and detail rows
									// for the path are dropped, and refreshPending tells the album
									// screens to reload.
									AlbumDbManager
										.getInstance()
										.deleteImageDetailsByPath(deleList);
									AlbumState.refreshPending = true;
									// An edited item is not a pager page, so deleting it just ends
									// the edit view and leaves with refreshState 3.
									if (isShowingEdited == true) {
										isShowingEdited = false;
										AlbumState.refreshState = 3;
										onBackPressed();
									} else {
										// For a pager item the image rows are also removed, and
										// the file is deleted here when it still exists.
										AlbumDbManager.getInstance()
											.deleteImages(deleList, true, ImageDetailActivity.this);
										File deleteFile = new File(deleteTargetInfo.path);
										if (deleteFile.exists()) {
											deleteFile.delete();
										}
										// The folder list rescans once the files changed.
										AlbumState.folderFlag = 1;
										// Views are cleared before the adapter is set again, so no
										// stale page stays drawn.
										viewPager.removeAllViews();
										int tmp_position = 0;
										// Same neighbour choice as in the favourite toggle: with 5
										// items, deleting index 4 selects 3 and deleting index 1
										// keeps 1.
										if (imageAdapter.images.size() == 1) {
											onBackPressed();
										} else if (choose == 0) {
											tmp_position = 0;
										} else if (choose == imageAdapter.images.size() - 1) {
											tmp_position = choose - 1;
										} else if (choose < imageAdapter.images.size() - 1) {
											tmp_position = choose;
										}
										// The item is removed by equality, not by index; the
										// adapter is then set again and tmp_position selected.
										imageAdapter.images.remove(deleteTargetInfo);
										viewPager.setAdapter(imageAdapter);
										viewPager.setCurrentItem(tmp_position);

									}
								}

								@Override
								public void onEmpty() {

								}
							});

						}
					}, null, null, false);
			}
		});






		//获取传参
		Intent intent = getIntent();
		// getExtras must not be null here, since the bundle is read with no null check.
		Bundle bundle = intent.getExtras();
		isFromCamera = bundle.getBoolean("isFromCamera", false);
		openType = bundle.getString("type");
		// This local shadows the field; the field is only set below when the value is zero or
		// more.
		int position = bundle.getInt("position", -1);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.toolbar_gray_back));
		actionItemLoadingView.setVisibility(View.GONE);//隐藏加载view
		//文件夹
		if ("folder".equals(openType)) {
			folderInfo = bundle.getParcelable("folder");
		}

		// The static list is read once and cleared; the camera path replaces it with the parcelled
		// list from the intent.
		imageList = pendingImageList;
		pendingImageList = null;// 防止内存泄露
		if (isFromCamera) {
			imageList = intent.getParcelableArrayListExtra("imageList");
		}
		// The adapter, title and favourite icon are set up only when a start position was passed.
		if (position > -1) {
			this.position = position;
			viewPager.removeAllViews();
			imageAdapter = new ImageDetailAdapter(this, null, imageList,
				null, position);
			viewPager.setAdapter(imageAdapter);
			viewPager.setCurrentItem(position);
			
			ImageDetailInfo imageInfo = imageAdapter.images.get(position);
			File imageFile = new File(imageInfo.path);
			String imageTitle = imageFile.getName().substring(0,imageFile.getName().lastIndexOf("."));
			getSupportActionBar().setTitle(imageTitle.length()>12?imageTitle.substring(0,12)+"...":imageTitle);
			
			ImageDetailInfo tmpInfo = imageStore.findImageDetailByPath(imageInfo.path);
			if (tmpInfo == null) {
				favouriteIconView
					.setImageResource(R.drawable.ic_favourite_photo);
			} else {
				favouriteIconView
					.setImageResource(R.drawable.ic_favourite_photo_e);
			}

			// The position is removed from the extras bundle once the adapter has been built.
			bundle.remove("position");
		}
		
		// The pager, toolbar and buttons start hidden, and only the preview drawable shows until
		// the delayed runnable below.
		viewPager.setVisibility(View.INVISIBLE);
		toolbar.setVisibility(View.GONE);
		bottomBtnView.setVisibility(View.GONE);
		showDetailView.setImageDrawable(pendingPreviewDrawable);
		pendingPreviewDrawable = null;// 防止内存泄露

		// After 1000 ms the pager appears and toggleToolbar(null), finding the toolbar GONE,
		// slides the toolbar and buttons in.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				viewPager.setVisibility(View.VISIBLE);
				toggleToolbar(null);
			}
		}, 1000);
		// Logs the time spent in onCreate, then resets startTime so that the "t2_" log in onResume
		// measures from here.
		timestamp = System.currentTimeMillis();
		System.out.println("t1_" + (timestamp - startTime));
		startTime = timestamp;

		//edit finish
		showEditFinishView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleToolbar(null);
			}
		});

		//预览
		previewPlayView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				//是否可播放
				if (isShowingEdited == true) {
					initMediaDatabase();
					mediaDatabase.addClip(editedImageInfo.path, "image/video", true, false, false, true);
					AlbumDbManager.getInstance().startHighlightJustShow(context, mediaDatabase, AlbumState.source, false);
				}
			}
		});


		registerEvents();
	}

	@Override
	public void onBackPressed() {
		// Leaving the edit view first tells the user where the result was saved: type 1 gets the
		// camera-folder text, anything else the gallery-folder text.
		if (isShowingEdited == true) {
			isShowingEdited = false;
			if (editedImageInfo.type == 1) {
				ToastHelper.showToast(getResources().getString(R.string.image_save_camera_folder), -1, 1);
			} else {
				ToastHelper.showToast(getResources().getString(R.string.video_save_1gallery_folder), -1, 1);
			}
		}

		// From the camera the caller gets RESULT_OK, and the album screen under it is closed as
		// well.
		if (isFromCamera == true) {
			setResult(RESULT_OK);
			finish();
			if (AlbumActivity.currentInstance != null) {
				AlbumActivity.currentInstance.finish();
			}
		} else {
			// The pager is hidden so it does not show during the exit transition.
			supportFinishAfterTransition();
			viewPager.setVisibility(View.GONE);
		}
	}


	/**
	 * Swaps the pager for one still of the edited result. Images are decoded from the file with
	 * the play button hidden; videos get a thumbnail with the play button shown. The favourite
	 * icon and title are then refreshed for the new path.
	 */
	private void showEditedInfo() {
		File editedFile = new File(editedImageInfo.path);
		Bitmap photoEdit;
		// Type 1 comes from the photo editor and type 0 from event 18.
		if (editedImageInfo.type == 1) {
			previewPlayView.setVisibility(View.GONE);
			photoEdit = BitmapHelper.getBitmap(editedFile);
		} else {
			previewPlayView.setVisibility(View.VISIBLE);
			photoEdit = ThumbnailUtil.getVideoThumbnail(editedImageInfo.path, 30);
		}
		showDetailView.setVisibility(View.GONE);
		viewPager.setVisibility(View.GONE);
		showEditFinishView.setVisibility(View.VISIBLE);
		showEditFinishView.setImageBitmap(photoEdit);
		// From here on, every toolbar and button action uses editedImageInfo.
		isShowingEdited = true;

		// The favourite state and the title follow the edited file's path, not the page under it.
		ImageDetailInfo tmpInfo = imageStore.findImageDetailByPath(editedImageInfo.path);
		if (tmpInfo == null) {
			favouriteIconView
				.setImageResource(R.drawable.ic_favourite_photo);
		} else {
			favouriteIconView
				.setImageResource(R.drawable.ic_favourite_photo_e);
		}
		
		
		//标题
		String editedTitle = editedFile.getName().substring(0,editedFile.getName().lastIndexOf("."));
		getSupportActionBar().setTitle(editedTitle.length()>12?editedTitle.substring(0,12)+"...":editedTitle);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Measured from the reset at the end of onCreate.
		timestamp = System.currentTimeMillis();
		System.out.println("t2_" + (timestamp - startTime));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops any video playing in the pager when the activity leaves the foreground.
		imageAdapter.stopPlayback();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// bitmap is only recycled when set; the event listeners are removed so the bus no longer
		// calls this activity.
		if (bitmap != null) {
			bitmap.recycle();
		}
		unregisterEvents();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every call, since it depends on whether the current item is a
		// video (type 0) or an image.
		menu.clear();
		ImageDetailInfo imageInfo;
		if (isShowingEdited == true) {
			imageInfo = editedImageInfo;
		} else {
			int selId = viewPager.getCurrentItem();
			imageInfo = imageAdapter.images.get(selId);
		}
		if (imageInfo.type == 0) {
			getMenuInflater().inflate(R.menu.album_menu_detail_video, menu);
		} else {
			getMenuInflater().inflate(R.menu.album_menu_detail_image, menu);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Details opens a dialog for the current item whose rename button leads to
			// detailMenuListener.
			case R.id.action_details: {
				MobclickAgent.onEvent(this, "Detail_click_details");
				int choose = viewPager.getCurrentItem();
				ImageDetailInfo imageInfo;
				if (isShowingEdited) {
					imageInfo = editedImageInfo;
				} else {
					imageInfo = imageAdapter.images.get(choose);
				}
				// The details case returns true, so it does not reach the super call.
				DialogUtils.showDetailDialog(this, imageInfo, detailMenuListener);
			}
			return true;
			case R.id.action_set_wallpaper: {
				MobclickAgent.onEvent(this, "Detail_click_setas");
				int choose = viewPager.getCurrentItem();
				ImageDetailInfo imageInfo;
				if (isShowingEdited) {
					imageInfo = editedImageInfo;
				} else {
					imageInfo = imageAdapter.images.get(choose);
				}
				
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_ATTACH_DATA);
				File file = new File(imageInfo.path);
				shareIntent.putExtra(Intent.ACTION_SET_WALLPAPER, Uri.fromFile(file));
				shareIntent.setDataAndType(Uri.fromFile(file), "image/*");
				startActivity(Intent.createChooser(shareIntent, getText(R.string.fm_set_as)));
			}
		}


		return super.onOptionsItemSelected(item);
	}


	/**
	 * Builds and shows the rename dialog for the current or edited item. The OK button only
	 * enables once the text is non-empty and differs from the old name. Names with path or
	 * reserved characters are refused, and so is a target file that already exists.
	 */
	private void showRenameDialog() {
		int choose = viewPager.getCurrentItem();
		// originalPath is only recorded for an edited item, which is the only case that checks the
		// folder cover later.
		if (isShowingEdited) {
			renameTargetInfo = editedImageInfo;
			originalPath = renameTargetInfo.path;
		} else {
			renameTargetInfo = imageAdapter.images.get(choose);
		}
		// 检查权限
		if (Build.VERSION.SDK_INT >= 19) {
			String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			if (!renameTargetInfo.path.startsWith(rootPath)) {
				Toast.makeText(AlbumState.appContext, R.string.info_alert5,
					Toast.LENGTH_SHORT).show();
				return;
			}
		}
		File fromFile = new File(renameTargetInfo.path);
		// The old name is shown without its extension; the extension is added back when the new
		// path is built.
		final String oldName = fromFile.getName().substring(0,
			fromFile.getName().lastIndexOf("."));

		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.album_pop_rename_file, null);
		final EditText fileNameEdit = (EditText) view
			.findViewById(R.id.fileNameView);

		final Dialog dialog = new ScreenWidthDialog(this,
			R.style.fade_dialog_style);
		dialog.setContentView(view);
		// title
		TextView dialog_title = (TextView) view
			.findViewById(R.id.dialog_title);
		dialog_title.setText(R.string.rename);
		Button okButton = (Button) dialog.findViewById(R.id.bt_dialog_ok);
		// Disabled at first because the field starts out holding the old name.
		okButton.setEnabled(false);
		okButton.setTextColor(getResources().getColor(
			R.color.main_false_color));
		// save
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed, and its mShowing flag is then set through reflection;
				// the same-name branch and a started rename set it back to true.
				dialog.dismiss();
				setDialogShowing(dialog, false);
				final String filename = fileNameEdit.getText().toString();
				// 输入值相同情况
				if (oldName.equals(filename)) {
					setDialogShowing(dialog, true);
				} else if (filename != null && filename.trim().length() != 0) {
					// 特殊字符屏蔽
					Pattern p = Pattern.compile("[\\\\/:*?\"<>|]");
					Matcher m = p.matcher(filename); // 获取 matcher 对象

					if (m.find()) {
						Toast.makeText(AlbumState.appContext, R.string.info_enter_alert1,
							Toast.LENGTH_SHORT).show();
						return;
					} else {
						// 处理修改文件名
						File file = new File(renameTargetInfo.path);
						String dirPath = file.getParent();
						String extension = AlbumFileUtil.getExtension(file.getName());
						// The new path keeps the old folder and the extension AlbumFileUtil takes
						// from the old name; renaming /sdcard/DCIM/old.jpg to "trip" with
						// extension jpg gives /sdcard/DCIM/trip.jpg.
						String newPath = dirPath + File.separator + filename
							+ "." + extension;
						File newFile = new File(newPath);
						// An existing file at the new path is never overwritten; a toast is shown
						// instead.
						if (newFile.exists()) {
							Toast.makeText(AlbumState.appContext,
								R.string.info_enter_alert2,
								Toast.LENGTH_SHORT).show();
						} else {
							// The result is given as data; its string form "1" is success and
							// every other value gets the failure toast.
							AlbumImageManager.getInstance().renameImage(ImageDetailActivity.this, renameTargetInfo, newPath, new ResultCallback() {
								@Override
								public void onResult(Object data, Object data2) {
									// Only a done rename ("1") moves the rows and the title.
									if ("1".equals("" + data)) {
									List<ImageDetailInfo> imageList = new ArrayList<>();
									imageList.add(renameTargetInfo);
									AlbumDbManager
										.getInstance().updateImagePathsForGallery(imageList);
									AlbumDbManager
										.getInstance().updateImagePaths(imageList);
									// 处理封面
									if (isShowingEdited) {
										String videoPath = renameTargetInfo.path
											.substring(
												0,
												renameTargetInfo.path
													.lastIndexOf("/"));
										ImageInfo videoInfo = AlbumImageManager.getInstance()
											.getFolderInfo(videoPath);
										if (videoInfo.coverPath
											.equals(originalPath)) {
											videoInfo.details.get(0).path = renameTargetInfo.path;
											videoInfo.coverPath = renameTargetInfo.path;
											AlbumDbManager
												.getInstance()
												.updateImageInfo(videoInfo);
										}
									}

									// refreshState 3 is the same value the edited-item delete sets
									// before leaving.
									AlbumState.refreshState = 3;
									
									getSupportActionBar().setTitle(filename.length()>12?filename.substring(0,12)+"...":filename);
									}
									// Success and failure toasts are chosen by the same "1" test
									// as the update above.
									if ("1".equals("" + data)) {
										Toast.makeText(AlbumState.appContext,
											R.string.info_enter_alert4,
											Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(AlbumState.appContext,
											R.string.info_enter_alert5,
											Toast.LENGTH_SHORT).show();
									}
								}

								@Override
								public void onEmpty() {

								}
							});


							setDialogShowing(dialog, true);
						}

					}
				} else {
					// Empty or whitespace-only input only shows the enter-a-name toast.
					Toast.makeText(AlbumState.appContext,
						R.string.info_enter_name, Toast.LENGTH_SHORT)
						.show();
				}
			}

		});
		// cancel
		Button cancelButton = (Button) dialog
			.findViewById(R.id.bt_dialog_cancel);
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}

		});
		// EditText输入控制
		fileNameEdit.setText(oldName);
		// Watches every edit so the OK button stays enabled only for a usable new name.
		fileNameEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Empty text disables OK; otherwise text that trims to the old name disables it,
				// and anything else enables it.
				if (s.length() == 0) {
					okButton.setEnabled(false);
					okButton.setTextColor(getResources().getColor(
						R.color.main_false_color));
				} else {
					if (fileNameEdit.getText().toString().trim()
						.equals(oldName)) {
						okButton.setEnabled(false);
						okButton.setTextColor(getResources().getColor(
							R.color.main_false_color));
					} else {
						okButton.setEnabled(true);
						okButton.setTextColor(getResources().getColor(
							R.color.main_color));
					}
				}

			}
		});
		// Puts the cursor after the prefilled name.
		fileNameEdit.setSelection(fileNameEdit.getText().length());
		dialog.show();

	}

	/**
	 * Writes the private mShowing field declared on the dialog's direct superclass. Any failure,
	 * such as the field not existing, is printed and ignored.
	 */
	private void setDialogShowing(DialogInterface dialog, boolean isShowing) {
		try {
			Field field = dialog.getClass().getSuperclass()
				.getDeclaredField("mShowing");
			field.setAccessible(true);
			// 通过反射设置mShowing变量，控制对话框是否被视为已关闭
			field.set(dialog, isShowing);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * A null status flips the toolbar and bottom buttons; "1" only shows them when hidden and "0"
	 * only hides them when visible. Any other value does nothing. Each change runs matching slide
	 * animations on both views.
	 */
	public void toggleToolbar(String status) {
		
		// With an explicit status, the current visibility guard keeps a repeated request from
		// replaying the animation.
		if(status!=null){
			if("1".equals(status)==true&&toolbar.getVisibility()==View.GONE){
				toolbar.setVisibility(View.VISIBLE);
		        bottomBtnView.setVisibility(View.VISIBLE);
		        toolbar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_top_down));
		        bottomBtnView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_bottom_up));
			}else if("0".equals(status)==true&&toolbar.getVisibility()==View.VISIBLE){
				toolbar.setVisibility(View.GONE);
		        bottomBtnView.setVisibility(View.GONE);
		        toolbar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_top_up));
		        bottomBtnView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_bottom_down));
			}
		}else if (toolbar.getVisibility() == View.VISIBLE) {
			toolbar.setVisibility(View.GONE);
			bottomBtnView.setVisibility(View.GONE);
			toolbar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_top_up));
			bottomBtnView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_bottom_down));
		} else {
			toolbar.setVisibility(View.VISIBLE);
			bottomBtnView.setVisibility(View.VISIBLE);
			toolbar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_top_down));
			bottomBtnView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_bottom_up));
		}
	}

	/**
	 * Event 17 deletes the current pager item and event 18 shows an edited video; both go to the
	 * same handler.
	 */
	private void registerEvents() {
		EventBus.getInstance().register(18,eventHandler);
		EventBus.getInstance().register(17,eventHandler);
	}

	/**
	 * Must mirror registerEvents with the same ids and listener.
	 */
	private void unregisterEvents() {
		EventBus.getInstance().unregister(18,eventHandler);
		EventBus.getInstance().unregister(17,eventHandler);
	}

	/**
	 * Routes bus events to this activity; ids other than 17 and 18 are ignored.
	 */
	private class EventHandler implements EventListener {
		@Override
		public void onEvent(EventMessage message) {
			switch (message.getId()) {
				// A delete request uses the pager's current item, not editedImageInfo.
				case 17:{
					deleteCurrentVideo();
					break;
				}
				case 18:{
					// The message data must be a String path; it becomes a type 0 edited item
					// shown through showEditedInfo.
					String path = (String)message.getData();
					editedImageInfo = new ImageDetailInfo();
					editedImageInfo.path = path;
					editedImageInfo.addedTime = System.currentTimeMillis();
					editedImageInfo.modifiedTime = editedImageInfo.addedTime;
					editedImageInfo.type = 0;
					editedImageInfo.size = FileUtil.getFileSize(path);
					showEditedInfo();
					break;
				}

			}
		}
	}
	//功能方法
	private void deleteCurrentVideo() {
		// Deletes the pager's current item without a confirmation dialog, reporting success or a
		// refused path to analytics. Unlike the delete button, it always works on the pager item,
		// even while an edited item is showing.
		int choose = viewPager.getCurrentItem();
		System.out.println("onClick_" + choose);
		final ImageDetailInfo deleteTargetInfo = imageAdapter.images.get(choose);
		if (Build.VERSION.SDK_INT >= 19) {
			String rootPath = Environment
				.getExternalStorageDirectory()
				.getAbsolutePath();
			if (!deleteTargetInfo.path.startsWith(rootPath)) {
				MobclickAgent.onEvent(context,"VIDEO_ORIGINAL_DELETE_ERROR");
				Toast.makeText(AlbumState.appContext, R.string.info_alert1,
					Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// Captured as final so the callback uses the index from when the delete began.
		final int position = choose;
		final List<ImageDetailInfo> deleList = new ArrayList<>();
		deleList.add(deleteTargetInfo);
		AlbumImageManager.getInstance().deleteImageFiles(context, deleList, new ResultCallback() {
			@Override
			public void onResult(Object data, Object data2) {
				MobclickAgent.onEvent(context,"VIDEO_ORIGINAL_DELETE_SUCCESS");
				AlbumDbManager.getInstance()
					.deleteImageDetailsByPath(deleList);
				AlbumState.refreshPending = true;
				AlbumDbManager.getInstance()
					.deleteImages(deleList, true, ImageDetailActivity.this);
				File deleteFile = new File(deleteTargetInfo.path);
				if (deleteFile.exists()) {
					deleteFile.delete();
				}
				AlbumState.folderFlag = 1;
				viewPager.removeAllViews();
				int tmp_position = 0;
				// Neighbour choice before removal: with 5 items, index 4 gives 3, index 2 keeps 2,
				// and index 0 stays 0.
				if (position == 0) {
					tmp_position = 0;
				} else if (position == imageAdapter.images.size() - 1) {
					tmp_position = position - 1;
				} else if (position < imageAdapter.images.size() - 1) {
					tmp_position = position;
				}
				// The page leaves the pager as after the delete button; the last one leaves the screen.
				if (imageAdapter.images.size() == 1) {
					onBackPressed();
				}
				imageAdapter.images.remove(deleteTargetInfo);
				viewPager.setAdapter(imageAdapter);
				viewPager.setCurrentItem(tmp_position);
			}

			@Override
			public void onEmpty() {

			}
		});
	}

	//数据库
	private synchronized void initMediaDatabase() {
		// Builds a fresh MediaDatabase on each call from editor work path 3 and the application
		// workspace path. It is synchronized so that two callers do not both assign the field at
		// the same time.
		String saveProjectPath;
		String saveProjectName;
		saveProjectPath = EditorPathUtil.getWorkPath(3);
		saveProjectName = VideoEditorApplication.getWorkspacePath();
		mediaDatabase = new MediaDatabase(saveProjectPath, saveProjectName);
	}

}
