/*
 * Shows the result screen after a video or audio file has been exported, shared, trimmed or
 * compressed, taking every input from the launching Intent's extras. onCreate clears the export
 * flags, inflates the layout and binds the normal and compress panels. Then loadPreviewImage sets
 * videoPath and isOpenedByOther, which updateSizeInfo, the event posts and the click handlers all
 * read afterwards, so that order must hold. The compress panel compares the original file at
 * oldPath with the new file, and onWindowFocusChanged scales the new file's bar against the
 * original's once layout has given widths. Deleting the original is done here when another app
 * opened the screen, and is otherwise requested through EventBus.
 */
package com.obsavel.videoeditor.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.albumpro.videoslide.galleryphoto.R;
import com.obsavel.album.common.AlbumState;
import com.obsavel.videoeditor.AppConfig;
import com.obsavel.videoeditor.VideoEditorApplication;
import com.obsavel.videoeditor.export.ExportResources;
import com.obsavel.videoeditor.media.MediaFileScanner;
import com.obsavel.videoeditor.event.EventBus;
import com.obsavel.videoeditor.event.EventListener;
import com.obsavel.videoeditor.event.EventMessage;
import com.obsavel.videoeditor.service.FxBgExportService;
import com.obsavel.videoeditor.thumbnail.ThumbnailLoader;
import com.obsavel.videoeditor.tool.AppLog;
import com.obsavel.videoeditor.tool.VideoEditorPrefs;
import com.obsavel.videoeditor.util.AnalyticsUtils;
import com.obsavel.videoeditor.util.AppUtils;
import com.obsavel.videoeditor.util.DialogUtils;
import com.obsavel.videoeditor.util.FileUtil;
import com.obsavel.videoeditor.util.ThumbnailUtil;
import com.umeng.analytics.MobclickAgent;


import hl.productor.fxlib.FxConfig;
import hl.productor.fxlib.FxEngine;

import java.io.File;
import java.text.SimpleDateFormat;

import org.json.JSONObject;
import org.stagex.danmaku.helper.SystemUtility;
import org.xvideo.videoeditor.database.MediaDatabase;

/**
 * 导出结果提示窗口
 */
public class ShareResultActivity extends BaseActivity {
	private Button sharePreButton;
	private RelativeLayout backLayout;
	private TextView titleText;
	private ImageView shareVideoFrame;
	private LinearLayout shareExLayout;
	private LinearLayout shareVideoRootLayout;
	private RelativeLayout shareVideoLayout;
	/**
	 * Path of the output file, set from the "path" extra in loadPreviewImage; it stays null until
	 * then.
	 */
	String videoPath;
	private TextView videoTimeSizeText;

	private View rootView;
	private LayoutInflater layoutInflater;
	private Context context;
	private String exportDir;
	/**
	 * 视频用来缓存缩略图
	 */
	private MediaDatabase mediaDatabase;
	private ThumbnailLoader thumbnailLoader = new ThumbnailLoader(this);
	/**
	 * 是否从其它应用打开
	 */
	private boolean isOpenedByOther = false;
	/**
	 * 视频时间长度
	 */
	private String videoLength;
	/**
	 * Set to 1 in onCreate before initViews, so the checks for 1 or 4 in initViews and
	 * loadPreviewImage take their first branch.
	 */
	int showMode = 0;
	int exportType = -1;
	private String editorType = "";
	/**
	 * 分享渠道 1:导出 else:分享
	 */
	private int shareChannel = 0;

	private boolean isHighlightShow = false;
	private int source = AlbumState.DEFAULT_SOURCE;

	private MediaScannerConnection mediaScanner = null;
	private File file = null;

	private boolean fromCompress = false;

	private LinearLayout compressLayout;
	private TextView congratulationText;
	private TextView compressTimeSizeText;
	private TextView compressPathText;

	private LinearLayout lessVideoSizeLayout;
	private LinearLayout exportSizeLayout;
	private TextView barVideoSizeText;
	private TextView videoSizeText;
	private TextView barExportSizeText;
	private TextView exportSizeText;
	private ImageView oldVideoDeleteButton;
	private TextView oldVideoSizeText;

	private Button sharePreCompressButton;
	private ImageView compressVideoFrame;

	private boolean isClickVideoHighlight;
	/**
	 * 原始资源
	 */
	private String oldPath = null;
	/**
	 * 屏幕宽度
	 */
	private int screenWidth;
	private int screenHeight;

	/**
	 * Cleared after the first successful bar sizing, so later focus changes keep the computed
	 * width.
	 */
	private boolean needSetWidth = true;

	private boolean trimOrCompress;

	private boolean export2Share;

	private boolean isFromDetailActivity = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Clears the engine's export flag, and below the background export service's running flag,
		// as soon as this screen is created.
		FxConfig.exportActive = false;

		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		layoutInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = layoutInflater.inflate(
				R.layout.share_result_activity, null);
		setContentView(rootView);
		mediaDatabase = (MediaDatabase) getIntent().getSerializableExtra(
				"serializableImgData");
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		Intent intent = getIntent();
		videoLength = intent.getStringExtra("videoLength");

		showMode = 1;
		shareChannel = intent.getIntExtra("shareChannel", 0);
		fromCompress = intent.getBooleanExtra("fromCompress", false);
		isFromDetailActivity = intent.getBooleanExtra("isFromDetaiActivity", false);

		context = ShareResultActivity.this;

		FxBgExportService.exportRunning = false;

		// Any non-zero application state closes the screen before views are bound or the listener
		// is registered.
		if (VideoEditorApplication.appState != 0) {
			finish();
			return;
		}
		exportDir = AppUtils.getExportPath(this.context);
		// The extra arrives as a string: Integer.valueOf turns "2" into 2, and a non-numeric value
		// throws NumberFormatException out of onCreate.
		String exportType = getIntent().getStringExtra("exporttype");
		if (exportType != null) {
			this.exportType = Integer.valueOf(exportType);
		}
		this.editorType = getIntent().getStringExtra("editor_type");
		if (editorType == null) {
			editorType = "";
		}

		this.isHighlightShow = intent
				.getBooleanExtra("isHighlightShow", false);
		AlbumState.folderFlag = 1;
		this.source = intent.getIntExtra("source", AlbumState.DEFAULT_SOURCE);

		trimOrCompress = getIntent().getBooleanExtra("trimOrCompress", false);
		export2Share = getIntent().getBooleanExtra("export2share", false);
		isClickVideoHighlight = intent.getBooleanExtra("isClickVideoHighlight", false);
		// Views must be bound before loadPreviewImage, which writes into congratulationText, the
		// path and size texts and both frame ImageViews.
		initViews();

		initCompressViews();

		loadPreviewImage();

		// Runs after loadPreviewImage because it reads videoPath to size the new file.
		updateSizeInfo();

		EventBus.getInstance().register(10, msgListener);

		// Needs isOpenedByOther and videoPath from loadPreviewImage; the compressed file's path
		// goes out on event 18 when launched from the detail screen and on event 16 otherwise.
		if (!isOpenedByOther && fromCompress) {
			if (isFromDetailActivity) {
				EventBus.getInstance().post(18, videoPath);
			}else {
				EventBus.getInstance().post(16, videoPath);
			}
		}

		// Analytics and AppConfig.update run only for languages other than zh-CN.
		if (VideoEditorApplication.languageCode.equals("zh-CN")) {
		} else {
			MobclickAgent.onEvent(context, "INTO_SHAREPAGE");

			AppConfig.update(context);

		}
		// Compress results show the compress panel under the trim title; any other result shows
		// the congratulation and share panels and logs an export-success event whose entry label
		// depends on isClickVideoHighlight.
		if (fromCompress) {
			compressLayout.setVisibility(View.VISIBLE);
			congratulationText.setVisibility(View.GONE);
			shareExLayout.setVisibility(View.GONE);
			titleText.setText(getResources().getText(
					R.string.trim_title_text));

		} else {
			compressLayout.setVisibility(View.GONE);
			congratulationText.setVisibility(View.VISIBLE);
			shareExLayout.setVisibility(View.VISIBLE);
			titleText.setText(getResources()
					.getText(R.string.share_result));

			//添加统计：导出成功
			JSONObject eventdata = new JSONObject();
			try {
				if(isClickVideoHighlight){
					eventdata.put("导出入口", "moment视频集锦导出成功");
				}else{
					eventdata.put("导出入口", "slideshow导出视频成功");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			AnalyticsUtils.trackEvent("视频导出成功", eventdata);
			// Only channel 1, an export, sets AlbumState.exportFinished.
			if (shareChannel == 1) {
				AlbumState.exportFinished = true;
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// A zero width means layout has not measured the views yet, so sizing waits for a later
		// focus change.
		if (needSetWidth && videoSizeText.getWidth() != 0) {
			AppLog.debug("setWidth", barVideoSizeText.getWidth() + "");
			long oldSize = FileUtil.getFileSize(oldPath);
			// A zero size is raised to 1 so bytesPerPx below is never zero.
			if (oldSize == 0) {
				oldSize = 1;
			}
			long export = FileUtil.getFileSize(videoPath);
			int width = barVideoSizeText.getWidth();
			// 每像素对应的字节数
			double bytesPerPx = (double) oldSize / width;
			// Example: a 10,000,000-byte original over a 500 px bar gives 20,000 bytes per px, so
			// a 4,000,000-byte export gets a 200 px bar.
			double px2 = export / bytesPerPx;
			// no wider than the original's bar, which a missing original's 1 byte would overflow
			int newWidth = (int) Math.min(px2, width);
			barExportSizeText.setWidth(newWidth);
			needSetWidth = false;
		}
	}

	/**
	 * 会回按钮
	 * 
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {

		if (isHighlightShow) {
			AlbumState.folderFlag = 1;
		}

		// Returning from the default source flags the album for refresh.
		if (source == AlbumState.DEFAULT_SOURCE) {
			AlbumState.refreshPending = true;
		}

		// When another app opened this screen, back clears the app-running flag and exits the
		// whole app instead of only finishing this activity.
		if (isOpenedByOther) {
			VideoEditorPrefs.setAppRunningFlag(this, "false");
			VideoEditorApplication.exitApp(this);
		} else {
			finish();
		}
	}

	public void initViews() {
		backLayout = (RelativeLayout) rootView
				.findViewById(R.id.rl_back);
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});

		rootView.findViewById(R.id.iv_back_arrow).setVisibility(
				View.VISIBLE);
		rootView.findViewById(R.id.rl_next).setVisibility(View.GONE);

		titleText = (TextView) rootView.findViewById(R.id.tv_title);
		titleText
				.setText(getResources().getText(R.string.share_result));

		videoTimeSizeText = (TextView) findViewById(R.id.tv_video_time_size);
		congratulationText = (TextView) rootView
				.findViewById(R.id.tv_congratulation);

		shareExLayout = (LinearLayout) findViewById(R.id.ln_share_ex);
		sharePreButton = (Button) findViewById(R.id.bt_share_pre);
		sharePreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);

				String mimeType ="";
				// Tools.getMediaType returning 0 opens the file as video; any other value opens it
				// as audio.
				if (Tools.getMediaType(videoPath) == 0) {
					mimeType = "video/*";
				} else {
					mimeType = "audio/*";
				}
				intent.setDataAndType(Uri.parse("file://" + videoPath),mimeType);
				context.startActivity(intent);
			}
		});
		if (1 == showMode || 4 == showMode) {
			shareExLayout.setVisibility(View.VISIBLE);
		} else {
			shareExLayout.setVisibility(View.GONE);
		}

		this.shareVideoRootLayout = (LinearLayout) findViewById(R.id.share_video_root_lay);
		shareVideoLayout = (RelativeLayout) findViewById(R.id.share_video_lay);
		shareVideoFrame = (ImageView) findViewById(R.id.share_video_frame);
		// Multiplying before dividing keeps integer precision: a first element of 1080 gives
		// 1080*5/7 = 771.
		int videoHeight = Tools.getScreenSize(this)[0] * 5 / 7;
		LinearLayout.LayoutParams lrl = new LinearLayout.LayoutParams(videoHeight, LinearLayout.LayoutParams.WRAP_CONTENT); //分别为宽和高

		lrl.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

		lrl.topMargin = getResources().getDimensionPixelSize(
				R.dimen.share_video_top_margin);
		LinearLayout.LayoutParams lrl1 = new LinearLayout.LayoutParams(videoHeight, videoHeight); //分别为宽和高

		lrl1.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

	}

	private void initCompressViews() {
		compressLayout = (LinearLayout) findViewById(R.id.ll_video_export_compress);
		compressTimeSizeText = (TextView) findViewById(R.id.tv_video_time_size_compress);
		compressPathText = (TextView) findViewById(R.id.tv_video_path_compress);

		lessVideoSizeLayout = (LinearLayout) findViewById(R.id.ll_less_video_size);
		exportSizeLayout = (LinearLayout) findViewById(R.id.layout_video_exprot_size);
		barVideoSizeText = (TextView) findViewById(R.id.bar_video_size);
		videoSizeText = (TextView) findViewById(R.id.tv_video_size);
		barExportSizeText = (TextView) findViewById(R.id.bar_video_export_size);
		exportSizeText = (TextView) findViewById(R.id.tv_video_export_size);
		oldVideoDeleteButton = (ImageView) findViewById(R.id.img_video_old_delect);
		oldVideoDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MobclickAgent.onEvent(ShareResultActivity.this,
						"CLICK_VIDEO_ORIGINAL_DELETE");
				DialogUtils
						.showConfirmDialog(context,
								context.getString(R.string.btn_delete),
								context.getString(R.string.share_result_video_size_content),
								false, new View.OnClickListener() {

									@Override
									public void onClick(View arg0) {
										MobclickAgent
												.onEvent(ShareResultActivity.this,
														"TRIM_SHARE_RESILT_DELETE_SUCCESE_NUMBER");
										// With an external opener, the original is deleted here
										// and rescanned; inside the app, the deletion is requested
										// on event 17 (from the detail screen) or event 15 (from
										// compress), with no path attached.
										if (isOpenedByOther) {
											FileUtil.deleteFile(oldPath);
											new MediaFileScanner(context,
													new File(oldPath));
										}else{
											if (fromCompress) {
												if (isFromDetailActivity) {
													EventBus.getInstance().post(17, null);
												}else {
													EventBus.getInstance().post(15, null);
												}
											}
											
										}

										// 清理后，删除掉原始视频，将原始视频的按钮去掉
										oldVideoDeleteButton
												.setVisibility(View.INVISIBLE);
										// oldVideoSizeText still holds the space saved, which
										// updateSizeInfo set as the original size minus the new
										// size.
										String cleanUpString = String
												.format(getString(R.string.clean_up_size),
														oldVideoSizeText
																.getText()
																.toString()
																.trim());
										DialogUtils.showMessageDialog(context, cleanUpString,
												null, null);
									}

								});
			}
		});
		oldVideoSizeText = (TextView) findViewById(R.id.tv_old_video_size);

		sharePreCompressButton = (Button) findViewById(R.id.bt_share_pre_compress);
		sharePreCompressButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);

				// Unlike the share preview button, this always opens the file as video.
				intent.setDataAndType(Uri.parse("file://" + videoPath),
						"video/*");
				context.startActivity(intent);
			}
		});

		compressVideoFrame = (ImageView) findViewById(R.id.share_video_frame_compress);
	}

	private void updateSizeInfo() {
		Intent intent = getIntent();
		// Re-reads the same extras as onCreate; oldPath gets its value only here.
		videoLength = intent.getStringExtra("videoLength");
		shareChannel = intent.getIntExtra("shareChannel", 0);
		oldPath = intent.getStringExtra("oldPath");
		// A missing "oldPath" extra becomes an empty string, so FileUtil never receives null.
		if (oldPath == null) {
			oldPath = "";
		}
		trimOrCompress = intent.getBooleanExtra("trimOrCompress", false);

		// Shows the saved space, original minus new; a new file larger than the original passes a
		// negative difference to formatSize.
		oldVideoSizeText.setText(FileUtil
				.formatSize(FileUtil.getFileSize(oldPath)
						- FileUtil.getFileSize(videoPath), 1073741824L));
		videoSizeText.setText(FileUtil.formatSize(FileUtil.getFileSize(oldPath),
				1073741824L));
		exportSizeText.setText(FileUtil.formatSize(FileUtil.getFileSize(videoPath),
				1073741824L));
	}

	private void loadPreviewImage() {
		// Sets isOpenedByOther and videoPath, which onCreate, updateSizeInfo and the click
		// handlers read after this returns.
		isOpenedByOther = getIntent().getBooleanExtra("isOpenedByOther", false);
		videoPath = getIntent().getStringExtra("path");
		AppLog.info(null, "视频路径--->" + videoPath);
		Boolean trimOnlyAudio = getIntent().getBooleanExtra("trimOnlyAudio",
				false);
		Boolean export2share = getIntent().getBooleanExtra("export2share",
				false);
		// showResultInfo depends on videoPath being set just above.
		showResultInfo();

		// The engine and export resources are released on a separate thread so the UI is not
		// blocked; the try covers only starting that thread.
		if (export2share) {
			try {
				new Thread(new Runnable() {
					public void run() {
						FxEngine.release();
						ExportResources.release();
					}
				}).start();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// The frame grabbed from the output fills both the share and compress previews; a null
		// frame leaves both ImageViews unchanged.
		if (1 == showMode || 4 == showMode) {
			Bitmap frame = ThumbnailUtil.getVideoFrame(videoPath, 30, 120);
			if (frame != null) {
				shareVideoFrame.setImageBitmap(frame);
				compressVideoFrame.setImageBitmap(frame);
			}
		} else {
			// Otherwise the first clip of the passed MediaDatabase supplies both thumbnails; a
			// null database leaves them empty.
			if (mediaDatabase != null) {
				thumbnailLoader.loadThumbnail(mediaDatabase.getClipArray()
						.get(0).path, shareVideoFrame, "hsview_big");
				thumbnailLoader.loadThumbnail(mediaDatabase.getClipArray()
						.get(0).path, compressVideoFrame, "hsview_big");
			}
		}
	}

	private void showResultInfo() {
		// Channel 1 reads as an export success, and any other value as a share success.
		if (shareChannel == 1) {
			congratulationText.setText(getResources().getText(
					R.string.congratulation_export_success));
		} else {
			congratulationText.setText(getResources().getText(
					R.string.congratulation_share_success));
		}
		// With no "path" extra, the path, duration and size texts and the media scan are all
		// skipped.
		if (videoPath != null) {
			((TextView) findViewById(R.id.tv_video_path))
					.setText(getResources().getString(R.string.file_path)
							+ videoPath);
			

			videoTimeSizeText.setVisibility(View.VISIBLE);
			String showInfo = null;
			// An .mp3 output takes its duration from the "exportduration" extra, which defaults to
			// 0; other files take the fourth element of Tools.getVideoRealWidthHeight.
			if (videoPath.endsWith(".mp3")) {
				showInfo = SystemUtility.getTimeMinSecFormt(getIntent()
						.getIntExtra("exportduration", 0))
						+ "("
						+ FileUtil.formatSize(
								FileUtil.getFileSize(videoPath),
								1073741824L) + " )";
			} else {
				int[] widthHeight = Tools
						.getVideoRealWidthHeight(videoPath);
				showInfo = SystemUtility.getTimeMinSecFormt(widthHeight[3])
						+ "("
						+ FileUtil.formatSize(
								FileUtil.getFileSize(videoPath),
								1073741824L) + " )";
			}
			videoTimeSizeText.setText(showInfo);

			compressPathText.setText(getResources().getString(
					R.string.file_path)
					+ videoPath);
			compressTimeSizeText.setText(showInfo);

			// Hands the new file to MediaFileScanner, the same call the delete handler makes for a
			// removed original.
			new MediaFileScanner(context, new File(videoPath));

		}
	}

	/**
	 * Registered on event 10 in onCreate; it only logs.
	 */
	private EventListener msgListener = new EventListener() {
		@Override
		public void onEvent(EventMessage message) {
			AppLog.debug("myIMsgListener", "ok");
		}
	};
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

	@Override
	protected void onDestroy() {
		// Removes the listener under the same id, 10, it was registered with.
		EventBus.getInstance().unregister(10, msgListener);
		super.onDestroy();
	}
}
